/*
 * A SurfaceView that hands its surface to native code and forwards touch, hover, scroll, key and
 * autofill input to it through the shared NativeTextInput session. The surface callbacks update
 * session state in turn. surfaceCreated obtains the native window and clears attached,
 * surfaceChanged reports size changes and requests a frame, surfaceRedrawNeededAsync queues redraw
 * completions, and surfaceDestroyed stops listening and releases. Pointer and scroll input is
 * converted to density-independent units and dispatched on the current looper. Key input goes
 * through MyGoNative.event synchronously, so the reply's boolean decides whether the key was
 * consumed.
 */
package app.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.bridge.EventDispatcher;
import app.core.AudioGlobals;
import dev.mygo.MyGoNative;

import java.util.Objects;

public final class InputSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {
    public final NativeTextInput session;

    /**
     * Registers itself as the holder callback. It is made focusable in touch mode so it can
     * receive key events and offer an input connection.
     */
    public InputSurfaceView(final Context context, final NativeTextInput session) {
        super(context);

        this.session = session;

        getHolder().addCallback(this);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Sends pointer i of e to native code. A stylus maps to "pen", a mouse to "mouse", and any
     * other tool type to "touch". Coordinates are divided by density, and the event time goes from
     * milliseconds to seconds, e.g. 1500 ms becomes 1.5. The button state is floored at 1, so a
     * finger touch with no buttons reports 1.
     */
    public static void sendPointerEvent(final MotionEvent e, final NativeTextInput session, final double density, final int i, final String type) {
        final var typeCode = e.getToolType(i);
        final var pointerType =
            typeCode == MotionEvent.TOOL_TYPE_STYLUS ? "pen"
                : typeCode == MotionEvent.TOOL_TYPE_MOUSE ? "mouse"
                : "touch";

        final var bytes = AudioGlobals.encodePointer(
            session.handle,
            e.getPointerId(i),
            type,
            pointerType,
            e.getX(i) / density,
            e.getY(i) / density,
            e.getPressure(i),
            Math.max(1L, e.getButtonState()),
            e.getEventTime() / 1e3
        );

        EventDispatcher.dispatch(Looper.myLooper(), bytes);
    }

    /**
     * The key name comes from the keyCodes table, or else from the key's Unicode character, e.g.
     * an unmapped 'a' yields "a". A key with neither returns false so the caller falls back to the
     * superclass.
     */
    public boolean handleKey(final int keyCode, final KeyEvent event, final boolean down) {
        final var key = NativeTextInput.keyCodes.get(keyCode);
        final var virtKey = key != null ? key
            : event.getUnicodeChar() > 0 ? String.valueOf(Character.toChars(event.getUnicodeChar())) : null;
        if (virtKey == null) {
            return false;
        }

        // modifier bits: shift, ctrl, alt, meta
        long mods = 0;
        // Each modifier adds its own bit, so Shift+Ctrl gives 3 and Shift+Alt+Meta gives 13.
        if (event.isShiftPressed()) {
            mods |= 1L;
        }
        if (event.isCtrlPressed()) {
            mods |= 2L;
        }
        if (event.isAltPressed()) {
            mods |= 4L;
        }
        if (event.isMetaPressed()) {
            mods |= 8L;
        }

        // Empty for keys without a Unicode character, such as arrows.
        final var chars = event.getUnicodeChar() > 0 ? String.valueOf(Character.toChars(event.getUnicodeChar())) : "";

        final var session = this.session;
        // Holds only for a key-down of a printable character while editing, with neither Ctrl nor
        // Meta held. The key must also be missing from keyCodes, or be the space key, which is
        // included even though it is mapped. In that case the character is inserted through an
        // edit event after the key event.
        final boolean nativeEditor = down
            && session.editState.active
            && chars.length() > 0
            && (NativeTextInput.keyCodes.get(keyCode) == null || keyCode == KeyEvent.KEYCODE_SPACE)
            && !event.isCtrlPressed()
            && !event.isMetaPressed();
        // Sends the cached selection to the native side before the key event.
        if (nativeEditor && session.editState.compStart >= 0) {
            NativeTextInput.sendEditEvent(session, AudioGlobals.encodeSelection(session.handle, session.editState.selectionStart, session.editState.selectionEnd));
        }

        final var handle = session.handle;
        // Event tag 49 is followed by handle, down, key name, characters, modifier bits and a
        // repeat flag. This write order is the message layout the native side reads.
        final var request = new ProtoBuffer();
        request.writeVarint(49L);
        request.writeSignedLong(handle);
        request.writeBoolean(down);
        request.writeString(virtKey);
        request.writeString(chars);
        request.writeSignedLong(mods);
        request.writeBoolean(event.getRepeatCount() > 0);
        // The second argument is true only when called on the main thread.
        final byte[] bytes = MyGoNative.event(request.toByteArray(), Looper.myLooper() == Looper.getMainLooper());

        // With no reply the key is reported as unhandled and no insert is sent, even though the
        // selection event above may already have gone out.
        final var reply = bytes != null ? new ProtoBuffer(bytes) : null;
        if (reply == null) {
            return false;
        }
        final boolean eventResult = reply.readBoolean();

        // A native-editor key is reported as consumed whatever the reply said, because the
        // inserted text replaces the default handling.
        if (nativeEditor) {
            NativeTextInput.sendEditEvent(session, AudioGlobals.encodeInsert(session.handle, false, 0, chars));

            return true;
        } else {
            return eventResult;
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder h, final int f, final int inW, final int inH) {
        // On API 30+ the surface asks for the highest rate among the display's modes, e.g. 120 for
        // modes at 60, 90 and 120. API 31+ uses CompatHelpers; API 30 uses WindowInsetsHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Display display = getDisplay();
            if (display != null) {
                final Display.Mode[] modes = display.getSupportedModes();
                if (modes != null && modes.length > 0) {
                    // request the highest refresh rate the display supports
                    float maxRefreshRate = modes[0].getRefreshRate();
                    for (var i = 1; i < modes.length; i++) {
                        maxRefreshRate = Math.max(maxRefreshRate, modes[i].getRefreshRate());
                    }
                    final Surface surface = h.getSurface();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            CompatHelpers.setFrameRateCompat(surface, maxRefreshRate);
                        } else {
                            WindowInsetsHelper.setFrameRate(surface, maxRefreshRate);
                        }
                    } catch (final Throwable e) {
                        // A failed frame-rate request is ignored.
                    }
                }
            }
        }
        final var session = this.session;
        final long nativeWindow = session.nativeWindow;
        // The size is reported only when a native window exists and differs from the last reported
        // size. attached is cleared so redraw completions wait again. Sizes go out in dp, e.g.
        // 1080 px at density 2.75 becomes about 392.7.
        if (nativeWindow != 0 && (inW != session.viewWidth || inH != session.viewHeight)) {
            session.viewWidth = inW;
            session.viewHeight = inH;
            session.attached = false;

            final var bytes = AudioGlobals.encodeSurface(session.handle, nativeWindow, inW / NativeTextInput.density(), inH / NativeTextInput.density(), NativeTextInput.density(), session.refreshRate);

            EventDispatcher.dispatch(Looper.myLooper(), bytes);
        }

        // These run on every change, even when the size is unchanged.
        session.onResized();
        session.requestFrame();
    }

    @Override
    public void autofill(final SparseArray<AutofillValue> values) {
        final var session = this.session;
        // The virtual child's autofill id is session.autofillVirtualId, matching setAutofillId below. A
        // value is applied only while editing and only if it is text.
        final AutofillValue value = values.get(session.autofillVirtualId);
        if (value != null && session.editState.active && value.isText()) {
            NativeTextInput.sendEditEvent(session, AudioGlobals.encodeInsert(session.handle, true, session.editState.baseLength, value.getTextValue().toString()));
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Tells the framework whether to treat this view as a text editor, following the session's
        // edit state.
        return session.editState.active;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder h) {
        // Stores the native window handle and clears attached, so redraw completions wait for a
        // frame until the session marks it attached again.
        session.nativeWindow = MyGoNative.nativeWindow(h.getSurface());
        session.attached = false;
        NativeTextInput.updateRefreshRate(session, true);
        session.setListening(true);
    }

    @Override
    public void onProvideAutofillVirtualStructure(final ViewStructure s, final int flags) {
        s.setClassName(InputSurfaceView.class.getName());

        final var session = this.session;
        final var state = session.editState;
        final var hint = NativeTextInput.autofillHintOf(state);
        // Beyond the class name, nothing is provided unless editing is active and the state yields
        // an autofill hint.
        if (!session.editState.active || hint == null) {
            return;
        }

        // Adds one virtual child whose id pairs this view's autofill id with
        // session.autofillVirtualId, the key autofill() looks up.
        final var child = s.newChild(s.addChildCount(1));
        final AutofillId id = s.getAutofillId();
        Objects.requireNonNull(id);
        child.setAutofillId(id, session.autofillVirtualId);

        child.setClassName("android.widget.EditText");
        child.setAutofillType(View.AUTOFILL_TYPE_TEXT);
        child.setAutofillHints(new String[] {hint});
        child.setInputType(NativeTextInput.inputTypeOf(session, state));
        child.setDataIsSensitive(state.secure);

        child.setVisibility(View.VISIBLE);
        child.setFocused(true);
        child.setFocusable(true);
        child.setEnabled(true);

        // State bounds are in dp and are scaled to pixels, e.g. left 10 at density 3 becomes 30.
        // The scroll offset is zero.
        child.setDimens(
            (int) (state.left * NativeTextInput.density()),
            (int) (state.top * NativeTextInput.density()),
            0, 0,
            (int) (state.width * NativeTextInput.density()),
            (int) (state.height * NativeTextInput.density())
        );

        final var value = session.textOf(state);
        child.setAutofillValue(AutofillValue.forText(value));
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent e) {
        // Only ACTION_DOWN is hit-tested; every other action goes straight to the superclass.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final var x = (int) e.getX();
            final var y = (int) e.getY();

            // topmost child first; a touch inside one of its excluded rects falls through to the next child
            final var children = session.children;
            // The scan walks children from last to first. A visible child whose bounds hold the
            // point claims it, unless the point lies in one of its items rects, in which case the
            // next child is tried.
            final var it = children.listIterator(children.size());
            outer:
            while (it.hasPrevious()) {
                final var web = it.previous();
                if (web.container.getVisibility() == View.VISIBLE && web.bounds.contains(x, y)) {
                    for (final Rect rect : web.items) {
                        if (rect.contains(x, y)) {
                            continue outer;
                        }
                    }
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Event 13 carries the touch position in dp.
                        final var request = EventDispatcher.newEvent(13L, session.handle);
                        request.writeDouble(e.getX() / NativeTextInput.density());
                        request.writeDouble(e.getY() / NativeTextInput.density());
                        final var bytes = request.toByteArray();

                        EventDispatcher.dispatch(Looper.myLooper(), bytes);
                    }

                    // Returning false for the down lets the touch pass to the claiming child
                    // instead of this view.
                    return false;
                }
            }
        }

        return super.dispatchTouchEvent(e);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return new AccessNodeProvider(session);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        final var density = NativeTextInput.density();
        final var session = this.session;
        // Move and cancel carry every active pointer, so one event goes out per pointer. Down and
        // up send only the pointer at the action index. true is returned for all actions, so the
        // rest of the gesture keeps arriving.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE -> {
                final var n = e.getPointerCount();
                for (var i = 0; i < n; i++) {
                    sendPointerEvent(e, session, density, i, "move");
                }
            }
            case MotionEvent.ACTION_CANCEL -> {
                final var n = e.getPointerCount();
                for (var i = 0; i < n; i++) {
                    sendPointerEvent(e, session, density, i, "cancel");
                }
            }
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                sendPointerEvent(e, session, density, e.getActionIndex(), "down");
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                sendPointerEvent(e, session, density, e.getActionIndex(), "up");
            }
        }

        return true;
    }

    /**
     * Left empty; redraw completion is handled by the async variant below.
     */
    @Override
    public void surfaceRedrawNeeded(final SurfaceHolder h) {}

    @Override
    public void surfaceRedrawNeededAsync(final SurfaceHolder h, final Runnable drawingFinished) {
        final var session = this.session;
        final var pending = session.pendingActions;
        // Completion runs at once when a frame is already attached or there is no native window.
        if (session.attached || session.nativeWindow == 0) {
            drawingFinished.run();
        } else {
            // The 4000 ms pendingTask is posted only when the queue is empty, so one timer covers
            // a whole batch of waiting completions.
            if (pending.isEmpty()) {
                session.handler.postDelayed(session.pendingTask, 4000);
            }
            pending.add(drawingFinished);

            session.requestFrame();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder h) {
        final var session = this.session;
        // Listening stops before release, and queued completions are flushed last.
        session.setListening(false);
        session.release();
        session.flushPending();
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent e) {
        // Wheel scrolls from pointer sources become event 48, with the position in dp. Each axis
        // is negated and scaled by 48, e.g. VSCROLL +1 gives dy -48. The trailing false and "" are
        // fixed values.
        if (e.isFromSource(InputDevice.SOURCE_CLASS_POINTER) && e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            final double density = NativeTextInput.density();
            final long handle = session.handle;
            final double x = e.getX() / density;
            final double y = e.getY() / density;
            final double dx = -e.getAxisValue(MotionEvent.AXIS_HSCROLL) * 48;
            final double dy = -e.getAxisValue(MotionEvent.AXIS_VSCROLL) * 48;

            final var request = EventDispatcher.newEvent(48L, handle);
            request.writeDouble(x);
            request.writeDouble(y);
            request.writeDouble(dx);
            request.writeDouble(dy);
            request.writeBoolean(false);
            request.writeString("");
            final byte[] bytes = request.toByteArray();
            EventDispatcher.dispatch(Looper.myLooper(), bytes);

            return true;
        }

        return super.onGenericMotionEvent(e);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Falls back to the superclass only when handleKey did not consume the key.
        return handleKey(keyCode, event, false) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onHoverEvent(final MotionEvent e) {
        // Hover is reported as mouse pointer 0 with zero pressure and buttons. Hover exit becomes
        // "cancel", and enter or move becomes "move".
        final var density = NativeTextInput.density();
        final var bytes = AudioGlobals.encodePointer(
            session.handle,
            0,
            e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? "cancel" : "move",
            "mouse",
            e.getX() / density,
            e.getY() / density,
            0,
            0,
            e.getEventTime() / 1e3
        );

        EventDispatcher.dispatch(Looper.myLooper(), bytes);
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return handleKey(keyCode, event, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo info) {
        final var state = session.editState;
        // Returning null keeps the IME from attaching while not editing.
        if (!state.active) {
            return null;
        }

        info.inputType = NativeTextInput.inputTypeOf(session, state);
        final var secure = state.secure;
        final var imeAction = state.imeAction;
        // An unknown or empty action maps to DONE, or to NONE for secure fields.
        info.imeOptions = switch (imeAction) {
            case "search" -> EditorInfo.IME_ACTION_SEARCH;
            case "send" -> EditorInfo.IME_ACTION_SEND;
            case "next" -> EditorInfo.IME_ACTION_NEXT;
            case "done" -> EditorInfo.IME_ACTION_DONE;
            case "go" -> EditorInfo.IME_ACTION_GO;
            default -> secure ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE;
        };
        info.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // A secure field with no action also suppresses the Enter action.
        if (secure && imeAction.isEmpty()) {
            info.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        // Selection offsets are narrowed from long to int.
        info.initialSelStart = (int) state.selectionStart;
        info.initialSelEnd = (int) state.selectionEnd;
        info.packageName = getContext().getPackageName();
        return new EditorInputConnection(session, this);
    }
}
