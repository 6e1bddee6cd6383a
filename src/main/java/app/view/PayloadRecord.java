/*
 * Decodes a record of two signed longs, two doubles and a byte array, in the order sequence,
 * timestampMs, x, y, payload. All the defaults set first are overwritten.
 */
package app.view;

public final class PayloadRecord {
    public long sequence;
    public long timestampMs;
    public double x;
    public double y;
    public byte[] payload;

    public PayloadRecord(ProtoBuffer decoder) {
        sequence = 0L;
        timestampMs = 0L;
        x = 0.0d;
        y = 0.0d;
        payload = new byte[0];
        sequence = decoder.readSignedLong();
        timestampMs = decoder.readSignedLong();
        x = decoder.readDouble();
        y = decoder.readDouble();
        payload = decoder.readBytes();
    }
}
