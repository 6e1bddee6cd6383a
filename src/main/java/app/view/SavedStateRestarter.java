package app.view;

import androidx.savedstate.Recreator;

/** Attaches the saved-state registry to its owner's lifecycle; the fields also carry a bytes, flag and text record for serialize. */
public final class SavedStateRestarter {
  public SavedStateRestarter(final x0.d_2 owner) {
    this.owner = owner;
    registry = new h.r_2();
  }

  /**
   * Needs owner to hold a byte array and registry a String. The values set by the owner
   * constructor fail these casts.
   */
  public void serialize(final ProtoBuffer target) {
    target.writeBytes((byte[]) owner);
    target.writeBoolean(attached);
    target.writeString((String) registry);
  }

  public Object owner;
  public boolean attached;
  public Object registry;

  public void attach() {
    final androidx.lifecycle.t_2 lifecycle = ((androidx.lifecycle.r_2) owner).d();
    // Must run while the owner's lifecycle is still INITIALIZED; any later call throws.
    if (lifecycle.c != androidx.lifecycle.m_2.INITIALIZED) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }
    lifecycle.a(new Recreator((x0.d_2) owner));

    final h.r_2 reg = (h.r_2) registry;
    // A second attach throws here, after another Recreator observer was already added.
    if (reg.a) {
      throw new IllegalStateException("SavedStateRegistry was already attached.");
    }
    lifecycle.a(new androidx.activity.d_2(2, reg));
    reg.a = true;
    attached = true;
  }

  public SavedStateRestarter() {}
}
