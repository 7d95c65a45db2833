/*
 * Describes a JSON GET request: the key and token feed the headers, path and version fall back to
 * a decoded constant when set to null, and failures go to the shared logger.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.calveria.android.logging.Logger

internal class ConfigRequest constructor(
    private val key: String,
    private val appId: String,
    private val token: String
) : BaseRequest() {
    private var path: String = decode("")
    private var version: String = decode("")

    private var headers = hashMapOf<String, String>()
    private var extras: Map<String, Any>? = null

    /**
     * Merges buildHeaders output into the same map on each call, so earlier entries stay and equal
     * keys are overwritten.
     */
    override fun getHeaders() = headers.apply {
        putAll(buildHeaders(key, token))
    }

    override fun getPath() = path

    fun setPath(path: String?) {
        this.path = path ?: decode("")
    }

    override fun setExtra(extra: String?) {
        // no-op
    }

    override fun getName() = decode("")

    override fun getMethod() = BaseRequest.HttpMethod.GET

    override fun getFormat() = BaseRequest.ContentFormat.JSON

    override fun getExtras() = extras ?: LinkedHashMap<String, Any>()

    override fun getKey() = key

    override fun getVersion(): String {
        return version
    }

    fun setVersion(version: String?) {
        this.version = version ?: decode("")
    }

    /**
     * HTTP-kind errors are logged with message and body; other kinds or a null e are logged with
     * message only; exceptions thrown by the logger are swallowed.
     */
    override fun handleError(e: ShieldException?) {
        try {
            if (e?.kind == ShieldException.Kind.HTTP) Logger.getInstance().log(
                e,
                decode(""),
                e.message, e.body
            ) else Logger.getInstance().log(
                e,
                e?.message,
            )
        } catch (ex: Exception) {
            // logging failures are ignored
        }
    }

    companion object {
        // Each character is XORed with the next state of a 16-bit LFSR seeded with 0x5271
        @JvmStatic
        fun decode(k: String): String {
            var state = 0x5271
            val builder = StringBuilder()
            for (ch in k) {
                // Feedback XORs bits 0, 2, 3 and 5; from seed 0x5271 that is 1^0^0^1 = 0, so the
                // state advances to 0x2938 before the first character is XORed.
                val bit = (state xor (state shr 2) xor (state shr 3) xor (state shr 5)) and 1
                state = ((state shr 1) or (bit shl 15)) and 0xFFFF
                builder.append((ch.code xor state).toChar())
            }
            return builder.toString()
        }
    }
}
