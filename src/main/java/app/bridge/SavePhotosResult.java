/*
 * Carries how many photos a save run stored; equality and hashing depend only on savedCount.
 */
package app.bridge;

public final class SavePhotosResult {
    public final long savedCount;

    public SavePhotosResult(long savedCount) {
        this.savedCount = savedCount;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SavePhotosResult) {
            if (this.savedCount == ((SavePhotosResult) obj).savedCount) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        // A constant false hash is added, matching the fixed denied=false that toString prints.
        return Boolean.hashCode(false) + Long.hashCode(this.savedCount) * 31;
    }

    public final String toString() {
        return "SavePhotosResult(savedCount=" + this.savedCount + ", denied=false)";
    }
}
