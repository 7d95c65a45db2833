/*
 * A data class pairing a name with a version string. Its toString wraps both fields in text from
 * its own XOR transform, which uses a different constant from the helper's.
 */
package com.calveria.android

data class ShieldCrossPlatformParams(
  val name: String,
  val version: String
) {

  companion object {
    // Decodes the obfuscated string literals
    @JvmStatic
    fun decodeString(s: String): String {
      val result = StringBuilder()
      for (i in s.indices) {
        result.append(((i % 0xFFFF) xor 0x59FC xor s[i].code).toChar())
      }
      return result.toString()
    }
  }

  override fun toString() = buildString {
    append(decodeString(""))
    append(name).append(decodeString(""))
    // The closing character comes from XOR of two integer constants, and toChar keeps only its low
    // 16 bits.
    append(version).append((0x281C47C3 xor 0x281C47EA).toChar())
  }
}
