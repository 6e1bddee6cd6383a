package app.view;

/**
 * Holds six font metrics; there is no logic here.
 */
public final class Transform2D {
    public double ascent;
    public double descent;

    public double leading;
    public double top;
    public double bottom;

    public double lineSpacing;
}
