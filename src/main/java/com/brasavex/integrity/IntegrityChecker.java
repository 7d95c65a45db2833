/*
 * Asks the Play Integrity API for a token for a given flow id and hands each outcome to native
 * code through nativeOnIntegrityCheckResult. A success passes true with the token, and a failure
 * passes false with a numeric error code or an exception message. init must run first to create
 * the shared static manager. Each flow gets its own Retryer, which is carried through delayed
 * re-requests on the main thread, so the attempt count builds up across one flow. Unexpected
 * failures are also recorded to Crashlytics.
 */
package com.brasavex.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brasavex.utils.Retryer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;

public class IntegrityChecker {
    // Play Integrity error codes that are worth retrying
    private static final Set<Integer> DEFAULT_RETRYABLE_ERROR_CODES = new HashSet<>(Arrays.asList(-8, -12, -100, -17));
    /**
     * Stays null until init runs; every attempt checks it and reports a failure instead of
     * requesting.
     */
    private static IntegrityManager integrityManager;

    public static void init(AppActivity activity) {
        integrityManager = IntegrityManagerFactory.create(activity);
    }

    private static Retryer createDefaultRetryer() {
        // The attempt count is raised before delay() runs, and the cast truncates the power. With
        // 1000 ms and a rate of 1.6, the five possible retries wait 1000, 2000, 4000, 6000 and
        // 10000 ms.
        Retryer defaultRetryer = Retryer.createNew(1000, 5, 1.6f);
        defaultRetryer.retryOn(DEFAULT_RETRYABLE_ERROR_CODES);
        return defaultRetryer;
    }

    private static void triggerIntegrityCheck(final String flowId, final Retryer retryer) {
        if (integrityManager == null) {
            sendIntegrityCheckFailedException(new Exception("integrity manager not initialized"));
            return;
        }

        try {
            // The flow id goes in unchanged as the nonce, so every retry of one flow sends the
            // same nonce.
            IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                    .setNonce(flowId)
                    .build();

            Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(request);
            integrityTokenResponse.addOnSuccessListener((integrityTokenResp -> {

                // A null response or an empty token is only recorded to Crashlytics; no native
                // result is sent for it.
                if (integrityTokenResp == null) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("integrity token response null"));
                    return;
                }
                String token = integrityTokenResp.token();
                if (Strings.isNullOrEmpty(token)) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("integrity token empty"));
                    return;
                }
                nativeOnIntegrityCheckResult(true, token);
            }));
            integrityTokenResponse.addOnFailureListener(error -> {
                if (error instanceof IntegrityServiceException) {
                    int code = ((IntegrityServiceException)error).getErrorCode();
                    // Native code gets a false result for every failed attempt, including attempts
                    // that are then retried, so it may see several failures before a success.
                    nativeOnIntegrityCheckResult(false, "" + code);

                    if (retryer.canRetry(code)) {
                        retryer.incrAttempt();
                        // The re-request runs on the main looper and reuses this retryer, so
                        // canRetry stops the chain once five attempts have been counted.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> triggerIntegrityCheck(flowId, retryer), retryer.delay());
                    }
                } else {
                    sendIntegrityCheckFailedException(error);
                }
            });

        } catch (Exception ex) {
            // Catches exceptions thrown while building or submitting the request, before any
            // listener is attached.
            sendIntegrityCheckFailedException(ex);
        }
    }

    private static void sendIntegrityCheckFailedException(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        // The exception's message becomes the result string that native code receives.
        nativeOnIntegrityCheckResult(false, ex.getMessage());
    }

    public static void triggerIntegrityCheckFlow(final String flowId) {
        FirebaseCrashlytics.getInstance().log("triggering integrity check");
        // A fresh retryer per flow keeps separate flows from sharing one attempt count.
        triggerIntegrityCheck(flowId, createDefaultRetryer());
    }

    public static native void nativeOnIntegrityCheckResult(final boolean success, final String res);
}
