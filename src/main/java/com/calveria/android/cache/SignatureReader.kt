package com.calveria.android.cache

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.text.TextUtils
import com.calveria.android.detection.SecurityGuard
import com.calveria.android.logging.Logger

internal class SignatureReader(private val context: Context) {
    suspend fun readSignatures(): String {
        val signatures = ArrayList<String>()
        try {
            var sigs: Array<Signature>? = null

            val packageManager: PackageManager = context.packageManager
            val packageName: String = context.packageName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val pkgInfo =
                        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    sigs = pkgInfo.signingInfo?.apkContentsSigners
                } catch (ex: Throwable) {
                    Logger.getInstance(AppProbe.tag()).log(ex)
                    return ""
                }
            }

            if (sigs == null) {
                sigs = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }

            if (sigs != null) {
                for (sig in sigs) {
                    val digestValue = SecurityGuard.digest(sig.toByteArray(), AppProbe.tag())
                    if (!TextUtils.isEmpty(digestValue)) {
                        signatures.add(digestValue)
                    }
                }
            }

            return TextUtils.join(",", signatures)
        } catch (e: Throwable) {
            Logger.getInstance(AppProbe.tag()).log(e)
            return ""
        }
    }
}
