/*
 * Display preferences that writeTo serializes as one double followed by two booleans, in field
 * order.
 */
package app.view;

public final class ScaleSetting {
   public double scale;
   public boolean nightMode;
   public boolean use24HourClock;

   public final void writeTo(ProtoBuffer buffer) {
      buffer.writeDouble(this.scale);
      buffer.writeBoolean(this.nightMode);
      buffer.writeBoolean(this.use24HourClock);
   }
}
