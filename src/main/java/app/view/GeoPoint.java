package app.view;

/** The screen's width and height in dp and its density, written as three doubles. */
public final class GeoPoint {
  public double widthDp;
  public double heightDp;
  public double density;

  /**
   * Width, height, density: the reader must use this order.
   */
  public void writeTo(final ProtoBuffer target) {
    target.writeDouble(widthDp);
    target.writeDouble(heightDp);
    target.writeDouble(density);
  }
}
