package app.view;

public final class StateFlags {
    public boolean enabled;
    public boolean visible;

    /**
     * Writes enabled, then visible; readers must use the same order.
     */
    public final void writeTo(ProtoBuffer message) {
        message.writeBoolean(this.enabled);
        message.writeBoolean(this.visible);
    }
}
