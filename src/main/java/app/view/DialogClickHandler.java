/*
 * Kotlin two-argument function object that answers a dialog with a fixed button index. Whatever
 * the dialog and button passed in, invoke sends the index, answered flag and profile given at
 * construction to AppState.sendReply and returns Unit.
 */
package app.view;

import android.content.DialogInterface;

public final class DialogClickHandler implements kotlin.jvm.functions.Function2 {
   public final int index;
   public final kotlin.jvm.internal.Ref.BooleanRef answered;
   public final Profile profile;

   public DialogClickHandler(int index, kotlin.jvm.internal.Ref.BooleanRef answered, Profile profile) {
      this.index = index;
      this.answered = answered;
      this.profile = profile;
   }

   /**
    * The button pressed is ignored. The reply is always the fixed index given at construction.
    */
   @Override
   public final Object invoke(Object dialogArg, Object whichArg) {
      DialogInterface dialog = (DialogInterface)dialogArg;
      ((Integer)whichArg).intValue();
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dialog, "<unused var>");
      AppState.sendReply(this.answered, this.profile, this.index);
      return kotlin.Unit.INSTANCE;
   }
}
