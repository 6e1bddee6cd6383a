package app.view;

/**
 * Plain holder with no logic; fields start at false, null and zero.
 */
public final class TextStyle {
    public boolean active;
    public String chars;
    public double outline;
    public long weight;
}
