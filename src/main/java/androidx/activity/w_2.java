package androidx.activity;

import app.view.ProtoBuffer;

/** A secret to read: service and key. */
public final class w_2 {
    public final String service;
    public final String key;

    public w_2(ProtoBuffer input) {
        this.service = input.readString();
        this.key = input.readString();
    }
}
