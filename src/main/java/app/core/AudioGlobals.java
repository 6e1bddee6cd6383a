package app.core;

import android.media.AudioTrack;

import java.util.List;

import app.bridge.EventDispatcher;
import app.view.ProtoBuffer;

/**
 * Process-wide statics: the library path override, the audio track, and the encoders of the events
 * whose kind no other file gives.
 */
public final class AudioGlobals {
    /** A promise answered with a list of strings (paths or URIs) and an error text. */
    public static final long KIND_PROMISE_REPLY = 19L;
    /** A failed request: id and message. */
    public static final long KIND_ERROR = 20L;
    /** A dialog's answer (Host op 43): dialog id and the chosen button index or the cancel value. */
    public static final long KIND_DIALOG_REPLY = 17L;
    /** The result of a script run in a web page: value and error text. */
    public static final long KIND_SCRIPT_RESULT = 25L;
    /**
     * A page request to an app URL (https://*.localhost): window id, method, URL, headers as
     * name/value pairs and body. Host ops 39 to 42 answer it under the same id.
     */
    public static final long KIND_REQUEST = 27L;
    /** Text inserted by the input method or a key. */
    public static final long KIND_INSERT = 50L;
    /** A selection change. */
    public static final long KIND_SELECTION = 51L;
    /** A composing region update. */
    public static final long KIND_COMPOSING = 54L;
    /** An edit command such as "copy" or "newline". */
    public static final long KIND_COMMAND = 55L;
    /** A window's surface: the native window, its size in dp, the density and the refresh rate. */
    public static final long KIND_SURFACE = 45L;
    /** A pointer (touch, pen, mouse or hover) going down, up, moving or cancelled. */
    public static final long KIND_POINTER = 47L;
    /** A tap on a page's toolbar menu: page id, then the item index. */
    public static final long KIND_MENU_CLICK = 23L;

    /** Set before MyGoNative is first used; null loads the library by name. */
    public static String libraryPath;
    /** The audio output started by Host op 68, or null. */
    public static AudioTrack track;

    private AudioGlobals() {}

    public static byte[] encodeReply(long id, List<?> items, String error) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_PROMISE_REPLY, id);
        buffer.writeVarint(items.size());
        for (Object item : items) buffer.writeString(String.valueOf(item));
        buffer.writeString(error);
        return buffer.toByteArray();
    }

    public static byte[] encodeError(long id, String message) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_ERROR, id);
        buffer.writeString(message);
        return buffer.toByteArray();
    }

    public static byte[] encodeDialogReply(long id, long value) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_DIALOG_REPLY, id);
        buffer.writeSignedLong(value);
        return buffer.toByteArray();
    }

    public static byte[] encodeScriptResult(long id, String value, String error) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_SCRIPT_RESULT, id);
        buffer.writeString(value);
        buffer.writeString(error);
        return buffer.toByteArray();
    }

    public static byte[] encodeRequest(long id, long window, String method, String url, List<String> headers,
                                       byte[] body) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_REQUEST, id);
        buffer.writeSignedLong(window);
        buffer.writeString(method);
        buffer.writeString(url);
        buffer.writeStringList(headers);
        buffer.writeBytes(body);
        return buffer.toByteArray();
    }

    public static byte[] encodeInsert(long handle, boolean replace, long limit, String text) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_INSERT, handle);
        buffer.writeBoolean(replace);
        buffer.writeSignedLong(limit);
        buffer.writeString(text);
        return buffer.toByteArray();
    }

    public static byte[] encodeSelection(long handle, long start, long end) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_SELECTION, handle);
        buffer.writeSignedLong(start);
        buffer.writeSignedLong(end);
        return buffer.toByteArray();
    }

    public static byte[] encodeComposing(long handle, boolean active, long start, long end, String text,
                                         long selectionStart, long selectionEnd) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_COMPOSING, handle);
        buffer.writeBoolean(active);
        buffer.writeSignedLong(start);
        buffer.writeSignedLong(end);
        buffer.writeString(text);
        buffer.writeSignedLong(selectionStart);
        buffer.writeSignedLong(selectionEnd);
        return buffer.toByteArray();
    }

    public static byte[] encodeCommand(long handle, String name) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_COMMAND, handle);
        buffer.writeString(name);
        return buffer.toByteArray();
    }

    public static byte[] encodeSurface(long handle, long window, double width, double height, double density,
                                       double refreshRate) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_SURFACE, handle);
        buffer.writeSignedLong(window);
        buffer.writeDouble(width);
        buffer.writeDouble(height);
        buffer.writeDouble(density);
        buffer.writeDouble(refreshRate);
        return buffer.toByteArray();
    }

    public static byte[] encodePointer(long handle, int pointerId, String type, String tool, double x, double y,
                                       double pressure, long buttons, double time) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_POINTER, handle);
        buffer.writeSignedLong(pointerId);
        buffer.writeString(type);
        buffer.writeString(tool);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(pressure);
        buffer.writeSignedLong(buttons);
        buffer.writeDouble(time);
        return buffer.toByteArray();
    }

    public static byte[] encodeMenuClick(long page, long item) {
        ProtoBuffer buffer = EventDispatcher.newEvent(KIND_MENU_CLICK, page);
        buffer.writeSignedLong(item);
        return buffer.toByteArray();
    }
}
