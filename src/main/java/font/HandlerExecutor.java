/*
 * Adapts a Handler to the Executor interface by posting each command to the Handler's queue.
 */
package font;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        // Forces a NullPointerException for a null command before anything is posted.
        command.getClass();
        if (this.handler.post(command)) {
            return;
        }
        // A false result from post, as when the looper is quitting, becomes a rejection.
        throw new RejectedExecutionException(this.handler + " is shutting down");
    }
}
