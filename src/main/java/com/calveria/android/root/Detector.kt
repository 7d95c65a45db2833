/*
 * Holds each root and hook finding as a mutable flag that other code sets, plus Java checks that
 * need no native library. probePaths tests fixed su locations, probeBinaries searches every PATH
 * directory for su, busybox and magisk, and scanHooks tries to load the Xposed bridge class.
 * fetchValue writes all fifteen flags into one JSON object under short keys.
 */
package com.calveria.android.root

import com.calveria.android.internal.NativeUtils
import java.io.File
import org.json.JSONObject

/**
 * What the root checks found. The native checks fill most of it (RootCheckTask); the file
 * probes and the hook scan run in Java.
 */
class Detector(val nativeChecks: NativeUtils) {
    var detectedDevKeys = false
    var detectedTestKeys = false
    var notFoundReleaseKeys = false
    var foundDangerousProps = false
    var permissiveSelinux = false
    var suExists = false
    var accessedSuperuserApk = false
    var foundSuBinary = false
    var foundBusyboxBinary = false
    var foundResetprop = false
    var foundWrongPathPermission = false
    var foundZygote = false
    var foundXposed = false
    var pathProbe = false
    var binaryProbe = false

    /** Whether the native checks (the hook check among them) can run. */
    val isHookLoaded get() = NativeUtils.isLibraryLoaded()

    /**
     * Same test as isHookLoaded: both depend only on whether the native library loaded, not on
     * this instance.
     */
    fun isEnabled() = NativeUtils.isLibraryLoaded()

    fun probePaths() = SU_PATHS.any { File(it).exists() }

    /**
     * An unset PATH is treated as empty instead of throwing, and the search stops at the first
     * file found.
     */
    fun probeBinaries() = (System.getenv("PATH") ?: "").split(':').any { dir ->
        BINARIES.any { File(dir, it).exists() }
    }

    /**
     * Only ClassNotFoundException counts as absent. Class.forName here uses this class's loader,
     * so it finds the bridge only where that loader can see it.
     */
    fun scanHooks() = try {
        Class.forName("de.robv.android.xposed.XposedBridge")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    fun fetchValue(): String = JSONObject()
        .put("devKeys", detectedDevKeys).put("testKeys", detectedTestKeys)
        .put("noReleaseKeys", notFoundReleaseKeys).put("dangerousProps", foundDangerousProps)
        .put("permissiveSelinux", permissiveSelinux).put("suExists", suExists)
        .put("superuserApk", accessedSuperuserApk).put("suBinary", foundSuBinary)
        .put("busybox", foundBusyboxBinary).put("resetprop", foundResetprop)
        .put("wrongPathPermission", foundWrongPathPermission).put("zygote", foundZygote)
        .put("xposed", foundXposed).put("paths", pathProbe).put("binaries", binaryProbe)
        .toString()

    companion object {
        private val SU_PATHS = listOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"
        )
        private val BINARIES = listOf("su", "busybox", "magisk")
    }
}
