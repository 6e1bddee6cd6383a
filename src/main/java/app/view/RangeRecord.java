package app.view;

/**
 * Start and end are kept as read, and no order between them is checked.
 */
public final class RangeRecord {
   public final long start;
   public final long end;

   // Every kind is laid out the same way.
   public RangeRecord(ProtoBuffer buffer, int kind) {
      this.start = buffer.readSignedLong();
      this.end = buffer.readSignedLong();
   }
}
