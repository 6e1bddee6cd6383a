package app.bridge;

/**
 * The MobileKit object that new_MobileKit hands to Go as a handle. Its calls run as tasks through
 * NativeQueryCoroutine, NativeNotifyCoroutine and NativeSendCoroutine, which hold no state of it.
 */
public final class CacheHost {
}
