/*
 * Loads the native library once, during class initialization, and keeps the outcome in a static
 * flag. isLibraryLoaded only reads that flag, so a failed load is never retried while the process
 * lives.
 */
package com.calveria.android.internal;

/**
 * The SDK's native checks. Their library is not built here: loading it fails, isLibraryLoaded()
 * says so, and callers take their own fallbacks.
 */
public final class NativeUtils {

    private static final boolean loaded = load();

    private static boolean load() {
        try {
            // Catching Throwable rather than Exception lets an UnsatisfiedLinkError or
            // SecurityException from the load become false instead of failing class
            // initialization.
            System.loadLibrary("shield");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isLibraryLoaded() {
        return loaded;
    }

    /**
     * Each native method needs the library. Calling one after the load failed throws
     * UnsatisfiedLinkError.
     */
    public native String getKeyValue(String key);

    public native boolean isGboxDetected();

    public native boolean isChaosDetected();

    public native boolean isVirtualCameraAppDetected();

    public native boolean isJiaguDetected();

    public native boolean listenForFrida();

    public native boolean isDetectedDevKeys();

    public native boolean isDetectedTestKeys();

    public native boolean isNotFoundReleaseKeys();

    public native boolean isFoundDangerousProps();

    public native boolean isPermissiveSelinux();

    public native boolean isSuExists();

    public native boolean isAccessedSuperuserApk();

    public native boolean isFoundSuBinary();

    public native boolean isFoundBusyboxBinary();

    public native boolean isFoundResetprop();

    public native boolean isFoundWrongPathPermission();

    public native boolean isFoundZygote();

    public native boolean isFoundXposed();
}
