/*
 * Builds and handles the floating text-selection menu for a NativeTextInput host.
 * onCreateActionMode adds a menu entry for each action in menuItems.items that has a known
 * platform title, using the action's list position as both item id and order. onActionItemClicked
 * maps the id back to that action string, encodes it with the host handle and sends it as an edit
 * event, then ends the mode. onGetContentRect reports the stored contentRect as the selected area,
 * and onDestroyActionMode clears the host's actionMode reference.
 */
package app.view;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.core.AudioGlobals;
import compat.MenuItems;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.Iterator;
import java.util.Map;

/**
 * Text-selection menu for the host. Each item id is that action's position in the menuItems.items
 * list.
 */
public final class ActionModeCallback extends ActionMode.Callback2 {
   public final MenuItems menuItems;
   public final NativeTextInput host;
   public final Rect contentRect;

   public ActionModeCallback(MenuItems menuItems, NativeTextInput host, Rect contentRect) {
      this.menuItems = menuItems;
      this.host = host;
      this.contentRect = contentRect;
   }

   @Override
   public final boolean onActionItemClicked(ActionMode m, MenuItem item) {
      // getOrNull returns null for an id outside the list, so an unknown id sends no event.
      String action = (String)CollectionsKt.getOrNull(this.menuItems.items, item.getItemId());
      if (action != null) {
         NativeTextInput host = this.host;
         NativeTextInput.sendEditEvent(host, AudioGlobals.encodeCommand(host.handle, action));
      }

      // The mode is finished even when no action matched the id.
      m.finish();
      return true;
   }

   @Override
   public final boolean onCreateActionMode(ActionMode m, Menu menu) {
      // Only these four action names get a menu entry; any other string in the list is skipped but
      // still uses up an index, so ids stay equal to list positions. E.g. items ["copy", "share",
      // "paste"] yield entries with ids 0 and 2.
      Map titles = MapsKt.mapOf(new Pair[]{new Pair("cut", android.R.string.cut), new Pair("copy", android.R.string.copy), new Pair("paste", android.R.string.paste), new Pair("selectAll", android.R.string.selectAll)});
      int index = 0;
      Iterator iterator = this.menuItems.items.iterator();

      while(true) {
         while(iterator.hasNext()) {
            Object action = iterator.next();
            int nextIndex = index + 1;
            // Guards against the int counter wrapping past Integer.MAX_VALUE.
            if (index < 0) {
               throw new ArithmeticException("Index overflow has happened.");
            }

            Integer title = (Integer)titles.get((String)action);
            if (title != null) {
               menu.add(0, index, index, title.intValue());
            }

            index = nextIndex;
         }

         return true;
      }
   }

   @Override
   public final void onDestroyActionMode(ActionMode m) {
      this.host.actionMode = null;
   }

   @Override
   public final void onGetContentRect(ActionMode m, View v, Rect out) {
      out.set(this.contentRect);
   }

   @Override
   public final boolean onPrepareActionMode(ActionMode m, Menu menu) {
      // Returning false tells the framework the menu was not changed.
      return false;
   }
}
