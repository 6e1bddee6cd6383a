/*
 * Builds a growable little-endian byte record whose first eight bytes stay free until toByteArray
 * writes a header value into them, after all body writes.
 */
package app.view;

import java.util.Arrays;

/** Little-endian writer; the first 8 bytes are reserved for a header value. */
public final class ByteWriter {
  public byte[] toByteArray(final long value) {
    // Byte i takes bits 8i to 8i+7, so 0x0102 stores 0x02 then 0x01. The copy holds exactly size
    // bytes, not the spare capacity.
    for (int i = 0; i < 8; i++) buffer[i] = (byte) (value >>> (8 * i));
    final byte[] result = Arrays.copyOf(buffer, size);
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
    return result;
  }

  public void ensureCapacity(final int additional) {
    if (size + additional > buffer.length) {
      // Grows to double the length, or to the exact need if larger: 64 bytes, size 60, 100 more
      // gives 160.
      final byte[] result = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + additional));
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
      buffer = result;
    }
  }

  public void writeString(final String v) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(v, "v");
    final byte[] bytes = v.getBytes(kotlin.text.Charsets.UTF_8);
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
    // A string is an 8-byte length, then its UTF-8 bytes, so "hé" adds 8 + 3 = 11 bytes.
    writeLong(bytes.length);
    ensureCapacity(bytes.length);
    System.arraycopy(bytes, 0, buffer, size, bytes.length);
    size += bytes.length;
  }

  public void writeLong(final long v) {
    ensureCapacity(8);

    for (int i = 0; i < 8; i++) buffer[size + i] = (byte) (v >>> (8 * i));
    size += 8;
  }

  public byte[] buffer = new byte[64];

  /**
   * Starting at 8 keeps body writes off the header slot.
   */
  public int size = 8;
}
