package app.view;

public final class StoredRecord {
   public long id;
   public long windowId;
   public String title;
   public byte[] icon;

   /**
    * Read order must match the writer: id, windowId, title, one skipped string, then icon.
    */
   public StoredRecord(ProtoBuffer buffer) {
      this.id = 0L;
      this.windowId = 0L;
      this.title = "";
      this.icon = new byte[0];
      this.id = buffer.readSignedLong();
      this.windowId = buffer.readSignedLong();
      this.title = buffer.readString();
      // Read only to move past it.
      buffer.readString();
      this.icon = buffer.readBytes();
   }
}
