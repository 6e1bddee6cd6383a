package app.view;

public final class StateFlags {
    public boolean available;
    public boolean connected;

    /**
     * Writes available, then connected; readers must use the same order.
     */
    public final void writeTo(ProtoBuffer message) {
        message.writeBoolean(this.available);
        message.writeBoolean(this.connected);
    }
}
