/*
 * Runs one deferred step whose meaning depends on kind, with three shared untyped fields holding
 * its inputs. Kind 0 is made by the no-argument constructor. It needs source to be a Callable,
 * target a Consumer and handler a Handler, all assigned before run. It calls the Callable on the
 * running thread and posts the outcome to the Consumer through the Handler.
 */
package font;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;

import androidx.core.util.Consumer;
import androidx.core.view.WindowInsetsAnimationCompat;

import java.util.concurrent.Callable;

public final class DeferredTask implements Runnable {
    public final int kind;
    public Object source;
    public Object target;
    public Object handler;

    public DeferredTask() {
        this.kind = 0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Object result;
                try {
                    result = ((Callable) this.source).call();
                } catch (Exception e) {
                    // Any Exception from the Callable reaches the Consumer as null, so the
                    // Consumer cannot tell a failure from a null result; Errors still propagate.
                    result = null;
                }
                Consumer callback = (Consumer) this.target;
                Object reply = result;
                ((Handler) this.handler).post(() -> callback.accept(reply));
                return;
            default:
                // Kind 1 starts the animator. The onStart dispatch to the view's insets-animation
                // callback that came first (WindowInsetsAnimationCompat.Impl21.dispatchOnStart) is
                // package-private in androidx.core, and nothing in the app creates this kind.
                ((ValueAnimator) this.handler).start();
                return;
        }
    }

    public DeferredTask(View view, WindowInsetsAnimationCompat animation, WindowInsetsAnimationCompat.BoundsCompat callback, ValueAnimator valueAnimator) {
        this.kind = 1;
        this.source = view;
        this.target = callback;
        this.handler = valueAnimator;
    }
}
