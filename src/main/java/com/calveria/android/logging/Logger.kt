package com.calveria.android.logging

import android.util.Log
import com.calveria.android.Shield
import com.calveria.android.internal.LogSink

/**
 * The SDK's log at Shield.LOG_LEVEL, under the SDK's tag or a caller's.
 */
class Logger private constructor(tag: String) : LogSink(tag, Shield.LOG_LEVEL) {

    fun error(t: Throwable?) = logError(t)

    fun errorWithMessage(t: Throwable?, message: String?) = logError(t, message)

    fun warn(message: String?) {
        Log.w(tag, message ?: "")
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun getInstance(tag: String = TAG) = Logger(tag.ifEmpty { TAG })
    }
}
