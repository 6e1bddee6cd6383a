/*
 * Plain mutable holder for text styling data: weight, kerning, italic flag, size, a list of texts
 * and a font family.
 */
package app.view;

import java.util.List;

public final class ItemInfo {
   public long weight;
   public boolean kerning;
   public boolean italic;
   public double textSize;
   public List texts;
   public String family;
}
