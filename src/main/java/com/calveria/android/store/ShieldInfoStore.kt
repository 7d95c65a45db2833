/*
 * Fetches a shield configuration through the Fetcher, saves each field into SharedPreferences and
 * passes a string-keyed map of the same fields to the caller's callback. fetchInfo starts the
 * request. onFetchResult runs when the Fetcher reports back and reads the parsed config from the
 * same ShieldConfigRequest instance, so that request object is the state the two methods share.
 * Preference keys and most map keys come from decodeString and are computed once when the instance
 * is built. clearPrefs removes exactly the keys a successful fetch writes, and a null prefs turns
 * both saving and clearing into no-ops while callbacks still fire.
 */
package com.calveria.android.store

import android.content.SharedPreferences
import com.calveria.android.ShieldCallback
import com.calveria.android.internal.ShieldConfig
import com.calveria.android.logging.Logger
import com.calveria.android.request.Fetcher
import com.calveria.android.request.ShieldConfigRequest

class ShieldInfoStore(
    private val configRequest: ShieldConfigRequest,
    private val fetcher: Fetcher,
    private val prefs: SharedPreferences?
) : StatusProvider {

    /**
     * Each key is decoded once at construction, and the same names are used for writing, removing
     * and most entries of the result map.
     */
    private val keyEnabled = decodeString("")
    private val keyVersion = decodeString("")
    private val keyCheckRoot = decodeString("")
    private val keyDebugMode = decodeString("")
    private val keyRetryCount = decodeString("")
    private val keyTimestamp = decodeString("")
    private val keyHosts = decodeString("")
    private val keySuspicious = decodeString("")
    private val keyPort = decodeString("")
    private val keyTimeoutMs = decodeString("")
    private val keyBaseUrl = decodeString("")
    private val keyAltered = decodeString("")

    /**
     * Each key is removed through its own editor with apply, so the removals are queued one by one
     * rather than committed as a single batch.
     */
    override fun clearPrefs() {
        prefs?.edit()?.remove(keyEnabled)?.apply()
        prefs?.edit()?.remove(keyVersion)?.apply()
        prefs?.edit()?.remove(keyCheckRoot)?.apply()
        prefs?.edit()?.remove(keyDebugMode)?.apply()
        prefs?.edit()?.remove(keyRetryCount)?.apply()
        prefs?.edit()?.remove(keyTimestamp)?.apply()
        prefs?.edit()?.remove(keyHosts)?.apply()
        prefs?.edit()?.remove(keySuspicious)?.apply()
        prefs?.edit()?.remove(keyPort)?.apply()
        prefs?.edit()?.remove(keyTimeoutMs)?.apply()
        prefs?.edit()?.remove(keyBaseUrl)?.apply()
        prefs?.edit()?.remove(keyAltered)?.apply()
    }

    /**
     * Returns at once. The outcome arrives later through onFetchResult, which the Fetcher's
     * completion lambda calls with the result.
     */
    override fun fetchInfo(callback: ShieldCallback<Map<String, String>>?) {
        fetcher.fetch(configRequest) { result ->
            onFetchResult(result, callback)
        }
    }

    /**
     * A non-SUCCESS result calls onFailure. A SUCCESS with no error saves and reports the config.
     * A SUCCESS that still carries an error, and any Throwable, both call onSuccess with a fixed
     * fallback map instead.
     */
    private fun onFetchResult(
        result: Fetcher.Result,
        callback: ShieldCallback<Map<String, String>>?
    ) {
        Logger.getInstance().log(decodeString(""))
        try {
            if (result != Fetcher.Result.SUCCESS) {
                // Whatever getError() holds, possibly null, goes to onFailure, and nothing is
                // written to prefs.
                callback?.onFailure(configRequest.getError())
                return
            }
            Logger.getInstance().log(decodeString(""))
            // The request's error is checked even after SUCCESS, because a completed fetch can
            // still carry an error.
            if (configRequest.getError() == null) {

                val config: ShieldConfig = configRequest.getConfig()

                // Writes come before the callback, and apply updates the in-memory preferences at
                // once, so a caller reading prefs inside onSuccess sees the new values.
                prefs?.edit()?.putBoolean(keyEnabled, config.isEnabled)?.apply()
                prefs?.edit()?.putInt(keyVersion, config.version)?.apply()
                prefs?.edit()?.putBoolean(keyCheckRoot, config.isCheckRoot)?.apply()
                prefs?.edit()?.putBoolean(keyDebugMode, config.isDebugMode)?.apply()
                prefs?.edit()?.putLong(keyTimestamp, config.syncTime)?.apply()
                prefs?.edit()?.putInt(keyRetryCount, config.retryCount)?.apply()
                // hosts is copied into a Set, so duplicate hosts collapse and their order is lost.
                prefs?.edit()?.putStringSet(keyHosts, config.hosts.toSet())?.apply()
                prefs?.edit()?.putBoolean(keySuspicious, config.isSuspicious)?.apply()
                prefs?.edit()?.putInt(keyPort, config.port)?.apply()
                prefs?.edit()?.putInt(keyTimeoutMs, config.timeoutMs)?.apply()
                prefs?.edit()?.putString(keyBaseUrl, config.baseUrl)?.apply()
                prefs?.edit()?.putBoolean(keyAltered, config.isAltered)?.apply()

                // Every value becomes text: booleans as true or false, numbers in decimal, and
                // hosts in the list's toString form.
                val map = HashMap<String, String>()
                // These three entries use freshly decoded keys rather than the key fields.
                map.put(decodeString(""), config.isCheckRoot.toString())
                map.put(decodeString(""), config.isEnabled.toString())
                map.put(decodeString(""), config.version.toString())
                map.put(keyDebugMode, config.isDebugMode.toString())
                map.put(keyRetryCount, config.retryCount.toString())
                map.put(keyTimestamp, config.syncTime.toString())
                map.put(keyHosts, config.hosts.toString())
                map.put(keySuspicious, config.isSuspicious.toString())
                map.put(keyPort, config.port.toString())
                map.put(keyTimeoutMs, config.timeoutMs.toString())
                map.put(keyBaseUrl, config.baseUrl)
                map.put(keyAltered, config.isAltered.toString())

                callback?.onSuccess(map)

                return
            }

            // The fallback has the same set of map keys as the success map, with decoded default
            // values and an empty list's text for hosts, and prefs are left untouched.
            val map = HashMap<String, String>()
            map.put(decodeString(""), decodeString(""))
            map.put(decodeString(""), decodeString(""))
            map.put(decodeString(""), decodeString(""))
            map.put(keyDebugMode, decodeString(""))
            map.put(keyRetryCount, decodeString(""))
            map.put(keyTimestamp, decodeString(""))
            map.put(keyHosts, listOf<String>().toString())
            map.put(keySuspicious, decodeString(""))
            map.put(keyPort, decodeString(""))
            map.put(keyTimeoutMs, decodeString(""))
            map.put(keyBaseUrl, decodeString(""))
            map.put(keyAltered, decodeString(""))

            callback?.onSuccess(map)

            // The error is logged only after the callback has run.
            Logger.getInstance().logError(configRequest.getError())
            return
        }catch (t: Throwable){
            Logger.getInstance().logError(t)
            val map = HashMap<String, String>()
            map.put(decodeString(""), decodeString(""))
            map.put(decodeString(""), decodeString(""))
            map.put(decodeString(""), decodeString(""))
            map.put(keyDebugMode, decodeString(""))
            map.put(keyRetryCount, decodeString(""))
            map.put(keyTimestamp, decodeString(""))
            map.put(keySuspicious, decodeString(""))
            map.put(keyHosts, listOf<String>().toString())
            map.put(keyPort, decodeString(""))
            map.put(keyTimeoutMs, decodeString(""))
            map.put(keyBaseUrl, decodeString(""))
            map.put(keyAltered, decodeString(""))

            callback?.onSuccess(map)

        }
    }


    companion object {

        /**
         * Read only by decodeString. Each entry is XORed with a fixed literal there to derive
         * shift amounts, the mask and the start index, so changing any entry changes every decoded
         * key.
         */
        private val xorKeys: LongArray = longArrayOf(
            1827892889L,
            1604394932L,
            2060415669L,
            1048171666L,
            1253334750L,
            1584206048L
        )

        // Decodes an obfuscated string by mixing each char with a 16-bit shift-register keystream.
        @JvmStatic
        fun decodeString(s: String): String {
            // state is a shift register. Each round XORs several right-shifted copies of it, masks
            // the result into one feedback bit, then shifts state right and inserts that bit
            // higher up. toChar().code keeps state within 16 bits.
            var state = xorKeys[1].toInt() xor 0x5fa12a6d
            val out = StringBuilder()
            var x = xorKeys[0].toInt() xor 0x6cf36e99
            while (x < s.length) {
                val bit = (((state shr (xorKeys[0].toInt() xor 0x6cf36e99))
                        xor (state shr (xorKeys[2].toInt() xor 0x7acf72b7))
                        xor (state shr (xorKeys[3].toInt() xor 0x3e79d491))
                        xor (state shr 5))
                        and (xorKeys[4].toInt() xor 0x4ab45edf)).toChar()
                state = ((state shr (xorKeys[4].toInt() xor 0x4ab45edf))
                        or (bit.code shl (xorKeys[5].toInt() xor 0x5e6d10ef))).toChar().code

                // step reuses the feedback mask constant. The output char mixes the input code
                // with the current state through sums and bitwise NOT/OR, and toChar truncates the
                // result to 16 bits.
                val step = xorKeys[4].toInt() xor 0x4ab45edf
                val code = s[x].code
                val sum = code + state
                val notBoth = code.inv() or state.inv()
                out.append((step + sum + notBoth - (sum - (step + sum + notBoth))).toChar())

                // The index advance is built from sums and bitwise operations of step and x rather
                // than a plain increment, and the loop ends once x reaches s.length.
                val invertedIndex = x.inv()
                val correction = (step + x) - ((step + x + step) + (step.inv() or invertedIndex))
                x = x + step + step + (step.inv() or invertedIndex) + correction
            }
            return out.toString()
        }
    }
}
