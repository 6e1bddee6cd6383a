/*
 * Holds one byte array that is read from or written to a ProtoBuffer as a single bytes field.
 */
package app.view;

public final class BlobHolder {
   public byte[] data;

   public BlobHolder() {
   }

   public BlobHolder(ProtoBuffer buffer) {
      this.data = buffer.readBytes();
   }

   public void writeTo(ProtoBuffer buffer) {
      buffer.writeBytes(this.data);
   }
}
