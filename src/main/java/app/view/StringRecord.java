package app.view;

/** A one-string record: a request's argument (colour mode, file path, haptic kind) or a reply. */
public final class StringRecord {
    public String value = "";

    public StringRecord(int kind) {
    }

    public StringRecord(ProtoBuffer input, int kind) {
        this.value = input.readString();
    }

    public void writeTo(ProtoBuffer output) {
        output.writeString(this.value);
    }
}
