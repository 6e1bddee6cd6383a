package app.view;

public final class WrappedLong {
    public final long value;

    /**
     * Both branches read one signed long, so i does not change what is decoded.
     */
    public WrappedLong(ProtoBuffer decoder, int i) {
        switch (i) {
            case 1:
                this.value = decoder.readSignedLong();
                break;
            default:
                this.value = decoder.readSignedLong();
                break;
        }
    }
}
