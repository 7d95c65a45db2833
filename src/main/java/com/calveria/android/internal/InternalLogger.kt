package com.calveria.android.internal

/**
 * The SDK's log for its own internals.
 */
object InternalLogger {
    @JvmStatic
    fun forLevel(level: Int): LogSink = LogSink.forLevel(level)
}
