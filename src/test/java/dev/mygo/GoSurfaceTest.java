/*
 * Drives a Go window's input view the way the Go side and the platform would. Ops sent through
 * call change the window, and platform callbacks on the view (surface, touch, keys, IME, autofill,
 * menus) must appear as numbered events, which the tests read back field by field with events.
 * window creates a window with op 7 and attaches it, edit uses op 73 to turn text editing on or
 * off, and editReply builds the reply an edit event gets, which the window copies into its
 * editState. Surface timing depends on idling the main looper, so several tests advance it by
 * fixed durations.
 */
package dev.mygo;

import android.app.assist.AssistStructure;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ActionMode;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.view.ActionModeCallback;
import app.view.AppState;
import app.view.EditorInputConnection;
import app.view.NativeTextInput;
import app.view.ProtoBuffer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.mygo.ShadowMyGoNative;

/** A Go window's surface, pointer, keys, IME, autofill, selection menu and magnifier. */
public class GoSurfaceTest extends HostTestBase {
    /** Op 7 for window id, a child of parent (0: none), put into the activity's root. */
    static NativeTextInput window(long id, long parent) {
        // Only the id, the parent and the argument order matter here; every other field of op 7 is
        // false, empty or zero.
        call(7, id, false, false, parent, false, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), "", "", false, false, false, false, false, 0L, "", "");
        NativeTextInput w = AppState.findWindow(id);
        // A child window is left for its parent to place, so only a top-level window is added to
        // the root. Idling then runs the layout and any posted work.
        if (parent == 0) AppState.getRoot().addView(w.container);
        shadowOf(Looper.getMainLooper()).idle();
        return w;
    }

    static NativeTextInput window() {
        launch();
        return window(5, 0);
    }

    /** Op 73 for window 5 with text, selection and autofill type. */
    static void edit(boolean active, String text, long sel, String autofill) {
        // The fields, as the editor tests use them, are: window, active, text, a base of 0 and the
        // text length, selection start and end, composition -1 to -1 (none), four doubles, input
        // type, IME action, two flags, capitalization, suggestions and autofill type.
        call(73, 5L, active, text, 0L, (long) text.length(), sel, sel, -1L, -1L, 1.0, 2.0, 30.0, 10.0,
                "", "done", false, false, "", "", autofill);
    }

    /** An edit reply: text, base offset and length, selection, composition, four skipped doubles. */
    static byte[] editReply(String text, long sel, long compStart, long compEnd) {
        // The window reads this back into editState. In keys, editReply("ab", 2, -1, -1) leaves
        // the text ab with the selection at 2.
        ProtoBuffer b = new ProtoBuffer();
        b.writeString(text);
        b.writeSignedLong(0);
        b.writeSignedLong(text.length());
        b.writeSignedLong(sel);
        b.writeSignedLong(sel);
        b.writeSignedLong(compStart);
        b.writeSignedLong(compEnd);
        for (int i = 0; i < 4; i++) b.writeDouble(0);
        return b.toByteArray();
    }

    static long kindOf(byte[] e) {
        // Every event starts with its kind as a varint, so reading one varint is enough to
        // classify it.
        return new ProtoBuffer(e).readVarint();
    }

    static double density() {
        return NativeTextInput.density();
    }

    @Test
    public void surfaceFramesAndRelease() {
        NativeTextInput w = window();
        var view = w.inputView;
        var holder = view.getHolder();
        // Creating the surface gives the window a native window handle and sends one event 45.
        view.surfaceCreated(holder);
        assertNotEquals(0, w.nativeWindow);
        assertEquals(1, events(45).size());

        view.surfaceChanged(holder, 0, 200, 100);
        // Event 45 carries the window id, the native window, width and height in dp, the density
        // and a positive refresh rate. At density 2, 200 by 100 px reads as 100 by 50.
        ProtoBuffer resize = events(45).get(1);
        assertEquals(5, resize.readSignedLong());
        assertEquals(w.nativeWindow, resize.readSignedLong());
        assertEquals(200 / density(), resize.readDouble(), 1e-9);
        assertEquals(100 / density(), resize.readDouble(), 1e-9);
        assertEquals(density(), resize.readDouble(), 1e-9);
        assertTrue(resize.readDouble() > 0);
        // The same size again sends no second event.
        view.surfaceChanged(holder, 0, 200, 100);
        assertEquals(2, events(45).size());
        // After 100 ms the window has asked the Go side for exactly one frame with event 44.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, events(44).size());
        assertEquals(5, events(44).get(0).readSignedLong());

        // The redraw waits for the Go side's frame, at the latest 4000 ms.
        boolean[] done = {false};
        view.surfaceRedrawNeededAsync(holder, () -> done[0] = true);
        // 3900 ms falls short of the 4000 ms limit and the further 200 ms passes it, so the
        // callback fires only after the second idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(done[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(done[0]);
        // The Go side's frame (op 8) releases it at once.
        done[0] = false;
        // The size change to 300 sends the third event 45, which the display check below counts
        // on.
        view.surfaceChanged(holder, 0, 300, 100);
        view.surfaceRedrawNeededAsync(holder, () -> done[0] = true);
        call(8, 5L);
        assertTrue(done[0]);

        // A display change without a new rate sends nothing.
        int display = view.getDisplay().getDisplayId();
        w.getDisplayListener().onDisplayChanged(display);
        assertEquals(3, events(45).size());
        shadowOf(view.getDisplay()).setRefreshRate(123f);
        w.getDisplayListener().onDisplayChanged(display);
        // After the rate changes, the same callback sends an event whose last eight bytes hold the
        // new rate as a double.
        byte[] rate = ShadowMyGoNative.events.get(ShadowMyGoNative.events.size() - 1);
        assertEquals(123.0, new ProtoBuffer(java.util.Arrays.copyOfRange(rate, rate.length - 8, rate.length)).readDouble(), 1e-3);

        long surface = w.nativeWindow;
        // Destroying the surface sends event 46, puts the old handle in the release record and
        // zeroes nativeWindow.
        view.surfaceDestroyed(holder);
        assertEquals(1, events(46).size());
        assertEquals(List.of(surface), ShadowMyGoNative.releasedWindows);
        assertEquals(0, w.nativeWindow);
    }

    @Test
    public void teardownReleasesTheSurfaceAndAPendingFrameIsRequestedAgain() {
        NativeTextInput w = window();
        var holder = w.inputView.getHolder();
        w.inputView.surfaceCreated(holder);
        w.inputView.surfaceChanged(holder, 0, 200, 100);
        long surface = w.nativeWindow;
        // Op 72 tears window 5 down and releases its surface, just as surfaceDestroyed does.
        call(72, 5L);
        assertEquals(1, events(46).size());
        assertEquals(List.of(surface), ShadowMyGoNative.releasedWindows);
        w.inputView.surfaceCreated(holder);
        w.inputView.surfaceChanged(holder, 0, 200, 100);
        // No time passes before teardown, so the frame the first surface waited for is requested
        // once, after the new surface exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, events(44).size());
    }

    @Test
    public void pointerHoverWheelChildTapAndCursor() {
        NativeTextInput w = window();
        var view = w.inputView;
        // ACTION_DOWN at 40,60 px with an event time of 1500 ms.
        MotionEvent down = MotionEvent.obtain(0, 1500, MotionEvent.ACTION_DOWN, 40, 60, 0);
        assertTrue(view.dispatchTouchEvent(down));
        // Event 47 reads window, pointer id, phase, tool, then x and y in dp, a skipped double, a
        // field of 1 and the time in seconds, so 1500 ms becomes 1.5.
        ProtoBuffer p = events(47).get(0);
        assertEquals(5, p.readSignedLong());
        assertEquals(0, p.readSignedLong());
        assertEquals("down", p.readString());
        assertEquals("touch", p.readString());
        assertEquals(40 / density(), p.readDouble(), 1e-6);
        assertEquals(60 / density(), p.readDouble(), 1e-6);
        p.readDouble();
        assertEquals(1, p.readSignedLong());
        assertEquals(1.5, p.readDouble(), 1e-9);

        MotionEvent hover = MotionEvent.obtain(0, 2000, MotionEvent.ACTION_HOVER_EXIT, 10, 10, 0);
        // A hover exit reaches the Go side as a cancel from the mouse.
        view.onHoverEvent(hover);
        p = events(47).get(1);
        p.readSignedLong();
        p.readSignedLong();
        assertEquals("cancel", p.readString());
        assertEquals("mouse", p.readString());

        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 20;
        coords.y = 30;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        MotionEvent wheel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {props}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        assertTrue(view.dispatchGenericMotionEvent(wheel));
        p = events(48).get(0);
        assertEquals(5, p.readSignedLong());
        assertEquals(20 / density(), p.readDouble(), 1e-6);
        assertEquals(30 / density(), p.readDouble(), 1e-6);
        assertEquals(0, p.readDouble(), 1e-9);
        // A vertical scroll of 1 comes out as 0 across and -48 down.
        assertEquals(-48, p.readDouble(), 1e-9);

        // A visible child placed at 0,0 100x100 dp takes a tap inside it (event 13).
        window(6, 5);
        call(9, 5L, PagesTest.place(6, new double[] {0, 0, 100, 100}));
        int before = events(47).size();
        // The touch lands inside child 6, so the parent view returns false and sends no pointer
        // event for window 5. Instead, event 13 names window 5 and the tap's position in dp.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        ProtoBuffer tap = events(13).get(0);
        assertEquals(5, tap.readSignedLong());
        assertEquals(10 / density(), tap.readDouble(), 1e-6);
        assertEquals(before, events(47).size());

        call(74, 5L, "pointer");
        // Op 74 picks the cursor by name: pointer maps to the hand icon, and an unrecognized name
        // falls back to the arrow.
        assertEquals(PointerIcon.getSystemIcon(w.context, PointerIcon.TYPE_HAND), view.getPointerIcon());
        call(74, 5L, "unknown");
        assertEquals(PointerIcon.getSystemIcon(w.context, PointerIcon.TYPE_ARROW), view.getPointerIcon());
    }

    @Test
    public void keys() {
        NativeTextInput w = window();
        var view = w.inputView;
        // Key events (49) are answered as handled, and every other event gets an edit reply with
        // text ab and the caret at 2.
        ShadowMyGoNative.answer = e -> kindOf(e) == 49 ? new byte[] {1} : editReply("ab", 2, -1, -1);
        KeyEvent enter = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON);
        assertTrue(view.dispatchKeyEvent(enter));
        // Event 49 reads window, a true flag for key down, the key name Enter, a skipped string, 1
        // with only Shift held, and a false flag.
        ProtoBuffer k = events(49).get(0);
        assertEquals(5, k.readSignedLong());
        assertTrue(k.readBoolean());
        assertEquals("Enter", k.readString());
        k.readString();
        assertEquals(1, k.readSignedLong());
        assertFalse(k.readBoolean());

        // A key with neither a name nor a character is not the Go side's.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        assertEquals(1, events(49).size());

        // A text key while composing: the selection (ending the composition), the key, then the text.
        call(73, 5L, true, "a", 0L, 1L, 1L, 1L, 0L, 1L, 0.0, 0.0, 0.0, 0.0, "", "", false, false, "", "", "");
        // Clearing the log lets the kinds of this one keystroke be compared in order.
        ShadowMyGoNative.events.clear();
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        assertEquals(List.of(51L, 49L, 50L), ShadowMyGoNative.events.stream().map(GoSurfaceTest::kindOf).toList());
        ProtoBuffer insert = events(50).get(0);
        insert.readSignedLong();
        assertFalse(insert.readBoolean());
        insert.readSignedLong();
        assertEquals("b", insert.readString());
        // The reply to the last event sets the editor state to ab with the caret at 2.
        assertEquals("ab", w.editState.text);
        assertEquals(2, w.editState.selectionStart);
    }

    @Test
    public void imeEditsReachTheGoSide() {
        NativeTextInput w = window();
        var view = w.inputView;
        // Before any edit is active, the view offers no input connection.
        assertNull(view.onCreateInputConnection(new EditorInfo()));
        edit(true, "hello", 5, "");
        assertTrue(w.editState.active);
        // Activating editing shows the soft keyboard.
        assertTrue(shadowOf(w.context.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        EditorInfo info = new EditorInfo();
        InputConnection ic = view.onCreateInputConnection(info);
        assertTrue(ic instanceof EditorInputConnection);
        // The done action from edit, plus the no-fullscreen flag that each editor in these tests
        // carries.
        assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN, info.imeOptions);
        assertEquals(5, info.initialSelStart);

        // The reply to the insert replaces the cached text and selection.
        ShadowMyGoNative.answer = e -> editReply("hello!", 6, -1, -1);
        ic.commitText("!", 1);
        ProtoBuffer insert = events(50).get(0);
        assertEquals(5, insert.readSignedLong());
        insert.readBoolean();
        insert.readSignedLong();
        assertEquals("!", insert.readString());
        assertEquals("hello!", w.editState.text);
        assertEquals(6, w.editState.selectionEnd);

        // Each IME call maps to one event kind: composing 54, setting the selection 51, deleting
        // around the cursor 53, finishing the composition 52, and a context menu command 55.
        ic.setComposingText("wo", 1);
        assertEquals(1, events(54).size());
        ic.setSelection(1, 3);
        assertEquals(1, events(51).size());
        ic.deleteSurroundingText(2, 1);
        assertEquals(1, events(53).size());
        ic.finishComposingText();
        assertEquals(1, events(52).size());
        assertTrue(ic.performContextMenuAction(android.R.id.copy));
        ProtoBuffer cmd = events(55).get(0);
        cmd.readSignedLong();
        assertEquals("copy", cmd.readString());

        // Reads inside the cached text ask nothing; reads outside it go through event 57.
        assertEquals("lo!", ic.getTextBeforeCursor(3, 0).toString());
        assertEquals(0, events(57).size());
        ShadowMyGoNative.answer = e -> {
            ProtoBuffer b = new ProtoBuffer();
            b.writeString("far");
            b.writeSignedLong(0);
            b.writeSignedLong(0);
            return b.toByteArray();
        };
        // The range 10 to 13 lies past the six cached characters, so event 57 asks for it with
        // window, start and end, and the reply's string is returned.
        assertEquals("far", w.textRange(10, 13));
        ProtoBuffer ask = events(57).get(0);
        assertEquals(5, ask.readSignedLong());
        assertEquals(10, ask.readSignedLong());
        assertEquals(13, ask.readSignedLong());
        ShadowMyGoNative.answer = null;
        // Without an answer, the range reads as empty.
        assertEquals("", w.textRange(20, 30));
    }

    @Test
    public void editorOptionsAndKeyboard() {
        NativeTextInput w = window();
        InputMethodManager imm = w.context.getSystemService(InputMethodManager.class);
        // Input type number with the first flag set gives a numeric password, and an empty action
        // gives no action plus no enter action.
        call(73, 5L, true, "", 0L, 0L, 0L, 0L, -1L, -1L, 0.0, 0.0, 0.0, 0.0, "number", "", true, false, "", "", "");
        EditorInfo info = new EditorInfo();
        w.inputView.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_ENTER_ACTION,
                info.imeOptions);
        // Action go, the second flag, capitalization words and suggestions off turn into
        // multi-line, cap-words and no-suggestions flags on a text class.
        call(73, 5L, true, "", 0L, 0L, 0L, 0L, -1L, -1L, 0.0, 0.0, 0.0, 0.0, "", "go", false, true, "words", "off", "");
        w.inputView.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN, info.imeOptions);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Turning editing off hides the keyboard.
        edit(false, "", 0, "");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void commitCursorIsClampedToTheText() {
        NativeTextInput w = window();
        edit(true, "abc", 3, "");
        InputConnection ic = w.inputView.onCreateInputConnection(new EditorInfo());
        // No reply updates the cached abc, so a cursor of 100 is clamped to 3, its length, and
        // -100 is clamped to 0. Each result goes out as selection event 51.
        ic.commitText("x", 100);
        ProtoBuffer sel = events(51).get(0);
        sel.readSignedLong();
        assertEquals(3, sel.readSignedLong());
        ic.commitText("x", -100);
        sel = events(51).get(1);
        sel.readSignedLong();
        assertEquals(0, sel.readSignedLong());
    }

    @Test
    public void autofillChildAndValue() throws Exception {
        NativeTextInput w = window();
        var view = w.inputView;
        edit(true, "me", 2, "username");
        AssistStructure.ViewNode node = new AssistStructure.ViewNode();
        // ViewNodeBuilder is not public API, so it is built by reflection to give
        // onProvideAutofillVirtualStructure a real structure to fill.
        ViewStructure structure = (ViewStructure) ReflectionHelpers.callConstructor(
                Class.forName("android.app.assist.AssistStructure$ViewNodeBuilder"),
                ClassParameter.from(AssistStructure.class, new AssistStructure()),
                ClassParameter.from(AssistStructure.ViewNode.class, node),
                ClassParameter.from(boolean.class, false));
        structure.setAutofillId(view.getAutofillId());
        view.onProvideAutofillVirtualStructure(structure, 0);
        // The window adds one virtual child: an EditText with the autofill hint from edit and the
        // current text as its value.
        AssistStructure.ViewNode child = node.getChildAt(0);
        assertEquals("android.widget.EditText", child.getClassName());
        assertArrayEquals(new String[] {"username"}, child.getAutofillHints());
        assertEquals("me", child.getAutofillValue().getTextValue().toString());

        SparseArray<AutofillValue> values = new SparseArray<>();
        values.put(w.autofillVirtualId, AutofillValue.forText("alice"));
        view.autofill(values);
        // Autofill sends event 50 with its flag set and 2, the length of me, before the new text.
        ProtoBuffer insert = events(50).get(0);
        insert.readSignedLong();
        assertTrue(insert.readBoolean());
        assertEquals(2, insert.readSignedLong());
        assertEquals("alice", insert.readString());
    }

    @Test
    public void selectionMenuAndMagnifier() {
        NativeTextInput w = window();
        // Op 77 opens a selection menu at 10,20 dp. bogus is not kept, so two items remain.
        call(77, 5L, 10.0, 20.0, List.of("cut", "copy", "bogus"));
        ActionMode mode = w.actionMode;
        assertNotNull(mode);
        Menu menu = mode.getMenu();
        assertEquals(2, menu.size());
        // The platform wraps the callback, so the test reaches the window's own callback through
        // mCallback and mWrapped.
        ActionModeCallback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(mode, "mCallback"), "mWrapped");
        android.graphics.Rect rect = new android.graphics.Rect();
        // The content rect starts at the menu's x in pixels: 10 dp times density.
        callback.onGetContentRect(mode, w.inputView, rect);
        assertEquals((int) (10 * density()), rect.left);
        // Item id 1 is copy, the second name given. Choosing it sends event 55 and ends the mode.
        assertTrue(menu.performIdentifierAction(1, 0));
        ProtoBuffer cmd = events(55).get(0);
        cmd.readSignedLong();
        assertEquals("copy", cmd.readString());
        assertNull(w.actionMode);

        call(77, 5L, 1.0, 1.0, List.of("paste"));
        assertNotNull(w.actionMode);
        // Op 78 closes the open menu.
        call(78, 5L);
        assertNull(w.actionMode);

        call(80, 5L, 3.0, 4.0);
        var loupe = w.getMagnifier();
        assertNotNull(loupe);
        // Moving the magnifier with a second op 80 keeps the same instance.
        call(80, 5L, 5.0, 4.0);
        assertSame(loupe, w.getMagnifier());
    }
}
