/*
 * Turns a key and a message into a keyed SHA-256 digest, encoding both strings as UTF-8 bytes and
 * handing the raw MAC bytes to ContextUtils.toHex.
 */
package com.calveria.android.shieldsignature

import com.calveria.android.internal.ContextUtils
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 of a message with a key, in hex.
 */
object SignatureDigest {
    @JvmStatic
    fun digest(message: String, key: String): String {
        // A new Mac on each call means no Mac instance is shared between callers on different
        // threads.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return ContextUtils.toHex(mac.doFinal(message.toByteArray()))
    }
}
