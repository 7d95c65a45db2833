package com.calveria.android.shieldsignature

import android.content.Context
import com.calveria.android.sheildsignature.ntp.NtpClock
import java.security.GeneralSecurityException

object ShieldSignatureGenerator {
    /**
     * Set by initialize; while it is unset, getShieldSignature gives an empty signature.
     */
    private lateinit var secretKey :String;

    @JvmStatic
    fun getNTPTime(): NTPTimestamp {

        return NtpClock.now()
    }
    @JvmStatic
    fun getShieldSignature(salt:String): ShieldSignature {
        val ts = NtpClock.now()
        // the timestamp is digested with the secret key, then the result with the salt
        val signature = try {
            SignatureDigest.digest(salt, SignatureDigest.digest(ts.timestamp.toString(), secretKey))
        } catch (exception: GeneralSecurityException) {
            ""
        } catch (exception: UninitializedPropertyAccessException) {
            ""
        }
        // A failed digest yields an empty signature instead of throwing.
        return ShieldSignature(
                timestamp = ts.timestamp,
                isNTP = ts.isNTP,
                signature = signature
        )
    }

    @JvmStatic
    fun initialize(context: Context,secretKey: String){
        this.secretKey = secretKey;
        try{
            NtpClock.initClock(context = context)
        }catch (exception:Exception){
            // a clock that fails to start leaves signatures on the system time
        }
    }
}
