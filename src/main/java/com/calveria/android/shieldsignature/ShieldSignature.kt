/*
 * Pairs a computed signature with the timestamp and NTP flag it was derived from.
 */
package com.calveria.android.shieldsignature

data class ShieldSignature(
        val timestamp: Long,
        val isNTP: Boolean,
        val signature: String
)
