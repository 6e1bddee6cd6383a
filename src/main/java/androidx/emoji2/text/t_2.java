package androidx.emoji2.text;

import app.view.ProtoBuffer;

/** A secret to store: service, key and value. */
public final class t_2 {
    public final String service;
    public final String key;
    public final String value;

    public t_2(ProtoBuffer input) {
        this.service = input.readString();
        this.key = input.readString();
        this.value = input.readString();
    }
}
