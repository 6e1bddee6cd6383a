package app.view;

public final class ResourceInfo {
    public long createdAt = 0;
    public long updatedAt = 0;
    public String name = "";
    public boolean enabled = false;

    /**
     * Read order is fixed: createdAt, updatedAt, name, enabled.
     */
    public ResourceInfo(ProtoBuffer d) {
        createdAt = d.readSignedLong();
        updatedAt = d.readSignedLong();
        name = d.readString();
        enabled = d.readBoolean();
    }
}
