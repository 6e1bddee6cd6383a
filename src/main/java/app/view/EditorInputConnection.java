/*
 * Connects the Android input method framework to a text field whose contents live elsewhere. Each
 * edit call becomes an encoded event built by AudioGlobals or EventDispatcher.newEvent and handed
 * to NativeTextInput.sendEditEvent, and each query reads the session's EditorState. Selection
 * offsets there are longs cast to int and may be stored in either order, so methods take their min
 * and max before use. Queries clamp their ranges to 0 and baseLength before calling textRange.
 * Every boolean method returns true, except performContextMenuAction for ids it does not map.
 */
package app.view;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import app.bridge.EventDispatcher;
import app.core.AudioGlobals;
import kotlin.ranges.RangesKt;

/**
 * Keeps no text of its own: reads come from the session's editState, and every edit goes out as an
 * encoded event through sendEditEvent. Passing false marks it as not a full editor.
 */
public final class EditorInputConnection extends BaseInputConnection {
    /**
     * Supplies the handle that every event is tagged with and the editState that every read uses.
     */
    public final NativeTextInput session;

    public EditorInputConnection(NativeTextInput input, InputSurfaceView view) {
        super(view, false);
        this.session = input;
    }

    @Override
    public final boolean commitCompletion(CompletionInfo completion) {
        CharSequence text = completion.getText();
        // A completion without text sends nothing but is still reported as handled.
        if (text != null) {
            NativeTextInput input = this.session;
            byte[] event = AudioGlobals.encodeInsert(input.handle, false, 0L, text.toString());
            NativeTextInput.sendEditEvent(input, event);
        }
        return true;
    }

    @Override
    public final boolean commitCorrection(CorrectionInfo correction) {
        // Corrections are accepted and ignored; no event is sent.
        return true;
    }

    @Override
    public final boolean commitText(CharSequence text, int newCursorPosition) {
        NativeTextInput input = this.session;
        // The text always goes out as an insert first; a selection event follows only when the
        // cursor must move elsewhere.
        byte[] event = AudioGlobals.encodeInsert(input.handle, false, 0L, text.toString());
        NativeTextInput.sendEditEvent(input, event);
        int length = text.length();
        // 1 means just after the new text, so no separate selection event is sent.
        if (newCursorPosition == 1) {
            return true;
        }
        EditorState state = input.editState;
        int selectionEnd = (int) state.selectionEnd;
        // Positive values count from selectionEnd, others from selectionEnd minus the text length,
        // and the result is clamped to 0..baseLength; e.g. selectionEnd 10 and text "abc" give 12
        // for newCursorPosition 3 and 7 for 0.
        long cursor = RangesKt.coerceIn(newCursorPosition > 0 ? selectionEnd + newCursorPosition - 1 : selectionEnd - length + newCursorPosition, 0, (int) state.baseLength);
        byte[] selectionEvent = AudioGlobals.encodeSelection(input.handle, cursor, cursor);
        NativeTextInput.sendEditEvent(input, selectionEvent);
        return true;
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        NativeTextInput input = this.session;
        // Both counts are UTF-16 chars and are passed through unclamped, in one event carrying the
        // session handle.
        ProtoBuffer message = EventDispatcher.newEvent(0x35L, input.handle);
        message.writeSignedLong(beforeLength);
        message.writeSignedLong(afterLength);
        NativeTextInput.sendEditEvent(input, message.toByteArray());
        return true;
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        NativeTextInput input = this.session;
        EditorState state = input.editState;
        int start = (int) Math.min(state.selectionStart, state.selectionEnd);
        int end = (int) Math.max(state.selectionStart, state.selectionEnd);
        // Each code point takes at most two chars, so fetch twice the requested length.
        String before = input.textRange(Math.max(0, start - beforeLength * 2), start).toString();
        // The forward window starts at the far end of the selection and is clamped to baseLength.
        String after = input.textRange(end, Math.min(((int) input.editState.baseLength), afterLength * 2 + end)).toString();
        // Converts code points back to chars by walking back from the end, never past the code
        // points present; e.g. before = "a😀" (3 chars, 2 code points) with beforeLength 1 gives
        // offset 1, so 2 chars are counted.
        int beforeChars = before.length() - before.offsetByCodePoints(before.length(), -Math.min(beforeLength, before.codePointCount(0, before.length())));
        // Walks forward at most as many code points as after holds, so the result never passes its
        // end.
        int afterChars = after.offsetByCodePoints(0, Math.min(afterLength, after.codePointCount(0, after.length())));
        // Sends the same kind of event as deleteSurroundingText, now with the char counts.
        ProtoBuffer message = EventDispatcher.newEvent(0x35L, input.handle);
        message.writeSignedLong(beforeChars);
        message.writeSignedLong(afterChars);
        NativeTextInput.sendEditEvent(input, message.toByteArray());
        return true;
    }

    @Override
    public final boolean finishComposingText() {
        NativeTextInput input = this.session;
        ProtoBuffer message = new ProtoBuffer();
        // Carries only a leading varint and the session handle.
        message.writeVarint(0x34L);
        message.writeSignedLong(input.handle);
        NativeTextInput.sendEditEvent(input, message.toByteArray());
        return true;
    }

    @Override
    public final int getCursorCapsMode(int reqModes) {
        NativeTextInput input = this.session;
        EditorState state = input.editState;
        int start = (int) Math.min(state.selectionStart, state.selectionEnd);
        // Reads at most the 64 chars before the selection start; the offset passed is where start
        // falls in that window, e.g. start 100 reads 36..100 and passes 64, while start 10 reads
        // 0..10 and passes 10.
        return TextUtils.getCapsMode(input.textRange(Math.max(0, start - 0x40), start).toString(), Math.min(start, 0x40), reqModes);
    }

    @Override
    public final ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        EditorState state = this.session.editState;
        ExtractedText extracted = new ExtractedText();
        // The whole editState text is handed over whatever the request; selection offsets become
        // relative to baseOffset, e.g. baseOffset 100 with selection 105..108 gives 5..8.
        extracted.text = state.text;
        long offset = state.baseOffset;
        extracted.startOffset = (int) offset;
        extracted.selectionStart = ((int) state.selectionStart) - ((int) offset);
        extracted.selectionEnd = ((int) state.selectionEnd) - ((int) offset);
        return extracted;
    }

    @Override
    public final CharSequence getSelectedText(int flags) {
        NativeTextInput input = this.session;
        EditorState state = input.editState;
        int start = (int) Math.min(state.selectionStart, state.selectionEnd);
        int end = (int) Math.max(state.selectionStart, state.selectionEnd);
        // An empty selection returns null, not an empty string.
        if (start == end) {
            return null;
        }
        return input.textRange(start, end);
    }

    @Override
    public final CharSequence getTextAfterCursor(int length, int flags) {
        NativeTextInput input = this.session;
        EditorState state = input.editState;
        int end = (int) Math.max(state.selectionStart, state.selectionEnd);
        // Starts at the far end of the selection, so selected text is never included.
        return input.textRange(end, Math.min(((int) input.editState.baseLength), length + end));
    }

    @Override
    public final CharSequence getTextBeforeCursor(int length, int flags) {
        NativeTextInput input = this.session;
        EditorState state = input.editState;
        int start = (int) Math.min(state.selectionStart, state.selectionEnd);
        // Reads back from the near end of the selection, clamped at 0.
        return input.textRange(Math.max(0, start - length), start);
    }

    @Override
    public final boolean performContextMenuAction(int id) {
        NativeTextInput input = this.session;
        switch (id) {
            // The four standard menu ids map to named commands; any other id reports unhandled.
            case android.R.id.selectAll: {
                byte[] event = AudioGlobals.encodeCommand(input.handle, "selectAll");
                NativeTextInput.sendEditEvent(input, event);
                return true;
            }
            case android.R.id.cut: {
                byte[] event = AudioGlobals.encodeCommand(input.handle, "cut");
                NativeTextInput.sendEditEvent(input, event);
                return true;
            }
            case android.R.id.copy: {
                byte[] event = AudioGlobals.encodeCommand(input.handle, "copy");
                NativeTextInput.sendEditEvent(input, event);
                return true;
            }
            case android.R.id.paste: {
                byte[] event = AudioGlobals.encodeCommand(input.handle, "paste");
                NativeTextInput.sendEditEvent(input, event);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final boolean performEditorAction(int editorAction) {
        NativeTextInput input = this.session;
        // Every editor action, whatever its id, sends the newline command.
        byte[] event = AudioGlobals.encodeCommand(input.handle, "newline");
        NativeTextInput.sendEditEvent(input, event);
        return true;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent event) {
        NativeTextInput input = this.session;
        long handle = input.handle;
        // Only key-down events act; key-up and other actions are consumed with true and no event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "up");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "down");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "left");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "right");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_TAB: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "tab");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "newline");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_DEL: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "deleteBackward");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                case KeyEvent.KEYCODE_FORWARD_DEL: {
                    byte[] command = AudioGlobals.encodeCommand(handle, "deleteForward");
                    NativeTextInput.sendEditEvent(input, command);
                    return true;
                }
                default: {
                    // Other keys insert their character, built with Character.toChars so code
                    // points above the BMP become a surrogate pair; values of 0 or below send
                    // nothing yet still return true.
                    if (event.getUnicodeChar() > 0) {
                        byte[] insert = AudioGlobals.encodeInsert(input.handle, false, 0L, new String(Character.toChars(event.getUnicodeChar())));
                        NativeTextInput.sendEditEvent(input, insert);
                    }
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public final boolean setComposingRegion(int start, int end) {
        // Ends may come in either order and are clamped to 0..baseLength; e.g. (12, 4) with
        // baseLength 8 becomes 4..8.
        int regionStart = Math.min(start, end);
        if (regionStart < 0) {
            regionStart = 0;
        }
        int regionEnd = Math.max(start, end);
        NativeTextInput input = this.session;
        EditorState state = input.editState;
        int textLength = (int) state.baseLength;
        if (regionEnd > textLength) {
            regionEnd = textLength;
        }
        // A region empty after clamping ends composing instead.
        if (regionStart >= regionEnd) {
            this.finishComposingText();
            return true;
        }
        int selectionStart = (int) Math.min(state.selectionStart, state.selectionEnd);
        int selectionEnd = (int) Math.max(state.selectionStart, state.selectionEnd);
        // The region is only applied while it contains the whole selection.
        if (selectionStart >= regionStart && selectionEnd <= regionEnd) {
            String text = input.textRange(regionStart, regionEnd).toString();
            // Region text is read from the current state, and the selection goes out relative to
            // the region start, e.g. region 4..8 with selection 6..6 gives 2..2.
            byte[] event = AudioGlobals.encodeComposing(input.handle, true, regionStart, regionEnd, text, selectionStart - regionStart, selectionEnd - regionStart);
            NativeTextInput.sendEditEvent(input, event);
        }
        // True is returned even when the region was not applied.
        return true;
    }

    @Override
    public final boolean setComposingText(CharSequence text, int newCursorPosition) {
        long length = text.length();
        // Only two positions exist: the start of the composing text for newCursorPosition <= 0,
        // its end for anything larger.
        long cursor = newCursorPosition <= 0 ? 0L : length;
        NativeTextInput input = this.session;
        byte[] event = AudioGlobals.encodeComposing(input.handle, false, 0L, 0L, text.toString(), cursor, cursor);
        NativeTextInput.sendEditEvent(input, event);
        return true;
    }

    @Override
    public final boolean setSelection(int start, int end) {
        NativeTextInput input = this.session;
        // Offsets go out unchecked and in the order given.
        byte[] event = AudioGlobals.encodeSelection(input.handle, start, end);
        NativeTextInput.sendEditEvent(input, event);
        return true;
    }
}
