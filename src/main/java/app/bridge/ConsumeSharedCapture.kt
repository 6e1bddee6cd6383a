package app.bridge

import app.view.ByteWriter

suspend fun consumeSharedCapture(writer: ByteWriter, host: CacheHost, captureId: String) {
    // no result is produced here; a non-null one would be a type error
    val result: Any? = null
    if (result != null) {
        throw ClassCastException()
    }
    // Only a single zero byte is written after the null check.
    writer.ensureCapacity(1)
    writer.buffer[writer.size++] = 0.toByte()
}
