package listener;

import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.bridge.EventDispatcher;
import app.core.AudioGlobals;
import app.view.MenuSpec;

/** A tap on a page's toolbar menu: the Go side hears the page id and the item's index. */
public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final MenuSpec menu;

    public MenuItemClickListener(MenuSpec menu) {
        this.menu = menu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        EventDispatcher.dispatch(Looper.myLooper(), AudioGlobals.encodeMenuClick(this.menu.pageId, item.getItemId()));
        return true;
    }
}
