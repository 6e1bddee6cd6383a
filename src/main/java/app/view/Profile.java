package app.view;

import java.util.List;

public final class Profile {
   public long id;
   public String nickname;
   public String email;
   public String avatarUrl;
   public List roles;
   public long createdAt;
   public long updatedAt;

   /**
    * Reads id, skips one string, then reads nickname, email, avatar URL, roles and the two
    * timestamps. This order must match the writer.
    */
   public Profile(ProtoBuffer buffer) {
      this.id = 0L;
      this.nickname = "";
      this.email = "";
      this.avatarUrl = "";
      this.roles = kotlin.collections.CollectionsKt.emptyList();
      this.createdAt = 0L;
      this.updatedAt = 0L;
      this.id = buffer.readSignedLong();
      // Read only to move past it.
      buffer.readString();
      this.nickname = buffer.readString();
      this.email = buffer.readString();
      this.avatarUrl = buffer.readString();
      this.roles = buffer.readStringList();
      this.createdAt = buffer.readSignedLong();
      this.updatedAt = buffer.readSignedLong();
   }
}
