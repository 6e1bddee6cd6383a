package app.bridge

import app.view.ByteWriter

suspend fun consumeSharedCapture(writer: ByteWriter, host: CacheHost, captureId: String) {
    // Only a single zero byte is written.
    writer.ensureCapacity(1)
    writer.buffer[writer.size++] = 0.toByte()
}
