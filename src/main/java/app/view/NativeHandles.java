package app.view;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import dev.mygo.Native;

import app.core.AudioGlobals;
import app.context.Interceptor;
import app.context.TaskContext;
import app.continuation.SuspendBlock;
import app.core.UnitValue;
import app.coroutines.ContextBuilder;
import app.coroutines.DispatchException;
import app.coroutines.DispatcherHolder;
import app.coroutines.StandaloneTask;
import app.coroutines.TaskScope;
import app.dispatch.Resumption;
import app.functions.BinaryAction;
import app.scheduling.WorkerDispatcher;
import app.util.IoUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class NativeHandles {
    /**
     * Closes the AutoCloseable registered under the id, or detaches a View from its parent
     * ViewGroup. For an unknown id, or an object of another type, nothing happens.
     */
    public static void closeObject(long j) throws Exception {
        Native bridge = Native.INSTANCE;
        Object t = bridge.getObjects$mygo_release().get(j);
        if (t instanceof AutoCloseable) {
            AutoCloseable autoCloseable = (AutoCloseable) t;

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

        } else if (t instanceof View) {
            View view = (View) t;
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
     * An id with no registered object throws NativeException with the "object closed" message.
     */
    public static Object getObject(long j) throws NativeException {
        Object t = Native.INSTANCE.getObjects$mygo_release().get(j);
        if (t != null) {
            return t;
        }
        throw new NativeException();
    }

    /**
     * Starts the block as a coroutine on the default dispatcher in the native scope, then records
     * the job under the id.
     */
    public static void runTask(long j, BinaryAction action) {
        try {
            TaskScope scopeInternal = Native.scope;
            WorkerDispatcher dispatcher = DispatcherHolder.DEFAULT;
            SuspendBlock block = (SuspendBlock) action;
            TaskContext newContext = ContextBuilder.newContext(scopeInternal.getContext(), dispatcher, true);
            // Add the dispatcher unless the context already carries an interceptor
            if (newContext != dispatcher && newContext.get(Interceptor.KEY) == null) {
                newContext = newContext.plus(dispatcher);
            }
            StandaloneTask jobCoroutine = new StandaloneTask(newContext, true);

            try {
                // The coroutine is started before the job is registered. If starting throws, the
                // job is completed with the failure, unwrapping a DispatchException to its cause,
                // and the failure is rethrown.
                Resumption.resumeCancellable(IoUtils.intercepted(new NativeSessionCoroutine((BinaryAction) block, j, jobCoroutine)), UnitValue.INSTANCE);
            } catch (Throwable ex) {
                Throwable cause = ex;
                if (cause instanceof DispatchException) {
                    cause = ((DispatchException) cause).wrapped;
                }
                jobCoroutine.resumeWith(AudioGlobals.failure(cause));
                throw cause;
            }

            TaskRegistry store = Native.INSTANCE.getTasks$mygo_release();
            // A cancel recorded for the id before registration is consumed and the job is not
            // stored. A finished mark cancels the job, but the job is still stored in pending. Any
            // other access to these collections must hold the same lock.
            synchronized (store) {
                if (!store.cancelled.remove(j)) {
                    if (store.finished.remove(j)) {
                        jobCoroutine.cancel(null);
                    }
                    store.pending.put(j, jobCoroutine);
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions propagate unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
