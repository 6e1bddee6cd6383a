package app.bridge;

/**
 * The MobileKit object that new_MobileKit hands to Go as a handle. Its calls run as tasks through
 * readClipboard, consumeSharedCapture and savePhotos, which hold no state of it.
 */
public final class CacheHost {
}
