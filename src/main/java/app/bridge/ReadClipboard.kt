/*
 * Reads a clipboard value on the main thread and appends it to the writer. Mode 0 yields a
 * Boolean, written as one byte (1 or 0). Any other mode yields a String, written with writeString.
 */
package app.bridge

import app.view.ByteWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readClipboard(mode: Int, writer: ByteWriter, host: CacheHost) {
    when (mode) {
        0 -> {
            val value = withContext(Dispatchers.Main) {
                (ClipboardReader(null, 0) as suspend CoroutineScope.() -> Any?)(this) as Boolean
            }
            // Room for one byte is reserved first, because the raw store at size bypasses the
            // writer's own growth.
            writer.ensureCapacity(1)
            writer.buffer[writer.size++] = (if (value) 1 else 0).toByte()
        }
        else -> {
            val value = withContext(Dispatchers.Main) {
                ((ClipboardReader(null, 1) as suspend CoroutineScope.() -> Any?)(this) as String)
            }
            writer.writeString(value)
        }
    }
}
