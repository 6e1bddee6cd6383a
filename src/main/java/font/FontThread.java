/*
 * Creates executor threads named fonts-androidx, each of which drops to background priority at the
 * start of run, before its task executes.
 */
package font;

public final class FontThread extends Thread {
    public final int priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;

    public FontThread(Runnable runnable) {
        super(runnable, "fonts-androidx");
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        android.os.Process.setThreadPriority(this.priority);
        super.run();
    }
}
