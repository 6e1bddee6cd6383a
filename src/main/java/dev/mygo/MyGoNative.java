/*
 * Loads the native library once, when the class is first initialized, and exposes its static
 * native entry points. AudioGlobals.libraryPath is read only at that moment, so setting it later
 * has no effect.
 */
package dev.mygo;

import android.content.Context;
import android.view.Surface;

import app.core.AudioGlobals;

public final class MyGoNative {
    public static final MyGoNative INSTANCE = new MyGoNative();

    // Load an explicitly configured library file if set, else the bundled one.
    static {
        String libraryPath = AudioGlobals.libraryPath;
        if (libraryPath != null) {
            System.load(libraryPath);
        } else {
            System.loadLibrary("mygoapp");
        }
    }

    /**
     * The private constructor leaves INSTANCE as the only object of this class.
     */
    private MyGoNative() {}

    public static final native void drain();

    public static final native byte[] event(byte[] event, boolean alreadyAttached);

    public static final native long nativeWindow(Surface surface);

    public static final native void releaseNativeWindow(long ptr);

    public static final native void start(Context context);
}
