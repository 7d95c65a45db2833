/*
 * Runs a background poll that asks native code, through listenForFrida, whether it reports a hit,
 * and offers a collection task that pairs a native key with a value from Detector. startMonitoring
 * runs the poll on a one-thread dispatcher with ErrorHandler attached, so an exception in the loop
 * ends it quietly. On a hit the loop notifies the listener and cancels its own job, and
 * stopMonitoring cancels the job from outside. Both polling and collection do nothing when
 * NativeUtils.isLibraryLoaded is false.
 */
package com.calveria.android.cache

import com.calveria.android.listener.SignalListener
import com.calveria.android.internal.ContextUtils
import com.calveria.android.internal.NativeUtils
import com.calveria.android.root.Detector
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SecurityMonitor(
    private val nativeUtils: NativeUtils
){
    private val detector = Detector(nativeUtils)
    private val exceptionHandler = ErrorHandler(CoroutineExceptionHandler)
    /**
     * Assigned only when detector.isEnabled() is true, so any reader must check isInitialized
     * first, as stopMonitoring does.
     */
    private lateinit var monitorJob: Job

    /**
     * Waits initialDelay, then runs callback every delayMillis; the loop never exits on its own
     * and ends only through cancellation at a delay.
     */
    private suspend fun pollLoop(initialDelay: Long, delayMillis: Long, callback: suspend () -> Unit) {
        delay(initialDelay)
        while (true) {
            callback()
            delay(delayMillis)
        }
    }

    /**
     * Any Exception from fetchValue is replaced by the decode result, so the collection task still
     * stores an entry.
     */
    private suspend fun loadKeyValue(): String {
        return try {
            detector.fetchValue()
        } catch (e: Exception) {
            decode("")
        }
    }

    fun startMonitoring(signalListener: SignalListener?) {
        if (detector.isEnabled()) {
            monitorJob = CoroutineScope(
                ContextUtils.NamedExecutor(
                    FRIDA_THREAD_COUNT,
                    decode("")
                ).asCoroutineDispatcher()
                        + exceptionHandler
            ).launch {
                // With FRIDA_INTERVAL at 7000 ms, the first check runs 7 s after launch and then
                // every 7 s.
                pollLoop(FRIDA_INTERVAL, FRIDA_INTERVAL) {
                    if (
                        if (NativeUtils.isLibraryLoaded()) {
                            nativeUtils.listenForFrida()
                        } else {
                            false
                        }
                    ) {
                        signalListener?.shouldSendSignature()
                        // Cancelling from inside the callback stops pollLoop at its next delay, so
                        // one job signals the listener at most once.
                        monitorJob.cancel()
                    }
                }
            }
        }
    }

    fun stopMonitoring() {
        if (::monitorJob.isInitialized) monitorJob.cancel()
    }

    fun collectKeyValues(): List<CollectionTask<*>> {
        // No task is returned without the native library, since the key is read through
        // nativeUtils.
        if (!NativeUtils.isLibraryLoaded()) {
            return emptyList()
        }
        return listOf(
            CollectionTask(
                "${TASK_NAME_PREFIX}1",
                fetchTask = {
                    ConcurrentHashMap<String, String>().apply {
                        val key = nativeUtils.getKeyValue("")
                        val value = loadKeyValue()
                        put(key, value)
                    }
                })
        )
    }

    companion object {
        private const val TASK_NAME_PREFIX = ""
        private const val FRIDA_THREAD_COUNT = 1
        private const val FRIDA_INTERVAL = 7000L

        // XORs each character with the state of a 16-bit LFSR advanced once per character
        @JvmStatic
        fun decode(s: String): String {
            // XORing twice with the same keystream restores the input, so the same function both
            // encodes and decodes.
            var state = 0x9735
            val builder = StringBuilder()
            for (index in 0 until s.length) {
                val bit = (state xor (state shr 2) xor (state shr 3) xor (state shr 5)) and 1
                state = ((state shr 1) or (bit shl 15)) and 0xFFFF
                builder.append((s[index].code xor state).toChar())
            }
            return builder.toString()
        }
    }
}
