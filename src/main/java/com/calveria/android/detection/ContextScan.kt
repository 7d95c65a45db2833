package com.calveria.android.detection

import android.content.Context
import android.os.Build
import android.util.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * Looks for an emulator in the system's build values: the answer, and the value that showed it.
 */
class ContextScan(private val context: Context) : suspend (CoroutineScope) -> Pair<Boolean, String> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, String> {
        val values = listOf(Build.FINGERPRINT, Build.MODEL, Build.HARDWARE, Build.PRODUCT)
        val found = values.firstOrNull { value ->
            MARKS.any { value?.lowercase()?.contains(it) == true }
        }
        return Pair(found != null, found ?: "")
    }

    companion object {
        private val MARKS = listOf("generic", "emulator", "sdk_gphone", "goldfish", "ranchu", "genymotion")
    }
}
