/*
 * Describes a JSON GET request that also records the last error it handled: handleError logs the
 * failure and then stores it for getError, while setExtras supplies the map that getExtras
 * returns.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.calveria.android.logging.Logger

internal class ErrorReportRequest constructor(
    private val key: String,
    private val appId: String,
    private val token: String
) : BaseRequest() {
    private var path: String = decode("")
    private var version: String = decode("")

    private var headers = hashMapOf<String, String>()
    private var extras: Map<String, Any>? = null
    private var error: ShieldException? = null

    /**
     * Each call merges buildHeaders output into the same map, so entries accumulate and equal keys
     * are overwritten.
     */
    override fun getHeaders(): HashMap<String, String> = headers.apply {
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

    /**
     * Until setExtras is called, this returns a new empty map each time.
     */
    override fun getExtras() = extras ?: LinkedHashMap<String, Any>()

    fun setExtras(extras: Map<String, Any>) {
        this.extras = extras
    }

    override fun getKey() = key

    override fun getVersion() = version

    fun setVersion(version: String?) {
        this.version = version ?: decode("")
    }

    fun getError() = error

    override fun handleError(error: ShieldException?) {
        try {
            if (error?.kind == ShieldException.Kind.HTTP) Logger.getInstance().log(
                error,
                decode(""),
                error.message, error.body
            ) else Logger.getInstance().log(
                error,
                error?.message,
            )

            // Assigned only after logging returns, so if the logger throws, the previous error
            // stays in place.
            this.error = error
        } catch (ex: Exception) {
            // logging failures are ignored
        }
    }

    companion object {
        // Each character is XORed with the fixed key 0x64DD
        @JvmStatic
        fun decode(k: String): String {
            val builder = StringBuilder()
            for (ch in k) {
                // Char codes are 16-bit, so the XOR stays in range; for example 'A' (0x41) becomes
                // 0x649C, and XORing again restores it.
                builder.append((ch.code xor 0x64DD).toChar())
            }
            return builder.toString()
        }
    }
}
