/*
 * Growable byte buffer with a single read/write cursor, pos, used to build and parse event
 * messages. It holds varints in 7-bit groups (low group first, high bit set on all but the last
 * byte), zigzag signed longs, one-byte booleans, little-endian doubles, and length-prefixed UTF-8
 * byte arrays and strings. Writers call ensureCapacity before storing and advance pos. toByteArray
 * copies only the bytes before pos. Readers never throw on short data; they move pos to the end
 * and return 0, false or empty.
 */
package app.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProtoBuffer {
   public byte[] buf;
   public int pos;

   public ProtoBuffer(byte[] buf) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buf, "buf");
      this.buf = buf;
   }

   public ProtoBuffer() {
      // The no-argument form starts with 64 bytes and grows on demand.
      this.buf = new byte[64];
   }

   public final boolean readBoolean() {
      int position = this.pos;
      byte[] data = this.buf;
      if (position < data.length) {
         this.pos = position + 1;
         boolean value;
         if (data[position] != 0) {
            value = true;
         } else {
            value = false;
         }

         return value;
      } else {
         // Past the end it returns false and leaves pos unchanged.
         return false;
      }
   }

   public final byte[] readBytes() {
      byte[] data = this.buf;
      int length = (int)this.readVarint();
      byte[] result;
      // A negative length, for example from a varint too large for an int, or a length beyond the
      // remaining bytes, moves pos to the end and yields an empty array.
      if (length >= 0) {
         int position = this.pos;
         if (length <= data.length - position) {
            result = kotlin.collections.ArraysKt.copyOfRange(data, position, position + length);
            this.pos += length;
            return result;
         }
      }

      this.pos = data.length;
      result = new byte[0];
      return result;
   }

   public final String readString() {
      return new String(this.readBytes(), kotlin.text.Charsets.UTF_8);
   }

   public final ArrayList readStringList() {
      int count = (int)this.readVarint();
      // Each string needs at least one length byte, so the count is capped by the remaining bytes.
      // A count of 1000 with 5 bytes left reads at most 5 strings.
      int capacity = Math.min(count, this.buf.length - this.pos);
      ArrayList list = new ArrayList(capacity < 0 ? 0 : capacity);
      int limit = Math.min(count, this.buf.length - this.pos);

      for(int i = 0; i < limit; ++i) {
         list.add(this.readString());
      }

      return list;
   }

   public final long readVarint() {
      int shift = 0;

      long result;
      long current;
      // Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300.
      for(result = 0L; this.pos < this.buf.length; shift += 7) {
         byte[] data = this.buf;
         int index = this.pos++;
         current = data[index];
         result |= (long)(current & 127) << shift;
         if ((int)(current & 255) < 128) {
            return result;
         }
      }

      // A varint cut off by the end of the buffer gives 0, with pos at the end.
      return 0L;
   }

   public final double readDouble() {
      int end = this.pos + 8;
      byte[] data = this.buf;
      if (end > data.length) {
         this.pos = data.length;
         return 0.0D;
      } else {
         long bits = 0L;

         for(int i = 0; i < 8; ++i) {
            // Little-endian: byte i supplies bits 8*i to 8*i+7.
            bits |= ((long)data[this.pos + i] & 255L) << i * 8;
         }

         this.pos += 8;
         return Double.longBitsToDouble(bits);
      }
   }

   public final void writeDouble(double value) {
      this.ensureCapacity(8);

      for(int i = 0; i < 8; ++i) {
         byte[] data = this.buf;
         int index = this.pos++;
         data[index] = (byte)((int)(Double.doubleToRawLongBits(value) >>> i * 8));
      }

   }

   // zigzag decoding
   public final long readSignedLong() {
      long raw = this.readVarint();
      // Zigzag decoding: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2.
      return -(raw & 1L) ^ raw >>> 1;
   }

   // zigzag encoding
   public final void writeSignedLong(long value) {
      // The sign bit spread by value >> 63 folds negatives into odd numbers: -1 gives 1 and 1
      // gives 2. Small magnitudes therefore stay short varints.
      this.writeVarint(value >> 63 ^ value << 1);
   }

   public final byte[] toByteArray() {
      byte[] result = Arrays.copyOf(this.buf, this.pos);
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
      return result;
   }

   public final void writeBoolean(boolean value) {
      this.ensureCapacity(1);
      byte[] data = this.buf;
      int index = this.pos++;
      byte encoded;
      if (value) {
         encoded = 1;
      } else {
         encoded = 0;
      }

      data[index] = encoded;
   }

   public final void writeBytes(byte[] bytes) {
      this.writeVarint((long)bytes.length);
      this.ensureCapacity(bytes.length);
      System.arraycopy(bytes, 0, this.buf, this.pos, bytes.length);
      this.pos += bytes.length;
   }

   public final void writeString(String value) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "v");
      byte[] bytes = value.getBytes(kotlin.text.Charsets.UTF_8);
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
      this.writeBytes(bytes);
   }

   public final void writeStringList(List list) {
      this.writeVarint((long)list.size());

      for(String item : (List<String>)list) {
         this.writeString(item);
      }

   }

   public final void writeVarint(long value) {
      // A 64-bit value needs at most ten 7-bit groups, so reserving 10 bytes covers any value.
      // Negative longs always take all ten bytes.
      this.ensureCapacity(10);

      long remaining;
      // 300 is written as 0xAC (low seven bits 0x2C plus the continuation bit), then 0x02.
      for(remaining = value; (~127L & remaining) != 0L; remaining >>>= 7) {
         byte[] data = this.buf;
         int index = this.pos++;
         data[index] = (byte)((int)(remaining & 127L | 128L));
      }

      byte[] data = this.buf;
      int index = this.pos++;
      data[index] = (byte)((int)remaining);
   }

   public final void ensureCapacity(int extra) {
      int position = this.pos;
      byte[] data = this.buf;
      if (position + extra > data.length) {
         // The buffer doubles, or grows to exactly pos + extra when doubling is not enough. For
         // example, 64 bytes with pos 60 and extra 10 grows to 128.
         byte[] grown = Arrays.copyOf(data, Math.max(data.length * 2, position + extra));
         kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(grown, "copyOf(...)");
         this.buf = grown;
      }

   }
}
