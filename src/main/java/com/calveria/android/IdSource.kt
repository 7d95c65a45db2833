package com.calveria.android

import android.content.Context
import android.provider.Settings

/**
 * The device's own id (Settings.Secure.ANDROID_ID), for devices without an advertising id.
 */
class IdSource private constructor(private val context: Context) {

    fun fetchId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    companion object {
        @JvmStatic
        fun from(context: Context) = IdSource(context.applicationContext)
    }
}
