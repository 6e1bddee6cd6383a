package app.view;

import android.widget.LinearLayout;

/**
 * One page in a stack, with its container. toolbar is the only field that can be reassigned.
 */
public final class PageEntry {
   public final LinearLayout container;
   public final OverlayBase page;
   public ToolbarWithMinHeight toolbar;


   public PageEntry(OverlayBase page, ToolbarWithMinHeight toolbar, LinearLayout container) {
      this.page = page;
      this.toolbar = toolbar;
      this.container = container;
   }
}
