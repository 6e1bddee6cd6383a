/*
 * Runs SavePhotosTask on the IO dispatcher, then appends the result's savedCount as a long,
 * followed by one zero byte.
 */
package app.bridge

import app.view.ByteWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePhotos(writer: ByteWriter, host: CacheHost, photos: ArrayList<PhotoItem>, albumName: String) {
    val result = withContext(Dispatchers.IO) {
        (SavePhotosTask(photos, albumName, null) as suspend CoroutineScope.() -> Any?)(this) as SavePhotosResult
    }
    writer.writeLong(result.savedCount.toLong())
    writer.ensureCapacity(1)
    writer.buffer[writer.size++] = 0.toByte()
}
