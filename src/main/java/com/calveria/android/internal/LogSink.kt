package com.calveria.android.internal

import android.util.Log

/**
 * The SDK's log: messages go to android.util.Log under [tag] with priority [level], errors with
 * their stack trace at ERROR. A message is followed by its arguments.
 */
open class LogSink(val tag: String, val level: Int) {

    fun log(message: String?, vararg args: Any?) {
        Log.println(level, tag, text(message, args))
    }

    fun log(t: Throwable?) = log(t, null)

    fun log(t: Throwable?, message: String?, vararg args: Any?) {
        Log.println(level, tag, text(message, args) + '\n' + Log.getStackTraceString(t))
    }

    fun logError(t: Throwable?) = logError(t, null)

    fun logError(t: Throwable?, message: String?, vararg args: Any?) {
        Log.e(tag, text(message, args), t)
    }

    companion object {
        const val TAG = "Shield"

        @JvmStatic
        fun forLevel(level: Int) = LogSink(TAG, level)

        private fun text(message: String?, args: Array<out Any?>) =
            (listOf(message) + args).filterNot { it == null || it == "" }.joinToString(" ")
    }
}
