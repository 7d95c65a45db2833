// Stand-in for Play Integrity's IntegrityManager (Google Play services are not here): answers a token
// made from the request's nonce (its URL-safe Base64), or an IntegrityServiceException with the code
// that a test sets in errorCode for the next requests (0: none).
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class IntegrityManager {
    public static volatile int errorCode;

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        if (errorCode != 0) {
            return Tasks.forException(new IntegrityServiceException(errorCode));
        }
        byte[] nonce = request.nonce().getBytes(StandardCharsets.UTF_8);
        return Tasks.forResult(new IntegrityTokenResponse(
                Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
    }
}
