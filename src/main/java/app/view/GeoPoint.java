package app.view;

/** A point written as three doubles. */
public final class GeoPoint {
  public double latitude;
  public double longitude;
  public double altitude;

  /**
   * Latitude, longitude, altitude: the reader must use this order.
   */
  public void writeTo(final ProtoBuffer target) {
    target.writeDouble(latitude);
    target.writeDouble(longitude);
    target.writeDouble(altitude);
  }
}
