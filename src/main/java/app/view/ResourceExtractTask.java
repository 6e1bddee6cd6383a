package app.view;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import dev.mygo.MyGoNative;

/**
 * Kind 0 runs the Go program on the thread it is given (MyGoNative.start blocks while it runs);
 * kind 1 writes the baseline profile in the background.
 */
public final class ResourceExtractTask implements Runnable {
    public final Context context;
    public final int kind;

    public ResourceExtractTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            MyGoNative.start(context);
        } else {
            new Thread(() -> ProfileInstaller.writeProfile(context)).start();
        }
    }
}
