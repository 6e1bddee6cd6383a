package listener;

import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.bridge.EventDispatcher;
import app.view.MenuSpec;
import app.view.ProtoBuffer;

/** A tap on a page's toolbar menu: the Go side hears the page id and the item's index. */
public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    /** The menu-click event: page id, then the item index. */
    public static final long KIND_MENU_CLICK = 23L;

    public final MenuSpec menu;

    public MenuItemClickListener(MenuSpec menu) {
        this.menu = menu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ProtoBuffer event = EventDispatcher.newEvent(KIND_MENU_CLICK, this.menu.sequence);
        event.writeSignedLong(item.getItemId());
        EventDispatcher.dispatch(Looper.myLooper(), event.toByteArray());
        return true;
    }
}
