/*
 * Posts the JSON data as the body and keeps either the parsed answer or the error, for the caller
 * to read once Fetcher returns.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import org.json.JSONObject
import java.util.UUID

/**
 * Sends the device data, signed, and keeps the server's device result or the failure.
 */
class LogRequest(private val url: String, private val token: String, private val data: JSONObject) : BaseRequest() {

    var result: JSONObject? = null
        private set

    var error: ShieldException? = null
        private set

    override fun getUrl() = url

    /**
     * A new random UUID serves as the salt on every call, so each send carries a different
     * signature.
     */
    override fun getHeaders() = HashMap(buildHeaders(UUID.randomUUID().toString(), token))

    override fun getBody() = data.toString()

    override fun parseResponse(response: String) {
        result = JSONObject(response)
    }

    override fun onError(error: ShieldException) {
        this.error = error
    }
}
