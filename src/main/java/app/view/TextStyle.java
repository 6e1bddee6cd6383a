/*
 * Plain holder for the four font values that FontCache.buildPaint takes as arguments.
 */
package app.view;

public final class TextStyle {
    public boolean italic;
    public String fontFamily;
    public double textSize;
    public long weight;
}
