/*
 * Holds one image to save: its raw bytes plus the requested file name and MIME type, all set once
 * by the constructor.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class PhotoItem {
    public final String filename;
    public final String mime;
    public final byte[] data;

    public PhotoItem(byte[] data, String filename, String mime) {
        this.filename = filename;
        this.mime = mime;
        this.data = data;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhotoItem)) {
            return false;
        }
        PhotoItem photoItem = (PhotoItem) obj;
        // The byte arrays are compared with equals, which for arrays means the same instance, so
        // two items whose equal contents sit in separate arrays are not equal.
        if (Intrinsics.areEqual(this.filename, photoItem.filename) && Intrinsics.areEqual(this.mime, photoItem.mime) && Intrinsics.areEqual(this.data, photoItem.data)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        int filenameHash = this.filename.hashCode() * 31;
        int mimeHash = (this.mime.hashCode() + filenameHash) * 31;
        // Combines as (filename hash × 31 + mime hash) × 31 + the content hash of the bytes.
        return Arrays.hashCode(this.data) + mimeHash;
    }

    public final String toString() {
        return "PhotoItem(filename=" + this.filename + ", mime=" + this.mime + ", data=" + Arrays.toString(this.data) + ")";
    }
}
