/*
 * Starts with a default ShieldConfig and replaces it with the Gson-parsed answer when one arrives,
 * or stores the error. After a fetch, the caller finds either the server's config, or the default
 * beside the error.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.calveria.android.internal.ShieldConfig
import com.google.gson.Gson
import java.util.UUID

/**
 * Fetches the SDK's config from the server; keeps it, or the failure.
 */
class ShieldConfigRequest(private val url: String, private val token: String) : BaseRequest() {

    private var config = ShieldConfig()

    private var error: ShieldException? = null

    fun getConfig() = config

    fun getError() = error

    override fun getUrl() = url

    override fun getHeaders() = HashMap(buildHeaders(UUID.randomUUID().toString(), token))

    override fun parseResponse(response: String) {
        config = Gson().fromJson(response, ShieldConfig::class.java)
    }

    override fun onError(error: ShieldException) {
        this.error = error
    }
}
