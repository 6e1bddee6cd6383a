package app.view;

public final class WrappedLong {
    public final long value;

    /**
     * Both branches read one signed long, so kind does not change what is decoded.
     */
    public WrappedLong(ProtoBuffer decoder, int kind) {
        switch (kind) {
            case 1:
                this.value = decoder.readSignedLong();
                break;
            default:
                this.value = decoder.readSignedLong();
                break;
        }
    }
}
