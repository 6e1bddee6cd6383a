package app.view;

public final class ScaleSetting {
   public double scale;
   public boolean visibleFlag;
   public boolean enabledFlag;

   /**
    * Writes scale, then the two flags, and readers must follow this order.
    */
   public final void writeTo(ProtoBuffer buffer) {
      buffer.writeDouble(this.scale);
      buffer.writeBoolean(this.visibleFlag);
      buffer.writeBoolean(this.enabledFlag);
   }
}
