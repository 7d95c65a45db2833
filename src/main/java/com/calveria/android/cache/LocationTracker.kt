package com.calveria.android.cache

import android.content.Context
import android.location.LocationManager

/**
 * Tells whether the device's last known location came from a mock provider.
 */
class LocationTracker(private val context: Context) {
    fun isMockLocation(): Boolean = try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getProviders(true).any { manager.getLastKnownLocation(it)?.isMock == true }
    } catch (e: SecurityException) {
        false
    }
}
