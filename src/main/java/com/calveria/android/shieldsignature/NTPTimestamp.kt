/*
 * Holds one clock reading together with a flag marking whether it came from NTP.
 */
package com.calveria.android.shieldsignature

data class NTPTimestamp(
    val isNTP: Boolean,
    val timestamp: Long
)
