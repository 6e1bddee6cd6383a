package app.view;

import android.widget.LinearLayout;

/**
 * One page in a stack, with its container. state is the only field that can be reassigned.
 */
public final class PageEntry {
   public final LinearLayout container;
   public final OverlayBase page;
   public ToolbarWithMinHeight state;


   public PageEntry(OverlayBase page, ToolbarWithMinHeight state, LinearLayout container) {
      this.page = page;
      this.state = state;
      this.container = container;
   }
}
