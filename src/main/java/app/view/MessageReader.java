/*
 * Decodes length-prefixed UTF-8 strings and little-endian 64-bit values from a byte array,
 * advancing one offset. readString calls readLength, which calls readLong, and every read reserves
 * its bytes through advance. Reads must therefore follow the wire order exactly.
 */
package app.view;

import bridge.DecodeException;
import kotlin.text.Charsets;

/**
 * Reads fields from a byte array at a moving offset. Any overrun throws DecodeException.
 */
public final class MessageReader {
    public final byte[] data;

    public int offset;

    public MessageReader(byte[] data) {
        this.data = data;
        this.offset = 0;
    }

    /**
     * The length is an eight-byte value that must fit in the bytes still unread. With 10 bytes
     * left, a length of 12 or a negative length throws.
     */
    public final int readLength() {
        try {
            long length = this.readLong();
            int remaining = this.data.length - this.offset;
            if (length < 0L || length > remaining) {
                throw new DecodeException("native: a short message");
            }
            return (int) length;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String readString() {
        int length = this.readLength();
        int start = this.advance(length);
        return new String(this.data, start, length, Charsets.UTF_8);
    }

    /**
     * Returns the offset where the reserved bytes begin and moves past them. On failure the offset
     * is left unchanged.
     */
    public final int advance(int count) {
        try {
            boolean isAvailable;
            if (count < 0 || this.data.length - this.offset < count) {
                isAvailable = false;
            } else {
                isAvailable = true;
            }

            if (!isAvailable) {
                throw new DecodeException("native: a short message");
            } else {
                int start = this.offset;
                this.offset = start + count;
                return start;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Reads eight bytes as a little-endian long
    public final long readLong() {
        int start = this.advance(8);
        long value = 0L;
        // Walking from the last byte down makes the first byte the lowest, so the bytes 34 12 00
        // 00 00 00 00 00 give 0x1234.
        for (int i = 7; -1 < i; --i) {
            value = (value << 8) | ((long) this.data[start + i] & 0xFFL);
        }

        return value;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
