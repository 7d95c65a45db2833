/*
 * Resolves one device identifier string on the IO dispatcher within a 3000 ms limit and returns a
 * marker string instead of throwing. If ContextUtils reports a device id, IdSource supplies it.
 * Otherwise the platform advertising ID client is tried, and IdSource is the last resort.
 */
package com.calveria.android.identifier

import android.content.Context
import androidx.ads.identifier.AdvertisingIdClient
import com.calveria.android.IdSource
import com.calveria.android.internal.ContextUtils
import com.calveria.android.logging.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * @suppress
 */
internal class AdvertisingIdProvider(val context: Context) {

  companion object {
    // Decodes the obfuscated string literals
    @JvmStatic
    fun decodeString(s: String): String {
      val result = StringBuilder()
      for (i in s.indices) {
        result.append(((i % 0xFFFF) xor 0x325E xor s[i].code).toChar())
      }
      return result.toString()
    }
  }

  private val GET_ADVERTISING_ID_TIMEOUT_MS = 3000L
  private val DISABLED = "disabled"
  private val ERROR = "error"

  /**
   * Every path yields a string: an id, DISABLED when the last-resort IdSource throws, or ERROR for
   * an empty id or a caught exception. The outer catch also turns the timeout from withTimeout
   * into ERROR.
   */
  suspend fun getAdvertisingId(): String = withContext(Dispatchers.IO) {
    try {
      withTimeout(GET_ADVERTISING_ID_TIMEOUT_MS) {
        try {
          if (ContextUtils.isDeviceIdAvailable(context)) {
            val id = IdSource.from(context).fetchId()
            if (id.isEmpty()) ERROR else id
          } else {
            if (ContextUtils.isAdvertisingAvailable() && AdvertisingIdClient.isAdvertisingIdProviderAvailable(context)) {
              // The future's get carries its own 3000 ms bound, because withTimeout only cancels
              // at suspension points and cannot end this blocking wait.
              val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context).get(GET_ADVERTISING_ID_TIMEOUT_MS, TimeUnit.MILLISECONDS)
              val id = adInfo.id
              if (id.isEmpty()) ERROR else id
            } else {
              // Unlike the first branch, an empty id here is returned as is. An exception here
              // becomes DISABLED rather than ERROR and is not logged.
              try {
                IdSource.from(context).fetchId()
              } catch (_: Exception) {
                DISABLED
              }
            }
          }
        } catch (e: Exception) {
          Logger.getInstance().error(e)
          ERROR
        }
      }
    } catch (e: Exception) {
      ERROR
    }
  }
}
