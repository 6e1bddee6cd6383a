/*
 * FrameLayout that holds one stack of PageEntry objects for a tab. TabbedNavLayout treats the last
 * entry of pages as the top page, and tabs refers back to the owning TabbedNavLayout.
 */
package app.view;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class PageStackLayout extends FrameLayout {
   public String barAtRoot;
   /**
    * Ordered bottom to top, so the last element is the page currently shown.
    */
   public final ArrayList<PageEntry> pages;
   public TabbedNavLayout tabs;


   public PageStackLayout(Context context) {
      super(context);
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
      this.pages = new ArrayList<>();
      // Starts as an empty string, not null; the setter also rejects null.
      this.barAtRoot = "";
   }

   public final String getBarAtRoot() {
      return this.barAtRoot;
   }

   public final ArrayList<PageEntry> getPages() {
      return this.pages;
   }

   public final TabbedNavLayout getTabs() {
      return this.tabs;
   }

   public final void setBarAtRoot(String barAtRoot) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(barAtRoot, "<set-?>");
      this.barAtRoot = barAtRoot;
   }

   public final void setTabs(TabbedNavLayout tabs) {
      this.tabs = tabs;
   }
}
