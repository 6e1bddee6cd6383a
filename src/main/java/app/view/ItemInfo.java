package app.view;

import java.util.List;

/**
 * Plain data holder with no reader or writer of its own.
 */
public final class ItemInfo {
   public long size;
   public boolean visible;
   public boolean enabled;
   public double ratio;
   public List entries;
   public String title;
}
