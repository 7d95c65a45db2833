/*
 * Reads the app's own PackageInfo on each probe call and returns selected fields as a map of
 * JSON-writable values.
 */
package com.calveria.android.cache

import android.content.Context
import com.calveria.android.internal.NativeUtils

/**
 * The app as installed: package, version, installer and install times.
 */
class AppProbe(private val context: Context, private val nativeUtils: NativeUtils) : JsonProbe {

    fun getNativeUtils() = nativeUtils

    override fun probe(): Map<String, Any?> {
        // Flags 0 asks for the basic record only. getInstallerPackageName below may return null,
        // so "installer" can be null.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return mapOf(
            "package" to info.packageName,
            "versionName" to info.versionName,
            "versionCode" to info.longVersionCode,
            "installer" to context.packageManager.getInstallerPackageName(context.packageName),
            "firstInstallTime" to info.firstInstallTime,
            "lastUpdateTime" to info.lastUpdateTime
        )
    }

    companion object {
        @JvmStatic
        fun tag() = "AppProbe"
    }
}
