/*
 * Decodes a key and a label from a ProtoBuffer. For any kind other than 1 the record carries two
 * more strings, which are read and discarded so the buffer position ends after the record.
 */
package app.view;

public final class NamedRef {
   public final long key;
   public final String label;

   public NamedRef(ProtoBuffer buffer, int kind) {
      switch (kind) {
         case 1:
            this.key = buffer.readSignedLong();
            this.label = buffer.readString();
            return;
         default:
            this.key = buffer.readSignedLong();
            this.label = buffer.readString();
            buffer.readString();
            buffer.readString();
            return;
      }
   }
}
