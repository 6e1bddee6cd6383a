package app.view

import dev.mygo.Native

suspend fun runNativeTask(delegate: suspend (ByteWriter) -> Unit, handle: Long) {
    val writer = ByteWriter()
    var errored = 0L
    try {
        delegate.invoke(writer)
    } catch (e: Throwable) {
        // Cuts the writer back to its 8-byte header so partial output from the delegate is dropped
        // before the error is written.
        writer.size = 8
        Native.writeError(writer, e)
        errored = 1L
    }

    val tasks = Native.tasks
    synchronized(tasks) {
        // Under the tasks lock, a handle missing from pending is recorded as finished, and it
        // always leaves cancelled.
        if (tasks.pending.remove(handle) == null) {
            tasks.finished.add(handle)
        }
        tasks.cancelled.remove(handle)
    }

    val payloadLength = writer.size
    // Only the header was written, so nothing is sent as payload. Otherwise the bytes after the
    // 8-byte header are copied out.
    val payload = if (payloadLength == 8) null else writer.buffer.copyOfRange(8, payloadLength)
    // This runs on success and on failure alike, with errored set to 1 after a throw.
    Native.send(1L, handle, errored, payload)
}
