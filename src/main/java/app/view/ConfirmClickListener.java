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
      // Replies with which as given, so button constants arrive as negative numbers.
      AppState.sendReply(this.callback, this.state, (long)which);
   }
}
