package app.nav;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;

import app.view.TabbedNavLayout;

/**
 * A tap on a bottom-bar item selects its tab; the item id is the tab index. selectTab sets the
 * bar's selected item itself, which calls back here with the tab already selected.
 */
public final class MenuItemClickListener implements NavigationBarView.OnItemSelectedListener {
    public final TabbedNavLayout tabs;

    public MenuItemClickListener(TabbedNavLayout tabs) {
        this.tabs = tabs;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() != this.tabs.selected) {
            this.tabs.selectTab(item.getItemId());
        }
        return true;
    }
}
