package com.calveria.android.cache

import com.calveria.android.identifier.AdvertisingIdProvider
import com.calveria.android.internal.NativeUtils
import java.util.concurrent.ConcurrentHashMap

internal class DataCollector(
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val nativeUtils: NativeUtils,
) {
    fun collectSources(): List<CollectionTask<*>> {
        return if (NativeUtils.isLibraryLoaded()) {
            listOf(
                CollectionTask(
                    prefix + '1',
                    fetchTask = {
                        val key = nativeUtils.getKeyValue("")
                        val results = ConcurrentHashMap<String, Any?>()
                        results[key] = advertisingIdProvider.getAdvertisingId()
                        results
                    }
                )
            )
        } else {
            ArrayList()
        }
    }

    companion object {
        private val prefix = ""

        // Each character is XORed with a fixed key and with its index.
        @JvmStatic
        fun decodeString(cipher: String): String {
            val builder = StringBuilder()
            for (i in cipher.indices) {
                val c = cipher[i].code
                val decoded = (i % 0xFFFF) xor (c xor 0x1C7F)
                builder.append(decoded.toChar())
            }
            return builder.toString()
        }
    }
}
