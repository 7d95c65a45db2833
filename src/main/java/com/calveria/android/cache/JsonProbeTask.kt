/*
 * Adapts a JsonProbe to a suspend function of a CoroutineScope. withTimeout throws
 * TimeoutCancellationException once timeoutMs passes.
 */
package com.calveria.android.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Runs a [JsonProbe] within [timeoutMs].
 */
class JsonProbeTask(private val probe: JsonProbe, private val timeoutMs: Long) :
    suspend (CoroutineScope) -> Map<String, Any?> {
    override suspend fun invoke(scope: CoroutineScope) = withTimeout(timeoutMs) { probe.probe() }
}
