/*
 * Static helpers that return device facts as plain values: a guess at whether this is an emulator
 * from Build fields, a one-line device description, and the installer of a package looked up
 * through the running AppActivity.
 */
package org.cocos2dx.cpp;

import android.os.Build;

public class DeviceInfoInterface {
    public static Boolean isLikelyEmulator() {
        // The tests are ORed, so one matching field is enough. A real device whose build strings
        // match any of them is also reported as an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    public static String getDeviceInfo() {
        return "manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", device=" + Build.DEVICE
                + ", sdk=" + Build.VERSION.SDK_INT + ", release=" + Build.VERSION.RELEASE;
    }

    /**
     * The package of the store that installed the given package, or "unknown".
     */
    public static String getPackageInstallationSource(String packageName) {
        // Without a live activity there is no PackageManager to ask. A null installer or any
        // failed lookup also gives unknown.
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return "unknown";
        }
        try {
            String installer = activity.getPackageManager().getInstallerPackageName(packageName);
            return installer == null ? "unknown" : installer;
        } catch (Exception e) {
            return "unknown";
        }
    }
}
