/*
 * Tests a bottom tab bar built through host calls on a launched app. The bar attaches under the
 * root and keeps one page stack per tab, showing only the selected stack. It also shows badges and
 * titles, and it detaches and unregisters when removed. bar() builds the shared fixture for every
 * test, and root() reads a tab's first page. Calls for unknown bars, unknown windows and
 * out-of-range tabs are mixed in to show that they change nothing.
 */
package dev.mygo;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import app.view.AppState;
import app.view.PageEntry;
import app.view.PageRouter;
import app.view.TabbedNavLayout;

import java.util.Arrays;

import org.junit.Test;

import static dev.mygo.PagesTest.PNG;
import static dev.mygo.PagesTest.idle;
import static dev.mygo.PagesTest.window;
import static org.junit.Assert.*;

/** Bottom tab navigation. */
public class TabsTest extends HostTestBase {

    /** A bar 100 with tabs A (window 1) and B (window 2), attached. */
    private static TabbedNavLayout bar() {
        launch();
        window(1, false, 0, "", "");
        window(2, false, 0, "", "");
        // After call 16 the layout is already registered in PageRouter.tabLayoutsById under 100
        // but has no parent yet, as the next assertion checks.
        call(16, 100L);
        TabbedNavLayout tabs = PageRouter.tabLayoutsById.get(100L);
        assertNull(tabs.getParent());
        // The first tab gets a decoded PNG icon and the second an empty byte array; tabBar checks
        // only that item 0 has an icon.
        call(17, 100L, 1L, "A", "", android.util.Base64.decode(PNG, 0));
        call(17, 100L, 2L, "B", "", new byte[0]);
        // These two registrations name bar 101 and window 9, which do not exist; tabBar counting
        // exactly two stacks and two menu items shows they were dropped.
        call(17, 101L, 2L, "unknown bar", "", new byte[0]);
        call(17, 100L, 9L, "unknown window", "", new byte[0]);
        // Only after call 18 and the idle loop does tabBar find the layout under
        // AppState.getRoot().
        call(18, 100L);
        idle();
        return tabs;
    }

    /**
     * Index 0 of a tab's stack is its root page; an unknown tab or an empty stack makes get throw.
     */
    private static PageEntry root(TabbedNavLayout tabs, int tab) {
        return tabs.stacks.get(tab).pages.get(0);
    }

    @Test
    public void tabBar() {
        TabbedNavLayout tabs = bar();
        assertSame(AppState.getRoot(), tabs.getParent());
        assertEquals(2, tabs.stacks.size());
        assertEquals(2, tabs.bar.getMenu().size());
        // Menu item ids follow the order tabs were added, from 0, so id 1 is the second tab,
        // titled "B".
        assertEquals("B", tabs.bar.getMenu().findItem(1).getTitle().toString());
        assertNotNull(tabs.bar.getMenu().findItem(0).getIcon());
        assertSame(AppState.windows.get(2L), root(tabs, 1).page);
        // A tab's root gets no toolbar until a title is set for it, as tabTitleAndRootHeader
        // shows.
        assertNull(root(tabs, 1).toolbar);
        assertEquals(0, tabs.selected);
        assertEquals(View.VISIBLE, tabs.stacks.get(0).getVisibility());
        assertEquals(View.GONE, tabs.stacks.get(1).getVisibility());

        call(19, 100L, 1L);
        assertEquals(1, tabs.selected);
        assertEquals(View.GONE, tabs.stacks.get(0).getVisibility());
        // With two tabs, indices 5 and -1 are both out of range and leave the selection at 1.
        call(19, 100L, 5L);             // out of range: nothing
        call(19, 100L, -1L);
        assertEquals(1, tabs.selected);
        assertEquals(View.VISIBLE, tabs.stacks.get(1).getVisibility());

        call(20, 100L, 1L, "3");
        assertEquals("3", tabs.bar.getBadge(1).getText());
        // An empty text removes the badge, so getBadge returns null rather than an empty badge.
        call(20, 100L, 1L, "");
        assertNull(tabs.bar.getBadge(1));
        call(20, 101L, 1L, "3");        // unknown bar: nothing

        // Selection follows the shown page: window 1 is the root of tab 0, so selected moves back
        // from 1 to 0.
        call(10, 1L);                   // a tab's page shown: its tab comes forward
        assertEquals(0, tabs.selected);

        // Call 21 both detaches the layout from the root and removes it from the registry.
        call(21, 100L);
        assertNull(tabs.getParent());
        assertFalse(PageRouter.tabLayoutsById.containsKey(100L));
    }

    @Test
    public void tapSelectsTab() {
        TabbedNavLayout tabs = bar();
        // Call 13 gives window 2 a color; after tapping the second tab, the bar's background takes
        // that window's color.
        call(13, 2L, 0xff00ff00L);
        // The tap goes through the bar's item view with id 1, and the idle loop lets the selection
        // listener run.
        tabs.bar.findViewById(1).performClick();
        idle();
        assertEquals(1, tabs.selected);
        assertEquals(View.GONE, tabs.stacks.get(0).getVisibility());
        assertEquals(View.VISIBLE, tabs.stacks.get(1).getVisibility());
        assertEquals(0xff00ff00, ((ColorDrawable) tabs.bar.getBackground()).getColor());
        assertFalse(AppState.backCallback.isEnabled());
    }

    @Test
    public void tabTitleAndRootHeader() {
        TabbedNavLayout tabs = bar();
        call(89, 100L, 0L, "Home");
        assertEquals("Home", tabs.bar.getMenu().findItem(0).getTitle().toString());
        assertEquals("Home", root(tabs, 0).toolbar.getTitle().toString());
        // The root header is inserted as the container's first child, ahead of the page.
        assertSame(root(tabs, 0).toolbar, root(tabs, 0).container.getChildAt(0));
        call(89, 100L, 0L, "Start");
        assertEquals("Start", root(tabs, 0).toolbar.getTitle().toString());
        call(89, 100L, 0L, "");
        assertNull(root(tabs, 0).toolbar);
        // Clearing the title removes the header again, leaving only the page in the container.
        assertEquals(1, root(tabs, 0).container.getChildCount());

        // Window 2 is given in-page history "a", "b", so its root header shows "b"; an empty tab
        // title then clears only the menu item's title.
        call(24, 2L, Arrays.asList("a", "b"), PagesTest.NONE);
        call(89, 100L, 1L, "");         // the page has in-page history: its header is untouched
        assertEquals("", tabs.bar.getMenu().findItem(1).getTitle().toString());
        assertEquals("b", root(tabs, 1).toolbar.getTitle().toString());
        call(89, 100L, 7L, "x");        // no such tab
        call(89, 101L, 0L, "x");        // no such bar
    }
}
