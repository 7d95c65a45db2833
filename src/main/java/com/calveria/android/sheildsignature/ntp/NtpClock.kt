/*
 * Provides one process-wide clock that prefers NTP time from Kronos and falls back to the device's
 * wall clock. initClock must run first, because it creates the clock and starts a background sync.
 * Until then, or while no sync has succeeded, now() returns System.currentTimeMillis() with its
 * flag set to false.
 */
package com.calveria.android.sheildsignature.ntp

import android.content.Context
import com.lyft.kronos.AndroidClockFactory
import com.lyft.kronos.KronosClock
import com.lyft.kronos.SyncListener
import com.calveria.android.shieldsignature.NTPTimestamp

object NtpClock {

    lateinit var clock: KronosClock

    @JvmStatic
    fun initClock(context: Context) {
        clock = AndroidClockFactory.createKronosClock(
            context,
            object : SyncListener {
                override fun onStartSync(host: String) {}
                override fun onError(host: String, throwable: Throwable) {}
                override fun onSuccess(offset: Long, responseTime: Long) {}
            },
            System.getProperty("shield.ntp.hosts")?.split(",") ?: listOf(
                "time.apple.com",
                "time.google.com"
            )
        )
        clock.syncInBackground()
    }

    @JvmStatic
    fun now(): NTPTimestamp {
        return if (::clock.isInitialized) {
            val timeMs = clock.getCurrentNtpTimeMs()
            if (timeMs != null) {
                NTPTimestamp(true, timeMs)
            } else {
                NTPTimestamp(false, System.currentTimeMillis())
            }
        } else {
            NTPTimestamp(false, System.currentTimeMillis())
        }
    }

}
