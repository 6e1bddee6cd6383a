package app.view;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

/** Attaches the saved-state registry to its owner's lifecycle; the fields also carry a bytes, flag and text record for serialize. */
public final class SavedStateRestarter {
  public SavedStateRestarter(final SavedStateRegistryOwner owner) {
    this.owner = owner;
    registry = new SavedStateRegistry();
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
    final Lifecycle lifecycle = ((LifecycleOwner) owner).getLifecycle();
    // Must run while the owner's lifecycle is still INITIALIZED; any later call throws.
    if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }
    lifecycle.addObserver(new Recreator((SavedStateRegistryOwner) owner));

    final SavedStateRegistry reg = (SavedStateRegistry) registry;
    // A second attach throws here, after another Recreator observer was already added.
    // The registry's own attach (internal to androidx.savedstate) checks and sets its attached
    // flag and adds its ON_START/ON_STOP observer.
    reg.performAttach$savedstate_release(lifecycle);
    attached = true;
  }

  public SavedStateRestarter() {}
}
