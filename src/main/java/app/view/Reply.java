package app.view;

public final class Reply {
    public final long code;
    public final long port;

    public final Object text;

    /**
     * For kind 1, text is a String; for every other kind it is a string list. Callers must
     * check the type of text before using it.
     */
    public Reply(ProtoBuffer decoder, int kind) {
        switch (kind) {
            case 1:
                this.code = decoder.readSignedLong();
                this.port = decoder.readSignedLong();
                this.text = decoder.readString();
                break;
            default:
                this.code = decoder.readSignedLong();
                this.port = decoder.readSignedLong();
                this.text = decoder.readStringList();
                break;
        }
    }
}
