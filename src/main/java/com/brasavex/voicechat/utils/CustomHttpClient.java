package com.brasavex.voicechat.utils;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP calls to the voice chat server: each request goes to the base URL plus its path, with the
 * authorization header, and answers on the callback.
 */
public class CustomHttpClient {
    private final OkHttpClient m_client = new OkHttpClient();
    private final String m_baseUrl;
    private final String m_authorization;

    public CustomHttpClient(String baseUrl, String authorization) {
        m_baseUrl = baseUrl;
        m_authorization = authorization;
    }

    /**
     * Throws IOException, sending nothing, when the base URL and path make no HTTP URL.
     */
    public void httpCall(String path, String method, String contentType, RequestBody body, Callback callback) throws IOException {
        HttpUrl url = HttpUrl.parse(m_baseUrl + path);
        if (url == null) {
            throw new IOException("not an HTTP URL: " + m_baseUrl + path);
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", m_authorization)
                .header("Content-Type", contentType)
                .method(method, body)
                .build();
        m_client.newCall(request).enqueue(callback);
    }

    /**
     * Calls already sent still answer; the idle connections are closed.
     */
    public void dispose() {
        m_client.dispatcher().executorService().shutdown();
        m_client.connectionPool().evictAll();
    }
}
