package app.view;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final kotlin.jvm.internal.Ref.BooleanRef answered;
   public final Profile profile;


   public ConfirmClickListener(Profile profile, kotlin.jvm.internal.Ref.BooleanRef answered) {
      this.answered = answered;
      this.profile = profile;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Set on the list of a dialog with more than three buttons: which is the button's index.
      AppState.sendReply(this.answered, this.profile, which);
   }
}
