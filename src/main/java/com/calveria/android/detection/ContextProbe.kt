package com.calveria.android.detection

import android.content.Context
import android.util.Pair
import com.calveria.android.internal.NativeUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Looks for the app running in a virtual space (a cloner): its data folder outside the system's
 * places for apps, or the native check. The answer, and the data folder.
 */
class ContextProbe(private val context: Context, private val nativeUtils: NativeUtils) :
    suspend (CoroutineScope) -> Pair<Boolean, String> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, String> {
        val dataDir = context.applicationInfo.dataDir ?: ""
        val own = Regex("(/data/(data|user(_de)?/\\d+)|/mnt/expand/[^/]+/user(_de)?/\\d+)/" + Regex.escape(context.packageName))
        val virtual = !own.matches(dataDir) || (NativeUtils.isLibraryLoaded() && nativeUtils.isGboxDetected())
        return Pair(virtual, dataDir)
    }
}
