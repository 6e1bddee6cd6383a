/*
 * One function type covers three small lambdas; kind picks which one runs.
 */
package app.view;

import android.view.View;
import android.view.ViewParent;

/** Mapping lambdas over views and context elements, selected by kind. */
public final class ViewMapper implements kotlin.jvm.functions.Function1 {
  public final int kind;

  public ViewMapper(final int kind) {
    this.kind = kind;
  }

  @Override
  public Object invoke(final Object o) {
    switch (kind) {
      // Kind 1 is a filter that is true for any view except the app root.
      case 1: {
        final View it = (View) o;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
        return it != AppState.getRoot();
      }
      case 0: {
        final View it = (View) o;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
        final ViewParent viewParent = it.getParent();
        // Kind 0 steps up to the parent view, giving null when the parent is not a View, as at the
        // top of a hierarchy.
        return (viewParent instanceof View) ? (View) viewParent : null;
      }
      default: {
        // Any other kind picks a coroutine dispatcher out of a context element, or null for other
        // elements.
        final kotlin.coroutines.CoroutineContext.Element element = (kotlin.coroutines.CoroutineContext.Element) o;
        return (element instanceof kotlinx.coroutines.CoroutineDispatcher) ? (kotlinx.coroutines.CoroutineDispatcher) element : null;
      }
    }
  }
}
