/*
 * Stateless helpers: system service and permission checks, id and library availability tests, hex
 * encoding, one blocking HTTP request, and the thread pool type that Shield runs its work on.
 */
package com.calveria.android.internal

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.calveria.android.IdSource
import com.calveria.android.request.Fetcher
import com.calveria.android.request.RequestConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ContextUtils {

    fun getService(context: Context, name: String): Any? = context.getSystemService(name)

    fun hasPermission(context: Context, permission: String) =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * False when location is off or when the service is not a LocationManager.
     */
    fun isLocationEnabled(context: Context) =
        (getService(context, Context.LOCATION_SERVICE) as? LocationManager)?.isLocationEnabled ?: false

    /** Whether the device's own id can be read. */
    fun isDeviceIdAvailable(context: Context) = IdSource.from(context).fetchId().isNotEmpty()

    /** Whether the androidx advertising id library is in the app. */
    fun isAdvertisingAvailable() = try {
        // Only loads the class to see whether it exists; any failure other than
        // ClassNotFoundException propagates.
        Class.forName("androidx.ads.identifier.AdvertisingIdClient")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes written as their unsigned
     * value; bytes 10 and -1 give "0aff".
     */
    fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** Runs [config]'s request against [target] and returns the response body. */
    fun executeRequest(target: String, config: RequestConfig): String {
        // A malformed target throws MalformedURLException before any connection opens, and a
        // non-HTTP target fails the cast.
        val connection = URL(target).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = config.method
            connection.connectTimeout = config.timeoutMs
            connection.readTimeout = config.timeoutMs
            config.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Reading inputStream throws IOException for an error status, so this returns only a
            // successful response body.
            return Fetcher().readStream(connection.inputStream)
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            connection.disconnect()
        }
    }

    /** A pool of [count] threads named [name]. */
    class NamedExecutor(count: Int, name: String) : ThreadPoolExecutor(
        count, count, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), { Thread(it, name).apply { isDaemon = true } }
    )
}
