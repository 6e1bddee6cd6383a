/*
 * Connects Kotlin module code to a native side through byte messages. init registers a module
 * object by name, and invoke dispatches a symbol to a matching handler and answers with a
 * status-tagged byte array. op handles cancel, resume and release requests that name their targets
 * by numeric handle. Objects handed across get handles from retain and stay in objects until
 * released, and references taken from the collected queue become release messages sent by one
 * daemon thread. Errors travel in a fixed layout that writeError produces and readError consumes,
 * and answerOf checks the status before reading a reply.
 */
package dev.mygo

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import app.view.ByteWriter
import bridge.DecodeException
import bridge.GoException
import app.view.AppState
import app.view.MessageReader
import app.view.NativeException
import app.view.NativeHandles
import app.view.NativeRef
import app.view.TaskRegistry
import bridge.UnsupportedException
import com.github.joeseesun.joka_mobile.modules.mobilekit.MygoModule
import java.lang.ref.ReferenceQueue
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import app.bridge.CacheHost
import kit.ErrorDecoder
import app.bridge.PhotoItem
import app.bridge.consumeSharedCapture
import app.bridge.readClipboard
import app.bridge.savePhotos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object Native {
    /**
     * Module objects keyed by the name given to init; invoke answers with an error for any name
     * not present here.
     */
    private val modules = ConcurrentHashMap<String, NativeHandles>()

    @JvmStatic
    fun init(name: String, cls: String, version: Long): String? = try {
        // Reads the static INSTANCE field of a Kotlin object declaration. A missing class or field
        // is a ReflectiveOperationException, while an object that is not NativeHandles fails the
        // cast and reaches the second catch; null means success and any string is the error text.
        modules[name] = Class.forName(cls).getField("INSTANCE").get(null) as NativeHandles
        null
    } catch (e: ReflectiveOperationException) {
        "the app has no Kotlin of the native module $name ($cls): build it with mygo build"
    } catch (e: Throwable) {
        "loading the Kotlin of the native module $name: $e"
    }

    @JvmStatic
    fun op(name: String, op: String, handle: Long, value: Long, data: ByteArray?) {
        when (op) {
            "cancel" -> {
                // The decision is made while holding the tasks lock, and job.cancel runs only
                // after the lock is released; for a task already marked finished, removing that
                // mark is all that happens.
                val job = synchronized(tasks) {
                    val running = tasks.pending.remove(handle)
                    // A task that has neither started nor finished is cancelled as soon as it starts.
                    if (running == null && !tasks.finished.remove(handle)) {
                        tasks.cancelled.add(handle)
                    }
                    running
                }
                job?.cancel(null)
            }
            "resume" -> {
                // Removing the continuation before calling it means a repeated resume for the same
                // handle finds nothing and does nothing.
                val cont = conts.remove(handle)
                if (cont != null) {
                    cont(answer(value, data))
                    return
                }
            }
            // No stored demand has the type that a next step needs.
            "next" -> if (demands[handle] != null) throw ClassCastException()
            "release" -> {
                // Dropping the entry removes this map's reference to the object retained under
                // that handle.
                objects.remove(handle)
                return
            }
        }
    }

    @JvmStatic
    fun direct(name: String, sym: String, handle: Long, args: LongArray): Long {
        return 0L
    }

    @JvmStatic
    fun invoke(name: String, sym: String, handle: Long, args: ByteArray, task: Long): ByteArray {
        if (modules[name] == null) {
            val w = ByteWriter()
            writeError(w, NativeException("native: $name is not loaded"))
            // The argument of toByteArray is the reply status: 0 carries a value, 1 carries an
            // error laid out by writeError, and 2 means the work went to a task launched with the
            // caller's task id.
            return w.toByteArray(1)
        }
        if (sym == "MobileKit_ReadClipboardText") {
            val w = ByteWriter()
            try {
                val kit = NativeHandles.getObject(handle) as CacheHost
                // The first argument to readClipboard is 1 here and 0 for
                // MobileKit_HasClipboardText, which is the only difference between the two
                // symbols.
                MygoModule.launchTask(task) { readClipboard(1, it, kit) }
                return w.toByteArray(2)
            } catch (e: Throwable) {
                writeError(w, e)
                return w.toByteArray(1)
            }
        }
        if (sym == "MobileKit_ConsumeSharedCapture") {
            val w = ByteWriter()
            try {
                val kit = NativeHandles.getObject(handle) as CacheHost
                val id = MessageReader(args).readString()
                MygoModule.launchTask(task) { consumeSharedCapture(it, kit, id) }
                return w.toByteArray(2)
            } catch (e: Throwable) {
                writeError(w, e)
                return w.toByteArray(1)
            }
        }
        if (sym == "MobileKit_HasClipboardText") {
            val w = ByteWriter()
            try {
                val kit = NativeHandles.getObject(handle) as CacheHost
                MygoModule.launchTask(task) { readClipboard(0, it, kit) }
                return w.toByteArray(2)
            } catch (e: Throwable) {
                writeError(w, e)
                return w.toByteArray(1)
            }
        }
        if (sym == "new_MobileKit") {
            val w = ByteWriter()
            try {
                w.writeLong(retain(CacheHost()))
                return w.toByteArray(0)
            } catch (e: Throwable) {
                // size is the write position, as writeError shows, so setting it to 8 drops any
                // part of the handle already written and starts the error at offset 8.
                w.size = 8
                writeError(w, e)
                return w.toByteArray(1)
            }
        }
        if (sym == "close") {
            val w = ByteWriter()
            try {
                NativeHandles.closeObject(handle)
                return w.toByteArray(0)
            } catch (e: Throwable) {
                w.size = 8
                writeError(w, e)
                return w.toByteArray(1)
            }
        }
        if (sym == "MobileKit_SavePhotos") {
            val w = ByteWriter()
            try {
                val kit = NativeHandles.getObject(handle) as CacheHost
                val r = MessageReader(args)
                val count = r.readLength()
                // readLength refuses a negative count, and the error is returned with status 1.
                val photos = ArrayList<PhotoItem>(count)
                for (i in 0 until count) {
                    val photoName = r.readString()
                    val photoType = r.readString()
                    val length = r.readLength()
                    // advance returns the offset where the photo bytes begin and moves the reader
                    // past them; with start 20 and length 3, copyOfRange takes bytes 20, 21 and
                    // 22.
                    val start = r.advance(length)
                    val bytes = r.data.copyOfRange(start, length + start)
                    photos.add(PhotoItem(bytes, photoName, photoType))
                }
                val album = r.readString()
                // Every photo and the album name are decoded before the task is launched, so a
                // malformed message yields a status 1 reply and no task.
                MygoModule.launchTask(task) { savePhotos(it, kit, photos, album) }
                return w.toByteArray(2)
            } catch (e: Throwable) {
                writeError(w, e)
                return w.toByteArray(1)
            }
        }
        val w = ByteWriter()
        return try {
            // An unknown symbol goes through the same catch, so it answers with an error that
            // writeError tags as unsupported.
            throw UnsupportedException("native: no function $sym: generate the module's Kotlin again")
        } catch (e: Throwable) {
            w.size = 8
            writeError(w, e)
            w.toByteArray(1)
        }
    }

    @JvmStatic
    external fun send(kind: Long, handle: Long, value: Long, data: ByteArray?): ByteArray

    @JvmStatic
    external fun buffer(ptr: Long, len: Long): ByteBuffer

    val objects = ConcurrentHashMap<Long, Any>()
    private val lastHandle = AtomicLong()
    /**
     * Handles count up from 1 and this counter never hands out the same value twice, so 0 is never
     * returned as a handle.
     */
    internal fun retain(v: Any): Long {
        val h = lastHandle.incrementAndGet()
        objects[h] = v
        return h
    }
    /**
     * Null when the handle is unknown or its object is not a View.
     */
    fun view(handle: Long): View? = objects[handle] as? View
    val activity: Activity? get() = AppState.activity
    val context: Context get() = AppState.appContext
    private val main = Handler(Looper.getMainLooper())
    fun <T> onMain(body: () -> T): T {
        // On the main thread the body runs directly, because posting it and waiting would block
        // the main looper on work that only the main looper can run.
        if (Looper.myLooper() == Looper.getMainLooper()) return body()
        var result: Result<T>? = null
        val latch = CountDownLatch(1)
        main.post {
            // runCatching keeps an exception from escaping on the main thread and carries it back
            // for getOrThrow to rethrow on the calling thread; counting down the latch after the
            // write makes result visible once await returns.
            result = runCatching { body() }
            latch.countDown()
        }
        latch.await()
        return result!!.getOrThrow()
    }
    internal fun releaseWith(holder: Any, handle: Long) {
        // held keeps each NativeRef reachable until releaseLoop takes it from the queue, since a
        // reference object that is itself collected is never enqueued.
        held.add(NativeRef(holder, handle))
        // Starts the release thread on first use.
        releaser
    }

    @JvmStatic
    val releaser: Thread by lazy {
        // A daemon thread, so this endless loop does not keep the JVM running at shutdown.
        Thread(Runnable { releaseLoop() }, "mygo-native-release").also {
            it.isDaemon = true
            it.start()
        }
    }

    val tasks = TaskRegistry()

    internal val demands = ConcurrentHashMap<Long, Any>()
    /**
     * Continuations waiting for a resume op, keyed by handle; op removes each one before running
     * it.
     */
    internal val conts = ConcurrentHashMap<Long, (ByteArray) -> Unit>()

    @JvmField
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun readError(module: NativeHandles, r: MessageReader): Throwable {
        try {
            // Fields are read in the order writeError writes them: the kind byte, two strings and
            // a long that are skipped here, then the message text.
            val kind = r.data[r.advance(1)].toInt() and 0xff
            r.readString()
            r.readString()
            r.readLong()
            val text = r.readString()
            when (kind) {
                ERR_CODE -> {
                    module as MygoModule
                    // Any listed error code of the module fails to convert to an error.
                    val codes = ErrorDecoder.entries.iterator()
                    if (!codes.hasNext()) return GoException(text)
                    if (codes.next() == null) throw NullPointerException()
                    throw ClassCastException()
                }
                ERR_UNSUPPORTED -> return UnsupportedException(text)
                ERR_CLOSED -> return NativeException(text, 0)
                ERR_CANCELED -> return CancellationException(text)
                else -> return GoException(text)
            }
        } catch (e: DecodeException) {
            // A truncated or malformed error body still yields an exception, with fixed text in
            // place of the lost message.
            return GoException("an error of Go's that does not decode")
        }
    }

    internal fun <R> answerOf(module: NativeHandles, bytes: ByteArray?, read: (MessageReader) -> Any?): R {
        // The first 8 bytes hold the status, so a reply shorter than that cannot be classified at
        // all.
        if (bytes == null || bytes.size < 8) throw NativeException()
        val r = MessageReader(bytes)
        // Status 1 marks an error body; any other status leaves the reader just past the status
        // for read to decode the value.
        if (r.readLong() == 1L) throw readError(module, r)
        @Suppress("UNCHECKED_CAST")
        return read(r) as R
    }

    private fun answer(id: Long, value: ByteArray?): ByteArray {
        val buf = ByteArray((value?.size ?: 0) + 8)
        // Writes id as 8 little-endian bytes ahead of the value: id 258 gives 02 01 00 00 00 00 00
        // 00, and the value bytes follow from offset 8.
        for (i in 0..7) buf[i] = (id ushr (8 * i)).toByte()
        value?.copyInto(buf, 8)
        return buf
    }

    @JvmStatic
    fun releaseLoop() {
        while (true) {
            // remove blocks until a reference is enqueued, so this thread waits while there is
            // nothing to release.
            val ref = collected.remove() as NativeRef
            held.remove(ref)
            // Sends op 5 with the handle of the holder whose reference was enqueued.
            send(OP_RELEASE, ref.handle, 0, null)
        }
    }

    @JvmField
    val collected = ReferenceQueue<Any>()
    private val held: ConcurrentHashMap.KeySetView<NativeRef, Boolean> = ConcurrentHashMap.newKeySet()
    private const val OP_RELEASE = 5L
    private const val ERR_OTHER = 0
    private const val ERR_CODE = 1
    private const val ERR_UNSUPPORTED = 2
    private const val ERR_CLOSED = 3
    private const val ERR_CANCELED = 4
    private const val ERR_GO = 5

    fun writeError(w: ByteWriter, e: Throwable) {
        val raw = e.message ?: e.toString()
        // Each kind byte is mapped back by readError. UnsupportedException, NativeException and
        // CancellationException come back as the same class, while GoException (kind 5) and any
        // other throwable (kind 0, with its class name as the code) both come back as GoException.
        val (kind, code) = when (e) {
            is UnsupportedException -> ERR_UNSUPPORTED to ""
            is NativeException -> ERR_CLOSED to ""
            is GoException -> ERR_GO to ""
            is CancellationException -> ERR_CANCELED to ""
            else -> ERR_OTHER to e::class.java.name
        }
        // Only the kind byte is stored straight into buffer, so one byte of room is ensured before
        // that write.
        w.ensureCapacity(1)
        w.buffer[w.size++] = kind.toByte()
        w.writeString("")
        w.writeString(code)
        w.writeLong(0)
        w.writeString(raw)
    }
}
