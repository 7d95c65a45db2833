/*
 * Holds mutable settings with their construction-time defaults. Every field is a public var, so
 * any holder of the instance can change it. The default for baseUrl comes from the companion's
 * per-character XOR routine.
 */
package com.calveria.android.internal

class ShieldConfig {

    var isEnabled: Boolean = true

    var isCheckRoot: Boolean = false

    var version: Int = -1

    var isDebugMode: Boolean = false

    var retryCount: Int = 300000

    var syncTime: Long = -1L

    var hosts: List<String> = emptyList()

    var isSuspicious: Boolean = false

    var timeoutMs: Int = 10000

    var port: Int = 60000

    var baseUrl: String = decodeString("")

    var isAltered: Boolean = false

    companion object {

        private fun decodeString(input: String): String {
            val out = StringBuilder()

            for (i in input.indices) {
                // fixed key mixed with the character position
                val mask = 0xA66E xor (i % 0xFFFF)
                // The mask depends only on the position and fits in 16 bits, so running this
                // routine twice returns the original input.
                out.append(((input[i].code xor mask)).toChar())
            }
            return out.toString()
        }
    }

}
