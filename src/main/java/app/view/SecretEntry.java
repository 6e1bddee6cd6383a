package app.view;

/** A secret to store: service, key and value. */
public final class SecretEntry {
    public final String service;
    public final String key;
    public final String value;

    public SecretEntry(ProtoBuffer input) {
        this.service = input.readString();
        this.key = input.readString();
        this.value = input.readString();
    }
}
