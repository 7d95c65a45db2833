/*
 * Collects device and environment signals into string maps: network and VPN state, mock location,
 * accessibility services, device admins, running tasks, battery, debug and ADB flags, fonts,
 * display, locale and clock readings. getCollectionTasks returns CollectionTask lambdas that are
 * built but not run. When a caller runs one, it fills a fresh ConcurrentHashMap whose keys come
 * from nativeUtils.getKeyValue. Each lambda calls the companion's @JvmStatic wrappers, which
 * forward to private instance builders or to private static queries. Most builders catch their own
 * exceptions, log them through Logger and return a fallback string or false, so a failing probe
 * usually leaves the rest of its task intact.
 */
package com.calveria.android.cache

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import com.calveria.android.internal.ContextUtils
import com.calveria.android.internal.NativeUtils
import com.calveria.android.logging.Logger
import com.calveria.android.shieldsignature.ShieldSignatureGenerator
import org.json.JSONObject
import java.io.File
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The constructor only stores its collaborators. Work starts when getCollectionTasks is called and
 * the returned tasks are run.
 */
class DeviceInfoCollector(
    private val context: Context,
    private val locationTracker: LocationTracker,
    tag: String,
    private val nativeUtils: NativeUtils
) {
    /**
     * Used as the name prefix for every task and as the key that the instance builders pass to
     * Logger.getInstance.
     */
    private var logTag: String = ""
    /**
     * Returned by isMockLocationEnabled when neither location permission is granted or location
     * services are off. It starts as false.
     */
    private var mockFallback = false

    fun getNativeUtils(): NativeUtils {
        return nativeUtils
    }

    /**
     * Returns an empty list when the native library is not loaded, because every map key in every
     * task comes from nativeUtils.getKeyValue. Otherwise it returns six tasks in a fixed order.
     * Each task builds its own new map, so running two tasks never shares state between them.
     */
    fun getCollectionTasks():List<CollectionTask<*>> {
        if (!NativeUtils.isLibraryLoaded()) {
            return emptyList()
        }
        return listOf(
            CollectionTask(
                logTag + ""
            ) {
                // ConcurrentHashMap rejects null keys and values, so every value put into these
                // maps has to be a non-null string.
                val value = ConcurrentHashMap<String, String>()
                value.put(
                    nativeUtils.getKeyValue(""),
                    networkJson(this, context)
                )
                value
            },
            CollectionTask(
                logTag + ""
            ) {
                val value = ConcurrentHashMap<String, String>()
                // Both service lists are joined with the same separator, and an empty list becomes
                // an empty joined string rather than a fallback value.
                value.put(
                    nativeUtils.getKeyValue(""),
                    TextUtils.join(
                        "", enabledAccessibilityServices(this, context)
                    )
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    TextUtils.join(
                        "", installedAccessibilityServices(this, context)
                    )
                )
                value
            },
            CollectionTask(
                logTag + ""
            ) {
                val value = ConcurrentHashMap<String, String>()
                // This is the only probe that takes no collector, because getRunningTaskList needs
                // nothing but the context.
                value.put(
                    nativeUtils.getKeyValue(""),
                    getRunningTaskList(context)
                )
                value
            },
            CollectionTask(
                logTag + ""
            ) {
                val value = ConcurrentHashMap<String, String>()
                // The pair holds the joined admin package names first and the joined admin class
                // names second, and each is stored under its own key.
                val pair = deviceAdmins(this, context)
                value.put(
                    nativeUtils.getKeyValue(""),
                    pair.first
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    pair.second
                )
                value
            },
            CollectionTask(
                logTag + ""
            ) {
                val value = ConcurrentHashMap<String, String>()
                value.put(
                    nativeUtils.getKeyValue(""),
                    batteryInfo(this, context)
                )
                value
            },
            CollectionTask(
                logTag + ""
            ) {
                val value = ConcurrentHashMap<String, String>()
                value.put(
                    nativeUtils.getKeyValue(""),
                    timeToken(this)
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    debugInfo(this, context)
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    isAdbEnabled(this, context).toString()
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    fontScale(this, context)
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    ""
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    Locale.getDefault().displayLanguage
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    fontNames(this)
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    Build.VERSION.RELEASE
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    displayInfoSummary(this)
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    systemProperty(this)
                )
                value.put(
                    nativeUtils.getKeyValue(""),
                    timeZoneOffset(this)
                )
                // The NTP timestamp is added only when the generator reports a real NTP result.
                // The local wall clock below is always added, so a consumer can compare the two
                // whenever both are present.
                val ntpTime = ShieldSignatureGenerator.getNTPTime()
                if (ntpTime.isNTP) {
                    value.put(
                        nativeUtils.getKeyValue(""),
                        ntpTime.timestamp.toString()
                    )
                }
                value.put(
                    nativeUtils.getKeyValue(""),
                    System.currentTimeMillis().toString()
                )
                // The labelled return hands the map back as the lambda result, which is what the
                // bare value expression does in the other tasks.
                return@CollectionTask value
            })
    }

    /**
     * On Lollipop and later, this reads a private Typeface field by reflection, casts it to a Map
     * and appends each key followed by a separator. On older releases it lists the files of a
     * directory and keeps each file name up to the last occurrence of a decoded separator. Because
     * the check is index greater than zero, a separator in the first position does not strip the
     * name. If listFiles returns null, accessing size throws, and the catch logs the error and
     * keeps whatever was appended so far.
     */
    private fun collectFontNames(): String {
        var str = decodeString("")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                val declaredField = Typeface::class.java.getDeclaredField(decodeString(""))
                declaredField.setAccessible(true)
                val obj = declaredField[typeface] as Map<*, *>
                val it = obj.entries.iterator()
                while (it.hasNext()) {
                    val key = it.next().key as String
                    str += key + ""
                }
            } else {
                val fileArray = File(decodeString("")).listFiles()
                var i = 0
                val len = fileArray.size
                while (i < len) {
                    var name = fileArray[i].name
                    val index = name.lastIndexOf(decodeString(""))
                    if (index > 0) {
                        name = name.substring(0, index)
                    }
                    str += name + ""
                    i++
                }
            }
        } catch (e: Exception) {
            Logger.getInstance(logTag).error(e)
        }
        // Cuts off the last character, which is the separator appended after the final name, so
        // the list has no trailing separator.
        if (str.length > 0) {
            return str.substring(0, str.length - 1)
        }
        return decodeString("")
    }

    /**
     * On API 17 and later, getRealMetrics reports the full panel size including system bars, while
     * getMetrics on older releases reports the app-visible area. The diagonal in inches is
     * sqrt((width/xdpi)² + (height/ydpi)²). For example, 1080×2340 pixels at 400 dpi on both axes
     * gives sqrt(2.7² + 5.85²) ≈ 6.44. The result concatenates width, height, diagonal and
     * densityDpi, and any failure returns a decoded fallback.
     */
    private fun buildDisplayInfo(): String {
        try {
            val d = (ContextUtils.getService(
                context,
                decodeString("")
            ) as WindowManager).defaultDisplay
            val displayMetrics = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealMetrics(displayMetrics)
            } else {
                d.getMetrics(displayMetrics)
            }
            val displayInfo = DisplayInfo(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.densityDpi,
                displayMetrics.xdpi,
                displayMetrics.ydpi
            )
            val x = displayInfo.getWidth()
            val y = displayInfo.getHeight()
            val diagonal =
                sqrt(
                    (x.toDouble() / displayInfo.getXdpi()).pow(2.0) + (y.toDouble() / displayInfo.getYdpi())
                        .pow(2.0)
                )
            return x.toString() + "" + y + "" + diagonal + "" + displayInfo.getDensityDpi()
        } catch (e2: Exception) {
            Logger.getInstance(logTag).error(e2)
            return decodeString("")
        }
    }

    /**
     * Pairs two labelled clocks: elapsedRealtime, which keeps counting during deep sleep, and
     * uptimeMillis, which does not. The gap between them grows with the time the device has spent
     * asleep since boot.
     */
    private fun buildTimeToken():String {
        return try {
            this.nativeUtils.getKeyValue(decodeString("")) + SystemClock.elapsedRealtime() + this.nativeUtils.getKeyValue(
                decodeString("")
            ) + SystemClock.uptimeMillis()
        } catch (e: Exception) {
            Logger.getInstance(this.logTag).error(e)
            decodeString("")
        }
    }

    /**
     * registerReceiver with a null receiver registers nothing and returns the last sticky battery
     * intent. When no such intent exists, the method returns an empty JSON object.
     */
    private fun buildBatteryJson(context: Context):String {
        val jSONObject = JSONObject()
        try {
            val batteryStatus =
                context.registerReceiver(null, IntentFilter(decodeString("")))
            if (batteryStatus != null) {
                jSONObject.put(
                    decodeString(""),
                    batteryStatus.getIntExtra(decodeString(""), -1).toString()
                )
                jSONObject.put(
                    decodeString(""),
                    batteryStatus.getIntExtra(decodeString(""), -1).toString()
                )
                jSONObject.put(
                    decodeString(""),
                    batteryStatus.getIntExtra(decodeString(""), -1).toString()
                )
                val level = batteryStatus.getIntExtra(decodeString(""), -1)
                val scale = batteryStatus.getIntExtra(decodeString(""), -1)
                jSONObject.put(
                    decodeString(""),
                    level.toString()
                )
                jSONObject.put(
                    decodeString(""),
                    scale.toString()
                )
                // Percentage is level divided by scale. For example, 45 out of 100 gives 45.0.
                // When both extras are missing, -1/-1 gives 100.0. A scale of 0 produces Infinity
                // or NaN, because float division does not throw.
                jSONObject.put(
                    decodeString(""),
                    (level.toFloat() / scale.toFloat() * 100.0f).toString()
                )
                // When the extra is missing, this boolean defaults to true.
                jSONObject.put(
                    decodeString(""),
                    batteryStatus.getBooleanExtra(
                        decodeString(""),
                        true
                    ).toString()
                )
                // org.json treats put with a null value as removing the key, so a missing string
                // extra simply leaves this field out.
                jSONObject.put(
                    decodeString(""),
                    batteryStatus.getStringExtra(decodeString(""))
                )
                jSONObject.put(
                    decodeString(""),
                    batteryStatus.getIntExtra(
                        decodeString(""),
                        -1
                    ).toString()
                )
                // Readings below 1000 are scaled up by 1000, so a value reported in volts such as
                // 4 becomes 4000 and matches millivolt readings. A missing extra of -1 becomes
                // -1000.
                var voltage = batteryStatus.getIntExtra(decodeString(""), -1)
                if (voltage < 1000) {
                    voltage *= 1000
                }
                jSONObject.put(
                    decodeString(""),
                    voltage.toString()
                )
            }
        } catch (e: Exception) {
            Logger.getInstance(logTag).error(e)
        }
        return jSONObject.toString()
    }

    /**
     * Combines the VPN flag, the matched interface name and the mock-location flag into one JSON
     * string. Any exception replaces the whole object with a decoded fallback.
     */
    private fun buildNetworkJson(context: Context):String {
        return try {
            val jSONObject = JSONObject()
            jSONObject.put(
                nativeUtils.getKeyValue(decodeString("")),
                isVpnActive(context).toString()
            )
            jSONObject.put(
                nativeUtils.getKeyValue(decodeString("")), getActiveInterfaceName()
            )
            jSONObject.put(
                nativeUtils.getKeyValue(decodeString("")),
                isMockLocationEnabled(context).toString()
            )
            jSONObject.toString()
        } catch (e: Exception) {
            Logger.getInstance(logTag).error(e)
            decodeString("")
        }
    }

    /**
     * Two independent checks are combined with OR. The transport check needs API 23 for
     * activeNetwork plus a permission. The interface scan inspects interface names. vpnTransport
     * is assigned before the scan starts, so an exception during the scan keeps the transport
     * result.
     */
    private fun isVpnActive(context: Context):Boolean {
        var vpnTransport = false
        var vpnInterface = false
        try {
            vpnTransport = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !ContextUtils.hasPermission(
                    context,
                    decodeString("")
                )
            ) {
                false
            } else {
                val connectivityManager =
                    context.getSystemService(decodeString("")) as? ConnectivityManager
                val activeNetwork = connectivityManager?.activeNetwork
                val networkCapabilities: NetworkCapabilities? =
                    connectivityManager?.getNetworkCapabilities(activeNetwork)
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
            }
            var str = decodeString("")
            val list = Collections.list(
                NetworkInterface.getNetworkInterfaces()
            )
            // str holds the name of the most recent interface that is up, and the substring test
            // runs on every iteration. A down interface therefore re-tests the previous up name,
            // and once any test matches, vpnInterface stays true.
            for (networkInterface in list) {
                if (networkInterface.isUp) {
                    str = networkInterface.name
                }
                if (str.contains(decodeString("")) || str.contains(decodeString(""))) {
                    vpnInterface = true
                } else if (str.contains(decodeString(""))) {
                    vpnInterface = true
                }
            }
        } catch (e: Exception) {
            Logger.getInstance(logTag).errorWithMessage(
                e,
                decodeString("")
            )
        }
        return vpnTransport || vpnInterface
    }

    /**
     * Requires one of two location permissions plus location services enabled. On API 18 and
     * later, the decision is delegated to locationTracker. Older releases read a secure setting
     * and report true whenever it differs from a decoded reference value. That includes a null
     * result. If the read throws, str keeps its initial decoded value.
     */
    private fun isMockLocationEnabled(context: Context):Boolean {
        if ((ContextUtils.hasPermission(
                context,
                decodeString("")
            ) || ContextUtils.hasPermission(
                context,
                decodeString("")
            )) && ContextUtils.isLocationEnabled(context)
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return locationTracker.isMockLocation()
            }
            var str: String? = decodeString("")
            try {
                str = Settings.Secure.getString(
                    context.getContentResolver(),
                    decodeString("")
                )
            } catch (e: Exception) {
                Logger.getInstance(logTag).errorWithMessage(
                    e,
                    decodeString("")
                )
            }
            return str != decodeString("")
        }
        return mockFallback
    }

    companion object {
        // Reverses the XOR masking applied to embedded string constants.
        @JvmStatic
        fun decodeString(s: String):String {
            // Each character code is XORed with 26934 and with its index modulo 65535, so the same
            // character decodes differently at different positions. The output has the same length
            // as the input.
            var decoded = ""
            for (i in s.indices) {
                decoded += (s[i].code xor 26934 xor (i % 65535)).toChar()
            }
            return decoded
        }

        /**
         * Tests the FLAG_DEBUGGABLE bit of the application's flags, and returns false if reading
         * them throws.
         */
        private fun isDebuggable(context: Context):Boolean {
            return try {
                (context.getApplicationContext().getApplicationInfo().flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Returns the user's text scaling factor as a string, for example 1.0 at the default size,
         * or a decoded fallback on failure.
         */
        private fun readFontScale(context: Context):String {
            return try {
                context.getResources().getConfiguration().fontScale.toString()
            } catch (e: Exception) {
                decodeString("")
            }
        }

        /**
         * Reads Settings.Global on API 17 and later and Settings.Secure before that. Only a stored
         * value of exactly 1 counts as enabled. getInt without a default throws when the setting
         * is absent, which is caught and gives false.
         */
        private fun isAdbEnabledSetting(context: Context):Boolean {
            var enabled = false
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (Settings.Global.getInt(
                            context.getContentResolver(),
                            decodeString("")
                        ) == 1
                    ) {
                        enabled = true
                    }
                    enabled
                } else {
                    if (Settings.Secure.getInt(
                            context.getContentResolver(),
                            decodeString("")
                        ) == 1
                    ) {
                        enabled = true
                    }
                    enabled
                }
            } catch (e: Exception) {
                false
            }
        }


        /**
         * Walks the interfaces the same way isVpnActive does, carrying forward the last up name.
         * It returns that name as soon as it contains any of three decoded substrings. Exceptions
         * are swallowed, and when nothing matches the method returns a decoded fallback.
         */
        private fun getActiveInterfaceName(): String {
            var str = decodeString("")
            try {
                val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                while (networkInterfaces.hasMoreElements()) {
                    val nextElement = networkInterfaces.nextElement()
                    str = if (nextElement.isUp) {
                        nextElement.name
                    } else {
                        str
                    }
                    if (str.contains(decodeString("")) || str.contains(decodeString("")) || str.contains(
                            decodeString("")
                        )
                    ) {
                        return str
                    }
                }
            } catch (unused: Exception) {
            }
            return decodeString("")
        }

        /**
         * Wraps Debug.isDebuggerConnected so that any exception is reported as false.
         */
        private fun isDebuggerConnected(): Boolean  {
            return try {
                Debug.isDebuggerConnected()
            } catch (e: Exception) {
                false
            }
        }

        /**
         * getActiveAdmins can return null when no admin is active, and that case falls through to
         * the two fallbacks. Each package and class name gets the same decoded replacement before
         * joining. An empty list uses its own fallback, and any exception returns both fallbacks.
         * Unlike the instance builders, this logs through the untagged Logger instance.
         */
        private fun queryDeviceAdmins(context: Context):Pair<String, String> {
            val noPackages = decodeString("")
            val noClasses = decodeString("")
            return try {
                val packageNames = ArrayList<String>()
                val classNames = ArrayList<String>()
                val activeAdmins = (context.getSystemService(decodeString("")) as DevicePolicyManager).getActiveAdmins()
                if (activeAdmins != null) {
                    for (componentName in activeAdmins) {
                        val packageName = componentName.packageName.replace(decodeString(""), decodeString(""))
                        val className = componentName.className.replace(decodeString(""), decodeString(""))
                        packageNames.add(packageName)
                        classNames.add(className)
                    }
                }
                Pair(
                    if (packageNames.isNotEmpty()) TextUtils.join(decodeString(""), packageNames) else noPackages,
                    if (classNames.isNotEmpty()) TextUtils.join(decodeString(""), classNames) else noClasses
                )
            } catch (e: Exception) {
                Logger.getInstance().error(e)
                Pair(noPackages, noClasses)
            }
        }

        /**
         * Asks for enabled services of every feedback type and keeps only services whose
         * application lacks FLAG_SYSTEM. If an exception occurs mid-loop, the entries gathered so
         * far are still returned.
         */
        private fun queryEnabledAccessibilityServices(context: Context):List<String> {
            val arrayList = ArrayList<String>()
            try {
                for (accessibilityServiceInfo in (context.getSystemService(decodeString("")) as AccessibilityManager).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    val serviceInfo = accessibilityServiceInfo.getResolveInfo().serviceInfo
                    if ((serviceInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                        arrayList.add(
                            serviceInfo.packageName.replace(decodeString(""), decodeString(""))
                        )
                    }
                }
                return arrayList
            } catch (e: java.lang.Exception) {
                Logger.getInstance().error(e)
                return arrayList
            }
        }

        /**
         * Same filtering as the enabled-services query, but it covers every installed
         * accessibility service whether or not it is turned on.
         */
        private fun queryInstalledAccessibilityServices(context: Context):List<String> {
            val arrayList = java.util.ArrayList<String>()
            try {
                for (accessibilityServiceInfo in (context.getSystemService(decodeString("")) as AccessibilityManager).getInstalledAccessibilityServiceList()) {
                    val serviceInfo = accessibilityServiceInfo.getResolveInfo().serviceInfo
                    if ((serviceInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                        arrayList.add(
                            serviceInfo.packageName.replace(decodeString(""), decodeString(""))
                        )
                    }
                }
                return arrayList
            } catch (e: java.lang.Exception) {
                Logger.getInstance().error(e)
                return arrayList
            }
        }

        @JvmStatic
        fun timeToken(collector: DeviceInfoCollector):String {
            return collector.buildTimeToken()
        }

        @JvmStatic
        fun networkJson(collector: DeviceInfoCollector, context: Context):String {
            return collector.buildNetworkJson(context)
        }

        @JvmStatic
        fun isAdbEnabled(collector: DeviceInfoCollector, context: Context):Boolean {
            return isAdbEnabledSetting(context)
        }

        @JvmStatic
        fun fontScale(collector: DeviceInfoCollector, context: Context):String {
            return readFontScale(
                context
            )
        }

        @JvmStatic
        fun fontNames(collector: DeviceInfoCollector):String {
            return collector.collectFontNames()
        }

        @JvmStatic
        fun enabledAccessibilityServices(
            collector: DeviceInfoCollector,
            context: Context
        ):List<String> {
            return queryEnabledAccessibilityServices(context)
        }

        @JvmStatic
        fun installedAccessibilityServices(
            collector: DeviceInfoCollector,
            context: Context
        ):List<String> {
            return queryInstalledAccessibilityServices(context)
        }

        @JvmStatic
        fun displayInfoSummary(collector: DeviceInfoCollector):String {
            return collector.buildDisplayInfo()
        }

        /**
         * Returns System.getProperty for a decoded property name, which is null when that property
         * is not set.
         */
        @JvmStatic
        fun systemProperty(collector: DeviceInfoCollector) = System.getProperty(
            decodeString("")
        )

        @JvmStatic
        fun deviceAdmins(collector: DeviceInfoCollector, context: Context):Pair<String, String> {
            return queryDeviceAdmins(context)
        }

        /**
         * getRawOffset excludes daylight saving time, and TimeUnit.convert truncates toward zero.
         * For example, +5:30 (19,800,000 ms) becomes 5, and -3:30 becomes -3.
         */
        @JvmStatic
        fun timeZoneOffset(collector: DeviceInfoCollector):String {
            return TimeUnit.HOURS.convert(
                GregorianCalendar().getTimeZone().getRawOffset().toLong(),
                TimeUnit.MILLISECONDS
            ).toString()
        }

        @JvmStatic
        fun batteryInfo(collector: DeviceInfoCollector, context: Context):String {
            return collector.buildBatteryJson(context)
        }

        /**
         * Joins the debuggable-flag result and the debugger-connected result, placed between three
         * decoded literals.
         */
        @JvmStatic
        fun debugInfo(collector: DeviceInfoCollector, context: Context):String {
            return StringBuilder(decodeString("")).append(
                isDebuggable(
                    context
                )
            ).append(decodeString("")).append(isDebuggerConnected()).append(
                decodeString("")
            ).toString()
        }

        /**
         * The permission is checked only below Lollipop. From Lollipop on, getRunningTasks returns
         * only the caller's own tasks. Each entry is the base activity's short string, a colon and
         * numRunning, and a null base activity appends "null". Any Throwable, including a
         * SecurityException, yields a decoded fallback.
         */
        @JvmStatic
        fun getRunningTaskList(context: Context):String {
            return try {
                val arrayList = java.util.ArrayList<String>()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !ContextUtils.hasPermission(
                        context,
                        decodeString("")
                    )
                ) {
                    return decodeString("")
                }
                val runningTasks =
                    (context.getSystemService(decodeString("")) as ActivityManager).getRunningTasks(
                        Int.MAX_VALUE
                    )
                for (runningTaskInfo in runningTasks) {
                    arrayList.add(
                        StringBuilder().append(runningTaskInfo.baseActivity?.toShortString()).append(':')
                            .append(runningTaskInfo.numRunning).toString()
                    )
                }
                TextUtils.join(decodeString(""), arrayList)
            } catch (th: Throwable) {
                decodeString("")
            }
        }
    }
}
