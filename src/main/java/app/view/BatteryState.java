/*
 * Writes a battery reading to a ProtoBuffer in a fixed order: charging, percent, strict, a
 * constant false, verbose, and fraction last. A reader must consume the same six values in that
 * order.
 */
package app.view;

public final class BatteryState {
    public double fraction;
    public boolean charging;
    public long percent;
    public boolean strict;

    public boolean verbose;

    public final void writeTo(ProtoBuffer writer) {
        writer.writeBoolean(this.charging);
        writer.writeSignedLong(this.percent);
        writer.writeBoolean(this.strict);
        writer.writeBoolean(false);
        writer.writeBoolean(this.verbose);
        writer.writeDouble(this.fraction);
    }
}
