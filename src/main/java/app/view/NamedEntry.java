package app.view;

public final class NamedEntry {
    public long promiseId = 0;
    public String path = "";
    public String suggestedName = "";

    /**
     * Read order is fixed: promiseId, path, suggestedName.
     */
    public NamedEntry(ProtoBuffer d) {
        promiseId = d.readSignedLong();
        path = d.readString();
        suggestedName = d.readString();
    }
}
