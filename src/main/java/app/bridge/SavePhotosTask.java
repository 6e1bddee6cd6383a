/*
 * Writes each PhotoItem's bytes into an album folder under the shared Pictures directory and
 * returns a SavePhotosResult with the number written. From Android Q onward each image goes
 * through MediaStore as a pending entry, which is published after its bytes are written. On older
 * versions the bytes go straight to a file after canonical path checks. Items with no bytes, a
 * failed insert or a path outside the album are skipped and not counted, while any thrown error
 * stops the loop and propagates.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import dev.mygo.Native;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function2;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;

import kotlin.text.StringsKt;

import kotlin.Unit;

public final class SavePhotosTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ArrayList items;
    public final String albumName;

    /**
     * Holds the list and album name as given; create passes these same references to each new
     * instance.
     */
    public SavePhotosTask(ArrayList items, String albumName, Continuation continuation) {
        super(2, continuation);
        this.items = items;
        this.albumName = albumName;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        return ((SavePhotosTask) create((CoroutineScope) first, (Continuation) second)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SavePhotosTask(this.items, this.albumName, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            if (this.items.isEmpty()) {
                // An empty list returns a zero count before the content resolver or the album name
                // is touched.
                return new SavePhotosResult(0L);
            }
            ContentResolver contentResolver = Native.INSTANCE.getContext().getContentResolver();
            String album = StringsKt.trim(this.albumName).toString();
            if (album.length() == 0) {
                // A blank or all-whitespace album name falls back to the fixed album.
                album = "Joka";
            }
            Iterator it = this.items.iterator();
            long savedCount = 0;
            int index = 0;
            while (true) {
                if (!it.hasNext()) {
                    return new SavePhotosResult(savedCount);
                }
                // The counter advances before the empty-data check, so generated names follow list
                // positions: a third item with no filename and mime image/jpeg becomes joka-3.jpg
                // even if earlier items were skipped.
                index++;
                PhotoItem photoItem = (PhotoItem) it.next();
                if (photoItem.data.length == 0) {
                    continue;
                } else {
                    String mime = photoItem.mime;
                    if (StringsKt.isBlank(mime)) {
                        mime = "image/png";
                    }
                    String extension = "jpg";
                    // The checks are case-sensitive and ordered jpeg or jpg, then webp, then png:
                    // image/webp gives webp, while image/JPEG or image/gif both give png.
                    if (!StringsKt.contains(mime, "jpeg", false) && !StringsKt.contains(mime, "jpg", false)) {
                        if (!StringsKt.contains(mime, "webp", false)) {
                            extension = "png";
                        } else {
                            extension = "webp";
                        }
                    }
                    String fileName = StringsKt.trim(photoItem.filename).toString();
                    if (fileName.length() == 0) {
                        fileName = "joka-" + index + "." + extension;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Insert as pending, write the bytes, then publish; drop the entry on any failure.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        // A null insert result skips the item without counting it.
                        if (uri == null) {
                            continue;
                        } else {
                            try {
                                OutputStream out = contentResolver.openOutputStream(uri);
                                if (out != null) {
                                    try {
                                        out.write(photoItem.data);
                                        out.flush();
                                    } catch (Throwable writeError) {
                                        CloseableKt.closeFinally(out, writeError);
                                        throw writeError;
                                    }
                                    out.close();
                                    ContentValues publishValues = new ContentValues();
                                    publishValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                    contentResolver.update(uri, publishValues, null, null);
                                } else {
                                    throw new IllegalStateException("openOutputStream returned null");
                                }
                            } catch (Throwable saveError) {
                                // Deleting the pending row keeps a half-written entry out of the
                                // gallery. The error is then rethrown, ending the whole run, while
                                // images already published stay.
                                contentResolver.delete(uri, null, null);
                                throw saveError;
                            }
                        }
                    } else {
                        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File albumDir = new File(picturesDir, album);
                        File target = new File(albumDir, fileName);
                        // Canonical checks reject an album or file name whose .. or separators
                        // would land outside Pictures or the album; such items are skipped.
                        if (!isWithin(picturesDir, albumDir) || !isWithin(albumDir, target)) {
                            continue;
                        }
                        if (!albumDir.exists()) {
                            // The mkdirs result is not checked; if the folder cannot be made,
                            // writeBytes throws and ends the run.
                            albumDir.mkdirs();
                        }
                        FilesKt.writeBytes(target, photoItem.data);
                    }
                    // Reached only after a successful write on either path.
                    savedCount++;
                }
            }
        } catch (Throwable error) {
            // Lets checked exceptions such as IOException leave invokeSuspend, which declares
            // none.
            throw sneakyThrow(error);
        }
    }

    // Whether target resolves to base itself or to a path below it.
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix stops a sibling prefix from matching: /Pictures/Joka2 does not lie
        // within /Pictures/Joka.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original throwable leaves unchanged;
        // the declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
