package app.view;

/** A secret to read: service and key. */
public final class SecretQuery {
    public final String service;
    public final String key;

    public SecretQuery(ProtoBuffer input) {
        this.service = input.readString();
        this.key = input.readString();
    }
}
