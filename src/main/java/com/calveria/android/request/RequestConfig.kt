package com.calveria.android.request

/**
 * How a plain request is made: its method, headers and timeout.
 */
class RequestConfig(
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val timeoutMs: Int = 8000
)
