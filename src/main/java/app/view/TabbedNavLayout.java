/*
 * LinearLayout for a tabbed screen: a weighted content FrameLayout above a labelled
 * BottomNavigationView. Each tab has a PageStackLayout in stacks, and selected is the index of the
 * visible one. selectTab keeps the visible stack, the bar's selected item, the tab-bar colour,
 * page notifications and the back callback in step with a single index.
 */
package app.view;

import ai.qiaomu.joka.mobile.R;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.res.TypedArray;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.dispatch.TaskDispatcher;
import app.nav.MenuItemClickListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.navigation.NavigationBarView;

import java.util.ArrayList;
import java.util.Iterator;

public final class TabbedNavLayout extends LinearLayout {
   public final BottomNavigationView bar;
   public final FrameLayout content;
   public final long id;
   public int selected;
   public final ArrayList<PageStackLayout> stacks;


   public TabbedNavLayout(MutableContextWrapper context, long id) {
      super(context);
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
      this.id = id;
      this.content = new FrameLayout(context);
      this.stacks = new ArrayList<>();
      // The bar is built on a context from PageRouter.wrapContext, and its own context is used
      // below for theme checks and attribute reads.
      BottomNavigationView navigationView = new BottomNavigationView(PageRouter.wrapContext(context));
      Context themedContext = navigationView.getContext();
      int[] textAppearances = new int[0];
      ThemeEnforcement.checkAppCompatTheme(themedContext);
      int[] styleable = R.styleable.BottomNavigationView;
      // This styled-attributes call goes through ThemeEnforcement; its array is recycled unused,
      // and the plain call on the next line supplies the values read below.
      ThemeEnforcement.obtainStyledAttributes(themedContext, null, styleable, R.attr.bottomNavigationStyle, R.style.Widget_Design_BottomNavigationView, textAppearances).recycle();
      TypedArray attributes = themedContext.obtainStyledAttributes(null, styleable, R.attr.bottomNavigationStyle, R.style.Widget_Design_BottomNavigationView);
      // Horizontal item translation defaults to true when the style does not set it, and the
      // minimum height changes only when the style gives one.
      navigationView.setItemHorizontalTranslationEnabled(attributes.getBoolean(R.styleable.BottomNavigationView_itemHorizontalTranslationEnabled, true));
      if (attributes.hasValue(R.styleable.BottomNavigationView_android_minHeight)) {
         navigationView.setMinimumHeight(attributes.getDimensionPixelSize(R.styleable.BottomNavigationView_android_minHeight, 0));
      }

      attributes.recycle();
      ViewUtils.doOnApplyWindowInsets(navigationView, new TaskDispatcher(16));
      this.bar = navigationView;
      this.setOrientation(VERTICAL);
      // Height 0 with weight 1 makes the content take all height the bar leaves free.
      this.addView(this.content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
      this.addView(this.bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      this.bar.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
      this.bar.setOnItemSelectedListener(new MenuItemClickListener(this));
   }

   /**
    * Indexes outside 0 to stacks.size()-1 are ignored, with no state changed.
    */
   public final void selectTab(int index) {
      if (index >= 0) {
         ArrayList<PageStackLayout> stackList = this.stacks;
         if (index < stackList.size()) {
            this.selected = index;
            // The colour follows the top page of the chosen stack. An empty stack leaves the
            // colour unchanged.
            PageEntry topEntry = kotlin.collections.CollectionsKt.lastOrNull(stackList.get(index).getPages());
            if (topEntry != null) {
               PageRouter.applyTabBarColor(topEntry.page);
            }

            Iterator<PageStackLayout> stackIterator = stackList.iterator();
            int position = 0;

            while(stackIterator.hasNext()) {
               int next = position + 1;
               // Only the chosen stack is VISIBLE; the others become GONE and take no space.
               stackIterator.next().setVisibility(position == index ? VISIBLE : GONE);
               position = next;
            }

            BottomNavigationView navigationView = this.bar;
            // Menu item ids are compared with the tab index directly, and the bar's selection is
            // set only when it differs.
            if (navigationView.getSelectedItemId() != index) {
               navigationView.setSelectedItemId(index);
            }

            Iterator<PageEntry> pageIterator = stackList.get(index).getPages().iterator();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pageIterator, "iterator(...)");

            // Every page in the chosen stack is told, from bottom to top, not just the top one.
            while(pageIterator.hasNext()) {
               PageEntry item = pageIterator.next();
               kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(item, "next(...)");
               item.page.onTabSelected();
            }

            // Called last, after the selection and visibility above are updated.
            AppState.updateBackCallback();
         }
      }
   }

   public final BottomNavigationView getBar() {
      return this.bar;
   }

   public final FrameLayout getContent() {
      return this.content;
   }

   public final long getNavigationId() {
      return this.id;
   }

   public final int getSelected() {
      return this.selected;
   }

   public final ArrayList<PageStackLayout> getStacks() {
      return this.stacks;
   }

   public final void setSelected(int selected) {
      this.selected = selected;
   }
}
