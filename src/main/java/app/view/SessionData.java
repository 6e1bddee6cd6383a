/*
 * Mutable session and device description that writeTo serializes field by field into a
 * ProtoBuffer. The write order is the wire layout: eight strings, the tag list, the token, start
 * and end times as signed longs, three more strings and two booleans. A reader must consume them
 * in exactly this sequence, and reordering fields or calls changes the format.
 */
package app.view;

import java.util.List;

public final class SessionData {
   public String appId;
   public String appVersion;
   public String deviceModel;
   public String osVersion;
   public String locale;
   public String timezone;
   public String carrier;
   public String networkType;
   public List tags;
   public String sessionToken;
   public long startTime;
   public long endTime;
   public String userId;
   public String screenName;
   public String referrer;
   public boolean optedIn;
   public boolean debug;

   /**
    * A new field must be written at the same position the reader expects it.
    */
   public final void writeTo(ProtoBuffer buffer) {
      buffer.writeString(this.appId);
      buffer.writeString(this.appVersion);
      buffer.writeString(this.deviceModel);
      buffer.writeString(this.osVersion);
      buffer.writeString(this.locale);
      buffer.writeString(this.timezone);
      buffer.writeString(this.carrier);
      buffer.writeString(this.networkType);
      buffer.writeStringList(this.tags);
      buffer.writeString(this.sessionToken);
      buffer.writeSignedLong(this.startTime);
      buffer.writeSignedLong(this.endTime);
      buffer.writeString(this.userId);
      buffer.writeString(this.screenName);
      buffer.writeString(this.referrer);
      buffer.writeBoolean(this.optedIn);
      buffer.writeBoolean(this.debug);
   }
}
