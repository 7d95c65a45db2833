package com.calveria.android.listener

/**
 * Told when a watch finds something that calls for the device signature to be sent again.
 */
interface SignalListener {
    fun shouldSendSignature()
}
