package androidx.emoji2.text;

import app.view.ProtoBuffer;

/** A one-string record: a request's argument (colour mode, file path, haptic kind) or a reply. */
public final class r_2 {
    public String b = "";

    public r_2(int kind) {
    }

    public r_2(ProtoBuffer input, int kind) {
        this.b = input.readString();
    }

    public void c(ProtoBuffer output) {
        output.writeString(this.b);
    }

    /** The same as c; Host.kt calls it on the string replies of AppState (clipboard, secrets, audio). */
    public void writeTo(ProtoBuffer output) {
        c(output);
    }
}
