/*
 * Work runs on one daemon thread. The config fetch and monitor start are queued before the first
 * device send, so they finish first, and every later send, from sendDeviceSignature or from the
 * monitor through shouldSendSignature, queues behind them. collect gathers each collector's output
 * under its own key, and part keeps one failure from losing the rest. The request's result or
 * error reaches the callback through the main-thread Handler. The companion holds a process-wide
 * instance that callers set themselves.
 */
package com.calveria.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.calveria.android.cache.AppProbe
import com.calveria.android.cache.CollectionTask
import com.calveria.android.cache.DataCollector
import com.calveria.android.cache.DeviceInfoCollector
import com.calveria.android.cache.JsonStore
import com.calveria.android.cache.LocationTracker
import com.calveria.android.cache.SecurityMonitor
import com.calveria.android.cache.SignatureReader
import com.calveria.android.cache.StorageCollector
import com.calveria.android.detection.SecurityGuard
import com.calveria.android.identifier.AdvertisingIdProvider
import com.calveria.android.identifier.AppSetIdProvider
import com.calveria.android.internal.ContextUtils
import com.calveria.android.internal.NativeUtils
import com.calveria.android.listener.SignalListener
import com.calveria.android.logging.Logger
import com.calveria.android.request.Fetcher
import com.calveria.android.request.LogRequest
import com.calveria.android.request.ShieldConfigRequest
import com.calveria.android.root.Detector
import com.calveria.android.root.RootCheckTask
import com.calveria.android.shieldsignature.ShieldSignatureGenerator
import com.calveria.android.store.ShieldInfoStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Shield device check. Building it starts the signature clock with the secret key; then, on
 * its own thread, it fetches the config into the SDK's preferences, starts the monitor, runs the
 * checks and collectors and sends the device data, signed, to the Shield server. The server's
 * device result (or the failure) goes to the registered callback on the main thread.
 * The server's address is the system property [SERVER_URL_PROPERTY].
 */
class Shield private constructor(
    private val context: Context,
    private val token: String,
    private val callback: ShieldCallback<JSONObject>?
) : SignalListener {

    /**
     * Shared by the monitor and every native-backed collector in collect.
     */
    private val nativeUtils = NativeUtils()
    private val fetcher = Fetcher()
    private val monitor = SecurityMonitor(nativeUtils)
    /**
     * With one thread, queued jobs run strictly in the order they were submitted.
     */
    private val executor = ContextUtils.NamedExecutor(1, "Shield")
    /**
     * Outcomes are posted here, so registered callbacks run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    class Builder(private val context: Context, private val token: String, private val secretKey: String) {
        private var callback: ShieldCallback<JSONObject>? = null

        fun registerDeviceShieldCallback(callback: ShieldCallback<JSONObject>) = apply { this.callback = callback }

        fun build(): Shield {
            // Runs before the Shield exists, so the signature generator is ready before the first
            // request is built on the executor.
            ShieldSignatureGenerator.initialize(context, secretKey)
            // Keeps applicationContext rather than the given context, so an Activity passed in is
            // not held for the life of the Shield.
            return Shield(context.applicationContext, token, callback).also { it.start() }
        }
    }

    private fun start() {
        executor.execute {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The outcome is only logged. A failed config fetch does not stop the monitor from
            // starting or the device send from running.
            ShieldInfoStore(ShieldConfigRequest(url("config"), token), fetcher, prefs).fetchInfo(
                object : ShieldCallback<Map<String, String>> {
                    override fun onSuccess(result: Map<String, String>) = Logger.getInstance().log("config", result)
                    override fun onFailure(exception: ShieldException) = Logger.getInstance().logError(exception)
                })
            monitor.startMonitoring(this)
        }
        // Queued after the job above on the same single thread, so it runs only after the config
        // fetch and monitor start.
        sendDeviceSignature("")
    }

    /** Sends the device data again, marked with the screen it was asked from. */
    fun sendDeviceSignature(screen: String) {
        executor.execute {
            // runBlocking holds the executor thread until every collector finishes, so later
            // queued sends wait behind this one.
            val request = LogRequest(url("device"), token, runBlocking { collect(screen) })
            fetcher.fetch(request) {}
            // Error and result are read from the request after fetch has returned. Each send calls
            // exactly one callback method, and none when no callback was registered.
            main.post {
                val error = request.error
                if (error != null) callback?.onFailure(error) else callback?.onSuccess(request.result)
            }
        }
    }

    override fun shouldSendSignature() {
        // Monitoring stops before the resend and is not restarted here, so one monitor signal
        // leads to one extra send.
        monitor.stopMonitoring()
        sendDeviceSignature("")
    }

    private suspend fun collect(screen: String): JSONObject {
        // Collectors run one after another in this order, and a collector that throws leaves its
        // key absent, not null.
        val data = JSONObject().put("screen", screen)
        val detector = Detector(nativeUtils)
        val appProbe = AppProbe(context, nativeUtils)
        part(data, "advertisingId") { AdvertisingIdProvider(context).getAdvertisingId() }
        part(data, "appSetId") { AppSetIdProvider(context).getAppSetInfoJson() }
        part(data, "signatures") { SignatureReader(context).readSignatures() }
        part(data, "threats") { SecurityGuard.detectThreats(nativeUtils) }
        part(data, "jiagu") { SecurityGuard.checkJiagu(nativeUtils) }
        // A Pair becomes a two-element array; for example, (true, "/path") turns into
        // [true,"/path"].
        part(data, "virtualSpace") { SecurityGuard.inspect(nativeUtils, context).let { JSONArray().put(it.first).put(it.second) } }
        part(data, "emulator") { SecurityGuard.probeSystem(context).let { JSONArray().put(it.first).put(it.second) } }
        // The root check runs first for its effect on detector, and its result is then read back
        // through fetchValue and parsed as JSON.
        part(data, "root") { RootCheckTask(detector).execute().let { JSONObject(detector.fetchValue()) } }
        part(data, "app") { JSONObject(JsonStore(appProbe, appProbe).store()) }
        part(data, "device") { tasks(DeviceInfoCollector(context, LocationTracker(context), TAG, nativeUtils).getCollectionTasks()) }
        part(data, "storage") { tasks(StorageCollector(context, nativeUtils).collectMediaStats()) }
        part(data, "sources") { tasks(DataCollector(AdvertisingIdProvider(context), nativeUtils).collectSources()) }
        part(data, "monitor") { tasks(monitor.collectKeyValues()) }
        return data
    }

    /** One collector's part of the data; a collector that fails leaves the others' parts in. */
    private suspend fun part(data: JSONObject, name: String, collect: suspend () -> Any?) {
        try {
            data.put(name, collect())
        } catch (t: Throwable) {
            // Catching Throwable includes cancellation and errors, so to the server a failure
            // shows only as a missing key; name tells the log which part failed.
            Logger.getInstance().logError(t, name)
        }
    }

    /**
     * Merges all tasks' maps into one flat object; when two tasks give the same key, the later one
     * wins because JSONObject.put replaces.
     */
    private suspend fun tasks(list: List<CollectionTask<*>>) = JSONObject().also { json ->
        list.forEach { task -> task.fetchTask().forEach { (key, value) -> json.put(key, value) } }
    }

    /**
     * Example: with no property set, url("device") is the default address followed by "/device".
     * The property is read on every call, so setting it changes the target of the next request.
     */
    private fun url(path: String) = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL) + "/" + path

    companion object {
        const val LOG_LEVEL = Log.DEBUG
        const val SERVER_URL_PROPERTY = "shield.server.url"
        private const val DEFAULT_SERVER_URL = "http://127.0.0.1:8087"
        private const val PREFS = "shield"
        private const val TAG = "Shield"

        @Volatile
        private var instance: Shield? = null

        @JvmStatic
        fun setSingletonInstance(shield: Shield) {
            instance = shield
        }

        @JvmStatic
        fun getInstance(): Shield = instance ?: throw IllegalStateException("Shield is not initialized")

        @JvmStatic
        fun isInitialized() = instance != null
    }
}
