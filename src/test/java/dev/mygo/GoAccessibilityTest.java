/*
 * Checks how a Go window exposes accessibility. answerNodes installs a reply to request 61 that
 * lists two nodes, and the window's AccessibilityNodeProvider turns that list into node infos,
 * caches it until op 75, and sends request 62 for actions. record puts a delegate on a view group
 * that logs the event types the group sends or its children ask it to send, so the tests can see
 * focus changes and announcements. Each test gets window 5 through GoSurfaceTest.window.
 */
package dev.mygo;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import app.view.AppState;
import app.view.NativeTextInput;
import app.view.ProtoBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.mygo.ShadowMyGoNative;

/** The virtual node tree, its actions and announcements of a Go window. */
public class GoAccessibilityTest extends HostTestBase {
    /**
     * Writes one node record in the order the provider reads it: id, a zero, type, label, value,
     * tooltip, four doubles, actions, flags and a trailing zero. The bounds assertion in
     * nodeTreeFromTheGoSide shows that the doubles 10, 20, 30, 40 come out as left, top, width and
     * height in dp.
     */
    static void node(ProtoBuffer b, long id, long type, String label, String value, String tooltip, long actions,
                     long flags) {
        b.writeSignedLong(id);
        b.writeSignedLong(0);
        b.writeSignedLong(type);
        b.writeString(label);
        b.writeString(value);
        b.writeString(tooltip);
        for (double d : new double[] {10, 20, 30, 40}) b.writeDouble(d);
        b.writeSignedLong(actions);
        b.writeSignedLong(flags);
        b.writeSignedLong(0);
    }

    /** Event 61 gets a button and a checked checkbox; event 62 gets true. */
    static void answerNodes() {
        // Each request reaches this lambda with its kind as the leading varint. Returning null
        // gives no answer, which the tests below see as no nodes or as a failed action.
        ShadowMyGoNative.answer = e -> {
            ProtoBuffer in = new ProtoBuffer(e);
            long kind = in.readVarint();
            if (kind == 62) return new byte[] {1};
            if (kind != 61) return null;
            ProtoBuffer nodes = new ProtoBuffer();
            // Type 2 becomes a Button and type 4 a CheckBox. Node 1, with flags 0, is enabled,
            // while flags 4|2 on node 2 yield a checked, disabled box.
            node(nodes, 1, 2, "OK", "", "tip", 1, 0);
            node(nodes, 2, 4, "Agree", "on", "", 4 | 8, 4 | 2);
            // The host ends up with two children, so this all-empty record with id 0 does not
            // become one.
            node(nodes, 0, 0, "", "", "", 0, 0);
            ProtoBuffer reply = new ProtoBuffer();
            // The whole node list goes into the reply as a single bytes field.
            reply.writeBytes(nodes.toByteArray());
            return reply.toByteArray();
        };
    }

    /** Records the accessibility events a view group is asked to send. */
    static List<Integer> record(ViewGroup group) {
        List<Integer> seen = new ArrayList<>();
        group.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                // Returning false keeps the event from travelling further up, so a delegate on
                // this group's parent sees nothing from below.
                seen.add(event.getEventType());
                return false;
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                seen.add(eventType);
            }
        });
        return seen;
    }

    @Test
    public void nodeTreeFromTheGoSide() {
        NativeTextInput w = GoSurfaceTest.window();
        answerNodes();
        AccessibilityNodeProvider provider = w.inputView.getAccessibilityNodeProvider();
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(-1);
        // Id -1 asks for the host view itself. Its children are the two nonzero nodes, and the
        // request 61 that fetched them carries window id 5.
        assertEquals(2, host.getChildCount());
        assertEquals(5, events(61).get(0).readSignedLong());

        AccessibilityNodeInfo button = provider.createAccessibilityNodeInfo(1);
        assertEquals("android.widget.Button", button.getClassName().toString());
        assertEquals("OK", button.getText().toString());
        assertEquals("tip", button.getTooltipText().toString());
        assertTrue(button.isClickable());
        assertTrue(button.isEnabled());
        Rect bounds = new Rect();
        button.getBoundsInScreen(bounds);
        int[] at = new int[2];
        w.inputView.getLocationOnScreen(at);
        double d = NativeTextInput.density();
        // Each dp value is scaled by density and shifted by the view's screen position, and right
        // and bottom are left plus width and top plus height. At density 2 and origin 0,0 the rect
        // would be 20, 40, 80, 120.
        assertEquals(new Rect((int) (10 * d) + at[0], (int) (20 * d) + at[1], (int) (40 * d) + at[0],
                (int) (60 * d) + at[1]), bounds);

        AccessibilityNodeInfo box = provider.createAccessibilityNodeInfo(2);
        assertEquals("android.widget.CheckBox", box.getClassName().toString());
        assertEquals("on", box.getStateDescription().toString());
        assertTrue(box.isCheckable());
        assertTrue(box.isChecked());
        assertFalse(box.isEnabled());
        assertTrue(box.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD));
        // Id 3 is not in the list, so no node info exists for it.
        assertNull(provider.createAccessibilityNodeInfo(3));
        // The list is cached until op 75, which also tells the platform the content changed.
        assertEquals(1, events(61).size());

        List<Integer> own = new ArrayList<>();
        w.inputView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                own.add(eventType);
            }
        });
        // Op 75 for window 5 drops the cached list and reports a content change through the input
        // view itself. The next host lookup then fetches again, making two requests.
        call(75, 5L, 0L);
        assertNull(w.accessibilityNodes);
        assertEquals(List.of(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED), own);
        provider.createAccessibilityNodeInfo(-1);
        assertEquals(2, events(61).size());
    }

    @Test
    public void emptyReplyIsNotCached() {
        NativeTextInput w = GoSurfaceTest.window();
        AccessibilityNodeProvider provider = w.inputView.getAccessibilityNodeProvider();
        // No answer is installed here, so request 61 gets nothing back and the host has no
        // children. The empty result is not kept, so the second lookup asks again.
        assertEquals(0, provider.createAccessibilityNodeInfo(-1).getChildCount());
        assertNull(w.accessibilityNodes);
        provider.createAccessibilityNodeInfo(-1);
        assertEquals(2, events(61).size());
    }

    @Test
    public void actionsAndFocus() {
        NativeTextInput w = GoSurfaceTest.window();
        answerNodes();
        AccessibilityNodeProvider provider = w.inputView.getAccessibilityNodeProvider();
        // Click sends request 62 with window 5, node 1 and the action name press, and the answer
        // byte 1 makes performAction return true.
        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        ProtoBuffer press = events(62).get(0);
        assertEquals(5, press.readSignedLong());
        assertEquals(1, press.readSignedLong());
        assertEquals("press", press.readString());
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        ProtoBuffer dec = events(62).get(1);
        dec.readSignedLong();
        dec.readSignedLong();
        assertEquals("decrement", dec.readString());
        // Node 2 refuses a long click: it returns false and sends nothing, leaving two requests.
        assertFalse(provider.performAction(2, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertEquals(2, events(62).size());
        ShadowMyGoNative.answer = null;
        // Without an answer, the same click returns false.
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));

        // Focus events from the input view reach the container as send requests, which the
        // recording delegate logs.
        List<Integer> sent = record(w.container);
        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        // The recorded events fit focus moving from node 1 to node 2 as a clear of node 1 followed
        // by a focus of node 2.
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertEquals(2, w.accessibilityFocusId);
        // Clearing node 1, which no longer holds focus, leaves the id at 2. Only clearing node 2
        // resets it to -1.
        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null));
        assertEquals(2, w.accessibilityFocusId);
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null));
        assertEquals(-1, w.accessibilityFocusId);
        assertEquals(List.of(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED,
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED,
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED,
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED), sent);
    }

    @Test
    public void announcementsGoThroughTheTopWindowOrTheRoot() {
        launch();
        // Android views send accessibility events only while the manager is enabled, so it is
        // turned on first.
        shadowOf(AppState.appContext.getSystemService(AccessibilityManager.class)).setEnabled(true);
        List<Integer> atRoot = record(AppState.getRoot());
        List<Integer> aboveRoot = record((ViewGroup) AppState.getRoot().getParent());
        // With no window open, op 76 announces through the root's parent and not through the root.
        call(76, "nothing open");
        assertEquals(List.of(), atRoot);
        assertEquals(List.of(AccessibilityEvent.TYPE_ANNOUNCEMENT), aboveRoot);
        // Once window 5 sits in the root, the same op reaches the root from below.
        GoSurfaceTest.window(5, 0);
        call(76, "hello");
        assertEquals(List.of(AccessibilityEvent.TYPE_ANNOUNCEMENT), atRoot);
    }
}
