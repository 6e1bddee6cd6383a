/*
 * Static helpers around Native.INSTANCE. getObject and closeObject look up objects by numeric id.
 * runTask starts a coroutine for an id and records its Job in the shared TaskRegistry. closeObject
 * closes AutoCloseable objects and detaches Views from a parent ViewGroup, and ignores ids that
 * are missing or map to other objects. runTask checks the registry's finished and cancelled sets
 * under the registry's lock before storing the Job.
 */
package app.view;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import dev.mygo.Native;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class NativeHandles {
    /**
     * Close exceptions propagate to the caller unchanged. A View is removed only when its parent
     * is a ViewGroup; a View without such a parent is left alone.
     */
    public static void closeObject(long id) throws Exception {
        Object obj = Native.INSTANCE.getObjects().get(id);
        if (obj instanceof AutoCloseable) {
            AutoCloseable autoCloseable = (AutoCloseable) obj;

            if (autoCloseable instanceof AutoCloseable) {
                autoCloseable.close();
            } else if (autoCloseable instanceof ExecutorService) {
                ExecutorService service = (ExecutorService) autoCloseable;
                if (service != ForkJoinPool.commonPool()) {
                    boolean terminated = service.isTerminated();
                    if (!terminated) {
                        service.shutdown();
                        boolean interrupted = false;
                        while (true) {
                            if (terminated) {
                                break;
                            }
                            try {
                                terminated = service.awaitTermination(1, TimeUnit.DAYS);
                            } catch (InterruptedException e) {
                                if (!interrupted) {
                                    service.shutdownNow();
                                    interrupted = true;
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } else if (autoCloseable instanceof TypedArray) {
                ((TypedArray) autoCloseable).recycle();
            } else if (autoCloseable instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) autoCloseable).release();
            } else if (autoCloseable instanceof MediaDrm) {
                ((MediaDrm) autoCloseable).release();
            } else {
                throw new IllegalArgumentException();
            }

        } else if (obj instanceof View) {
            View view = (View) obj;
            ViewParent parent = view.getParent();
            ViewGroup vg = null;
            if (parent instanceof ViewGroup) {
                vg = (ViewGroup) parent;
            }
            if (vg != null) {
                vg.removeView(view);
            }
        }
    }

    /**
     * A missing id and a null entry both end in NativeException with the closed-object message.
     */
    public static Object getObject(long id) throws NativeException {
        Object obj = Native.INSTANCE.getObjects().get(id);
        if (obj != null) {
            return obj;
        }
        throw new NativeException();
    }

    /**
     * Runs action through RunNativeTaskKt.runNativeTask with the id, on the default dispatcher
     * within Native.scope. It then stores the Job so the task can be found by id later.
     */
    public static void runTask(long id, Function2 action) {
        try {
            // The coroutine is started before the job is registered. If starting throws, launch
            // completes the job with the failure and rethrows it.
            Job jobCoroutine = BuildersKt.launch(Native.scope, Dispatchers.getDefault(), CoroutineStart.DEFAULT,
                    (scope, continuation) -> RunNativeTaskKt.runNativeTask(action, id, continuation));

            TaskRegistry store = Native.INSTANCE.getTasks();
            // A task that finished before registration is not stored, and its mark is consumed. A
            // cancel recorded for the id before registration cancels the job, which is still stored
            // in pending. Any other access to these collections must hold the same lock.
            synchronized (store) {
                if (!store.finished.remove(id)) {
                    if (store.cancelled.remove(id)) {
                        jobCoroutine.cancel(null);
                    }
                    store.pending.put(id, jobCoroutine);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
