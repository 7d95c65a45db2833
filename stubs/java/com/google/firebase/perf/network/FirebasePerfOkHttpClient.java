// Stand-in for Firebase Performance's OkHttp wrapper (Google's service is not here): enqueues the call
// with its callback and measures nothing.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
