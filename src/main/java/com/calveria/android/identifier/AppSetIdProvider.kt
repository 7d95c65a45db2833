/*
 * Collects the App Set ID scope and id into a JSON string. The constructor starts the Play
 * services request at once. getAppSetInfoJson then attaches a completion listener that fills the
 * JSON and releases a latch, and it waits up to 500 ms for that latch. If the task fails or has
 * not completed within that wait, the returned JSON lacks those keys.
 */
package com.calveria.android.identifier

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Task
import com.calveria.android.Shield
import com.calveria.android.internal.InternalLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * @suppress
 */
internal class AppSetIdProvider(context: Context) {

  companion object {
    // Decodes the obfuscated string literals with a 16-bit LFSR key stream
    @JvmStatic
    fun decodeString(s: String): String {
      var state = 0xC9C3
      val result = StringBuilder()
      for (j in s.indices) {
        // The feedback bit comes from state bits 0, 2, 3 and 5 and enters at bit 15 as the state
        // shifts right. Each character is XORed with the new state, which never depends on the
        // input, so reapplying the stream restores the input.
        val bit = (state xor (state shr 2) xor (state shr 3) xor (state shr 5)) and 1
        state = (state shr 1) or (bit shl 15)
        result.append((s[j].code xor state).toChar())
      }
      return result.toString()
    }

    /**
     * This runs on completion. task.result throws for a failed task, so nothing is written then,
     * and finally releases the waiting caller either way.
     */
    private fun handleResult(json: JSONObject, provider: AppSetIdProvider, latch: CountDownLatch, task: Task<*>) {
      try {
        val result = task.result as AppSetIdInfo
        val scope = result.scope
        val id = result.id
        json.put(provider.scopeKey, scope)
        json.put(provider.idKey, id)
      } catch (e: Exception) {
        // no-op
      } finally {
        latch.countDown()
      }
    }
  }

  private var client: AppSetIdClient
  private var task: Task<AppSetIdInfo>
  private val scopeKey = decodeString("")
  private val idKey = decodeString("")

  init {
    client = AppSet.getClient(context.applicationContext)
    // The request is issued once per instance, and every call to getAppSetInfoJson listens on this
    // same task.
    task = client.appSetIdInfo
  }

  fun getAppSetInfoJson(): Any {
    val json = JSONObject()
    try {
      val latch = CountDownLatch(1)
      task.addOnCompleteListener { handleResult(json, this, latch, it) }
      try {
        // The await result is ignored, so after 500 ms the method returns whatever the JSON holds
        // by then.
        latch.await(500L, TimeUnit.MILLISECONDS)
      } catch (e: Exception) {
        InternalLogger.forLevel(Shield.LOG_LEVEL).log(e, decodeString(""))
      }
    } catch (e: Exception) {
      // no-op
    }
    // A String is returned even though the declared type is Any.
    return json.toString()
  }
}
