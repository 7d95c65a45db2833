package com.calveria.android.cache

import com.calveria.android.request.RequestConfig
import com.calveria.android.internal.ContextUtils
import kotlinx.coroutines.withTimeout

class TimeoutFetcher(private val target: String, private val config: RequestConfig) {
    suspend fun fetch(): String? {
        return try {
            withTimeout(8000L) { ContextUtils.executeRequest(target, config) }
        } catch (ex: Exception) {
            ""
        }
    }
}
