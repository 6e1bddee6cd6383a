/*
 * Wraps one boolean that writeTo serializes as a single ProtoBuffer boolean field.
 */
package app.view;

public final class BoolHolder {
   public boolean value;

   public final void writeTo(ProtoBuffer buffer) {
      buffer.writeBoolean(this.value);
   }
}
