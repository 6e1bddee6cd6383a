package app.view;

public final class StoredRecord {
   public long id;
   public long timestamp;
   public String name;
   public byte[] payload;

   /**
    * Read order must match the writer: id, timestamp, name, one skipped string, then payload.
    */
   public StoredRecord(ProtoBuffer buffer) {
      byte[] empty = new byte[0];
      this.id = 0L;
      this.timestamp = 0L;
      this.name = "";
      this.payload = empty;
      this.id = buffer.readSignedLong();
      this.timestamp = buffer.readSignedLong();
      this.name = buffer.readString();
      // Read only to move past it.
      buffer.readString();
      this.payload = buffer.readBytes();
   }
}
