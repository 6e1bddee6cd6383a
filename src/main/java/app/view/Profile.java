package app.view;

import java.util.List;

public final class Profile {
   public long id;
   public String title;
   public String message;
   public String avatarUrl;
   public List buttons;
   public long defaultButton;
   public long cancelButton;

   /**
    * Reads id, skips one string, then reads title, message, avatar URL, buttons and the
    * default and cancel button indices. This order must match the writer.
    */
   public Profile(ProtoBuffer buffer) {
      this.id = 0L;
      this.title = "";
      this.message = "";
      this.avatarUrl = "";
      this.buttons = kotlin.collections.CollectionsKt.emptyList();
      this.defaultButton = 0L;
      this.cancelButton = 0L;
      this.id = buffer.readSignedLong();
      // Read only to move past it.
      buffer.readString();
      this.title = buffer.readString();
      this.message = buffer.readString();
      this.avatarUrl = buffer.readString();
      this.buttons = buffer.readStringList();
      this.defaultButton = buffer.readSignedLong();
      this.cancelButton = buffer.readSignedLong();
   }
}
