/*
 * Adapts a DialogClickHandler to Android's DialogInterface.OnClickListener, so a fixed-index reply
 * can be attached to a dialog button.
 */
package app.view;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final DialogClickHandler owner;


   public DialogClickListener(DialogClickHandler owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The three kind branches make the same call, so the owner's fixed index is sent whatever
      // kind was passed in.
      switch (this.kind) {
         case 0:
            this.owner.invoke(dialog, which);
            return;
         case 1:
            this.owner.invoke(dialog, which);
            return;
         default:
            this.owner.invoke(dialog, which);
      }
   }
}
