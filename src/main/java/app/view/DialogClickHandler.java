package app.view;

import android.content.DialogInterface;

public final class DialogClickHandler implements q2.p_2 {
   public final int id;
   public final r2.h_2 target;
   public final Profile state;

   public DialogClickHandler(int id, r2.h_2 target, Profile state) {
      this.id = id;
      this.target = target;
      this.state = state;
   }

   /**
    * The button pressed is ignored. The reply is always the fixed id given at construction.
    */
   @Override
   public final Object f(Object dialogArg, Object whichArg) {
      DialogInterface dialog = (DialogInterface)dialogArg;
      ((Integer)whichArg).intValue();
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dialog, "<unused var>");
      long reply = (long)this.id;
      AppState.sendReply(this.target, this.state, reply);
      return g2.h_2.c;
   }
}
