package app.view;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final kotlin.jvm.internal.Ref.BooleanRef callback;
   public final Profile state;


   public DialogCancelListener(Profile state, kotlin.jvm.internal.Ref.BooleanRef callback) {
      this.state = state;
      this.callback = callback;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      Profile profile = this.state;
      // A cancel sends the profile's updatedAt, not a button index.
      AppState.sendReply(this.callback, profile, profile.cancelButton);
   }
}
