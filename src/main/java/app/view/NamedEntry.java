package app.view;

public final class NamedEntry {
    public long createdAt = 0;
    public String name = "";
    public String label = "";

    /**
     * Read order is fixed: createdAt, name, label.
     */
    public NamedEntry(ProtoBuffer d) {
        createdAt = d.readSignedLong();
        name = d.readString();
        label = d.readString();
    }
}
