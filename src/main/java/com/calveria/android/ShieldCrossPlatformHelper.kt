/*
 * Holds one process-wide ShieldCrossPlatformParams value behind static accessors. It also offers a
 * reversible per-character XOR transform of strings.
 */
package com.calveria.android

object ShieldCrossPlatformHelper {

  /**
   * This stays null until setCrossPlatformParameters is first called, and each later call replaces
   * the earlier value.
   */
  private var crossPlatformParams: ShieldCrossPlatformParams? = null

  @JvmStatic
  fun getCrossPlatformParameters(): ShieldCrossPlatformParams? {
    return crossPlatformParams
  }

  @JvmStatic
  fun setCrossPlatformParameters(params: ShieldCrossPlatformParams) {
    crossPlatformParams = params
  }

  // Decodes the obfuscated string literals
  @JvmStatic
  fun decodeString(s: String): String {
    val result = StringBuilder()
    for (i in s.indices) {
      // Each character is XORed with 0x5FD5 and its index modulo 0xFFFF, so running the result
      // through again restores the input.
      result.append(((i % 0xFFFF) xor 0x5FD5 xor s[i].code).toChar())
    }
    return result.toString()
  }
}
