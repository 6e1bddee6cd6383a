package app.view;

public final class Settings2 {
    public double ratio;
    public boolean enabled;
    public long limit;
    public boolean strict;

    public boolean verbose;

    /**
     * The fourth slot is always written as false, so the fields after it stay at the positions the
     * reader expects.
     */
    public final void writeTo(ProtoBuffer writer) {
        writer.writeBoolean(this.enabled);
        writer.writeSignedLong(this.limit);
        writer.writeBoolean(this.strict);
        writer.writeBoolean(false);
        writer.writeBoolean(this.verbose);
        writer.writeDouble(this.ratio);
    }
}
