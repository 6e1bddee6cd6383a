package app.view;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final kotlin.jvm.internal.Ref.BooleanRef answered;
   public final Profile profile;


   public DialogCancelListener(Profile profile, kotlin.jvm.internal.Ref.BooleanRef answered) {
      this.profile = profile;
      this.answered = answered;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      Profile profile = this.profile;
      // A cancel sends the profile's cancelButton, not the index of a pressed button.
      AppState.sendReply(this.answered, profile, profile.cancelButton);
   }
}
