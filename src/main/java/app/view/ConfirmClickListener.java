package app.view;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final kotlin.jvm.internal.Ref.BooleanRef callback;
   public final Profile state;


   public ConfirmClickListener(Profile state, kotlin.jvm.internal.Ref.BooleanRef callback) {
      this.callback = callback;
      this.state = state;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Set on the list of a dialog with more than three buttons: which is the button's index.
      AppState.sendReply(this.callback, this.state, (long)which);
   }
}
