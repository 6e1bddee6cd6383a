package app.view;

import android.content.DialogInterface;

public final class DialogClickHandler implements kotlin.jvm.functions.Function2 {
   public final int id;
   public final kotlin.jvm.internal.Ref.BooleanRef target;
   public final Profile state;

   public DialogClickHandler(int id, kotlin.jvm.internal.Ref.BooleanRef target, Profile state) {
      this.id = id;
      this.target = target;
      this.state = state;
   }

   /**
    * The button pressed is ignored. The reply is always the fixed id given at construction.
    */
   @Override
   public final Object invoke(Object dialogArg, Object whichArg) {
      DialogInterface dialog = (DialogInterface)dialogArg;
      ((Integer)whichArg).intValue();
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dialog, "<unused var>");
      long reply = (long)this.id;
      AppState.sendReply(this.target, this.state, reply);
      return kotlin.Unit.INSTANCE;
   }
}
