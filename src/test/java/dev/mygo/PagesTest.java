/*
 * Robolectric tests that drive the host view layer by sending numbered ops through call and then
 * checking the view tree, AppState and the events read back with events. Most tests call launch,
 * make windows with op 7 through window, then raise or push them. idle runs the main looper so
 * that posted layout and metrics work is done before the assertions. The static helpers find a
 * window's stack, its toolbar and that toolbar's back arrow, and build the bytes op 9 reads. The
 * object table is cleared before every test, so ids put in by one test don't reach the next.
 */
package dev.mygo;

import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.view.AppState;
import app.view.NativeTextInput;
import app.view.OverlayImpl;
import app.view.PageEntry;
import app.view.PageRouter;
import app.view.PageStackLayout;
import app.view.ProtoBuffer;
import app.view.ToolbarWithMinHeight;
import app.view.WebContainer;
import app.view.WebPlatformView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Windows, page stacks, toolbars, back navigation and embedded views. */
public class PagesTest extends HostTestBase {
    /**
     * Shared empty list for the list arguments an op takes but a test leaves empty.
     */
    static final List<String> NONE = Collections.emptyList();
    /**
     * Base64 image payload given as a menu icon. toolbarMenu checks only that the item given it
     * gets an icon, while the item given an empty string gets none.
     */
    static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Before
    public void resetObjects() {
        // The object table is shared across tests, so without this an id such as 7 registered in
        // embeddedViews could still resolve in a later test.
        Native.INSTANCE.getObjects().clear();
    }

    /** Op 7 as the Go side sends a ConfigData; returns whether the reply says a window was made. */
    static boolean window(long id, boolean web, long parent, String host, String args) {
        // The arguments after id follow the order op 7 reads them in; all but web, parent, host
        // and args are left false, empty or zero.
        byte[] reply = call(7, id, web, false, parent, false, NONE, NONE, NONE, host, args,
                false, false, false, false, false, 0L, "", "");
        // The reply's first field is a boolean. A host with no registered view, like the third
        // window in windowLifecycle, gives false.
        return new ProtoBuffer(reply).readBoolean();
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper, so posted metrics and stack visibility
        // work is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PageStackLayout stack(long id) {
        // Gives null once a window's stack is gone, which windowLifecycle and pushPopAndClose
        // check after closing.
        return PageRouter.stacksById.get(id);
    }

    static ToolbarWithMinHeight toolbar(long id) {
        // Searches the stack that holds the page, since a pushed page shares its root's stack;
        // null if the page has no toolbar yet, as with a root page before op 24.
        for (PageEntry e : stack(id).pages) if (e.page.nativeId == id) return e.toolbar;
        return null;
    }

    static ImageButton arrow(ToolbarWithMinHeight bar) {
        // The navigation arrow is taken as the toolbar's first ImageButton child; null if there is
        // none.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) return (ImageButton) bar.getChildAt(i);
        return null;
    }

    /** Op 9's bytes for one child: its id, shown, bounds and the rects drawn over it (x, y, w, h in dp). */
    static byte[] place(long child, double[] bounds, double[]... over) {
        ProtoBuffer b = new ProtoBuffer();
        // Layout: a child count (1 here), the child id as a signed long, a shown flag, four bound
        // doubles, then the overlay count and four doubles per rect. For example, place(5,
        // {10,20,30,40}, {1,2,3,4}) writes 1, 5, true, 10 to 40, 1, then 1 to 4.
        b.writeVarint(1);
        b.writeSignedLong(child);
        b.writeBoolean(true);
        for (double d : bounds) b.writeDouble(d);
        b.writeVarint(over.length);
        for (double[] rect : over) for (double d : rect) b.writeDouble(d);
        return b.toByteArray();
    }

    /** Windows 1 to 3, with 2 pushed onto the stack of page 1. */
    static void twoPages() {
        launch();
        // Window 3 is made but never raised here, so it is free to be pushed later; only window 1
        // is raised by op 10 and gets a stack.
        for (long id = 1; id <= 3; id++) window(id, false, 0, "", "");
        call(10, 1L);
        // Op 22 takes the stack's root, the page to push, its title and a flag left false here.
        call(22, 1L, 2L, "Two", false);
    }

    static long idOf(ProtoBuffer event) {
        // Reads the leading signed id and advances the buffer, so the caller can read the next
        // field.
        return event.readSignedLong();
    }

    @Test
    public void windowLifecycle() {
        launch();
        assertTrue(window(1, false, 0, "", ""));
        assertTrue(window(2, true, 0, "", ""));
        // An unknown host makes no window and leaves no entry in AppState.windows.
        assertFalse(window(3, false, 0, "no.such.view", ""));
        assertTrue(AppState.windows.get(1L) instanceof NativeTextInput);
        assertTrue(AppState.windows.get(2L) instanceof WebPlatformView);
        assertFalse(AppState.windows.containsKey(3L));

        // Op 8 with an unknown id still marks the app initialized; with a known id it also
        // attaches that window.
        call(8, 99L);
        assertTrue(AppState.initialized);
        call(8, 1L);
        assertTrue(AppState.findWindow(1).attached);

        call(10, 1L);
        assertNotNull(stack(1));
        // The color goes as a long and is stored as an int with the same low 32 bits, which is why
        // 0xff112233 compares equal as an int.
        call(13, 1L, 0xff112233L);
        assertEquals(0xff112233, AppState.windows.get(1L).windowColor);
        // Turning on back handling for a window also enables the activity's back callback.
        call(79, 1L, true);
        assertTrue(AppState.findWindow(1).handlesBack);
        assertTrue(AppState.backCallback.isEnabled());

        // Destroying the window drops its stack as well.
        call(12, 1L);
        assertFalse(AppState.windows.containsKey(1L));
        assertNull(stack(1));
    }

    @Test
    public void metricsSentOnlyOnChange() {
        launch();
        window(1, false, 0, "", "");
        call(10, 1L);
        idle();
        int sent = events(10).size();
        // Raising the window sends at least one metrics event; the exact count is not fixed.
        assertTrue(sent >= 1);
        ProtoBuffer last = events(10).get(sent - 1);
        assertEquals(1L, idOf(last));
        // A second send with unchanged metrics must add no event.
        AppState.windows.get(1L).sendMetrics();
        assertEquals(sent, events(10).size());
    }

    @Test
    public void pushPopAndClose() {
        twoPages();
        PageStackLayout s = stack(1);
        // Pushed page 2 lives in page 1's stack, not in one of its own.
        assertSame(s, stack(2));
        assertEquals(2, s.pages.size());
        assertEquals("Two", toolbar(2).getTitle().toString());
        assertNotNull(toolbar(2).getNavigationIcon());
        // The covered page is GONE while another is on top and VISIBLE again after the pop.
        assertEquals(View.GONE, s.pages.get(0).container.getVisibility());
        assertTrue(AppState.backCallback.isEnabled());

        call(23, 1L, true);             // the root is never popped
        assertEquals(2, s.pages.size());
        // Popping page 2 sends one kind-22 event that carries its id.
        call(23, 2L, false);
        assertEquals(1, s.pages.size());
        assertEquals(View.VISIBLE, s.pages.get(0).container.getVisibility());
        assertEquals(2L, idOf(events(22).get(0)));
        assertFalse(AppState.backCallback.isEnabled());

        call(22, 1L, 2L, "Two", false);
        call(22, 1L, 3L, "Three", false);
        call(11, 2L);                   // closes 2 and everything above it
        assertEquals(1, s.pages.size());
        // Closing 2 also takes 3, which adds two kind-22 events to the first pop's one, three in
        // all.
        assertEquals(3, events(22).size());
        call(11, 1L);                   // a standalone root takes its stack with it
        assertNull(s.getParent());
        assertNull(stack(1));
    }

    @Test
    public void onlyTopStackVisible() {
        launch();
        window(1, false, 0, "", "");
        window(2, false, 0, "", "");
        call(10, 1L);
        call(10, 2L);
        idle();
        // Only the most recently raised stack is visible. The other is INVISIBLE rather than GONE,
        // so it still takes part in layout.
        assertEquals(View.INVISIBLE, stack(1).getVisibility());
        assertEquals(View.VISIBLE, stack(2).getVisibility());
        call(10, 1L);                   // raised again
        idle();
        assertEquals(View.VISIBLE, stack(1).getVisibility());
        assertEquals(View.INVISIBLE, stack(2).getVisibility());
    }

    @Test
    public void toolbarTitlesAndHistoryBack() {
        launch();
        window(1, false, 0, "", "");
        call(10, 1L);
        // A root page has no toolbar until op 24 gives it titles.
        assertNull(toolbar(1));
        // Op 24 sets the title history. Its reply is empty, the last title shows, and a count of 2
        // turns on back.
        byte[] reply = call(24, 1L, Arrays.asList("a", "b"), NONE);
        assertEquals(0, reply.length);
        assertEquals(2, PageRouter.pageCounts.get(1L).count);
        assertEquals("b", toolbar(1).getTitle().toString());
        assertTrue(AppState.backCallback.isEnabled());

        // The arrow click and the system back each send a kind-21 event with the window id, then a
        // second field read as 1.
        arrow(toolbar(1)).performClick();
        ProtoBuffer back = events(21).get(0);
        assertEquals(1L, idOf(back));
        assertEquals(1L, back.readSignedLong());
        AppState.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, events(21).size());

        // With a single title there is no way back, so the arrow and the back callback are off.
        call(24, 1L, Collections.singletonList("a"), NONE);
        assertNull(toolbar(1).getNavigationIcon());
        assertFalse(AppState.backCallback.isEnabled());
        // An empty title list removes the page's count entry.
        call(24, 1L, NONE, NONE);
        assertFalse(PageRouter.pageCounts.containsKey(1L));
    }

    @Test
    public void backPopsPushedPage() {
        twoPages();
        call(22, 2L, 3L, "Three", false);
        // On a pushed page, the window color also paints the toolbar background.
        call(13, 3L, 0xff445566L);
        assertEquals(0xff445566, ((ColorDrawable) toolbar(3).getBackground()).getColor());
        call(15, 3L, "Renamed");
        assertEquals("Renamed", toolbar(3).getTitle().toString());
        idle();
        // idle lays the stack out, and a non-zero width is checked before the animated pop.
        assertTrue(stack(1).getWidth() > 0);
        View top = stack(1).pages.get(2).container;
        arrow(toolbar(3)).performClick();  // animated: the page leaves the stack when it has slid out
        assertEquals(3L, idOf(events(22).get(0)));
        // The pop event goes out at once, but the container stays attached until the 300 ms idle
        // lets the slide finish.
        assertSame(stack(1), top.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(top.getParent());
        // System back then pops page 2, which leaves only the root.
        AppState.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2L, idOf(events(22).get(1)));
        assertEquals(1, stack(1).pages.size());
    }

    @Test
    public void toolbarMenu() {
        launch();
        window(1, false, 0, "", "");
        call(10, 1L);
        // Set before the page has a toolbar: kept and applied when op 24 builds one.
        call(66, 1L, Arrays.asList("Save", "Share"), NONE, Arrays.asList("", PNG));
        call(24, 1L, Collections.singletonList("Title"), NONE);
        ToolbarWithMinHeight bar = toolbar(1);
        // Both items from op 66 appear once op 24 has built the toolbar.
        assertEquals(2, bar.getMenu().size());
        assertEquals("Share", bar.getMenu().getItem(1).getTitle().toString());
        assertNull(bar.getMenu().getItem(0).getIcon());
        assertNotNull(bar.getMenu().getItem(1).getIcon());
        // Id 1 goes to the second item, Share. Its click sends a kind-23 event with the window id
        // and then 1.
        assertTrue(bar.getMenu().performIdentifierAction(1, 0));
        ProtoBuffer click = events(23).get(0);
        assertEquals(1L, idOf(click));
        assertEquals(1L, click.readSignedLong());
    }

    @Test
    public void embeddedViews() {
        launch();
        FrameLayout view = new FrameLayout(AppState.activity);
        // The view is registered as object 7, which window 5 names through its args string "7",
        // with window 1 as its parent.
        Native.INSTANCE.getObjects().put(7L, view);
        window(1, false, 0, "", "");
        assertTrue(window(5, false, 1, "mygo.native", "7"));
        assertTrue(AppState.windows.get(5L) instanceof OverlayImpl);
        assertSame(view, AppState.windows.get(5L).getTargetView());

        // Places child 5 at x 10, y 20, w 30, h 40 dp with one overlay rect. Bounds are scaled by
        // density, so x 10 at density 2 would give a leftMargin of 20.
        call(9, 1L, place(5, new double[] {10, 20, 30, 40}, new double[] {1, 2, 3, 4}));
        WebContainer place = AppState.findWindow(1).children.get(0);
        float density = AppState.activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) place.container.getLayoutParams();
        assertEquals((int) (10 * density), lp.leftMargin);
        assertEquals((int) (30 * density), lp.width);
        // The one overlay rect becomes one item.
        assertEquals(1, place.items.size());
        assertEquals(View.VISIBLE, place.container.getVisibility());
        // Closed, it leaves its owner's children and container.
        call(12, 5L);
        assertTrue(AppState.findWindow(1).children.isEmpty());
        assertNull(place.container.getParent());
    }
}
