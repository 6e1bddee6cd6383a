package app.view;

/**
 * Holds six transform coefficients; there is no logic here.
 */
public final class Transform2D {
    public double scaleX;
    public double skewY;

    public double skewX;
    public double scaleY;
    public double translateX;

    public double translateY;
}
