/*
 * Describes a JSON request to an endpoint, with optional cache-busting by time. The URL comes from
 * a format pattern with the endpoint as its argument, optionally with the current time in
 * milliseconds appended to the pattern. The body is one of two fixed strings chosen by
 * expectedValue. parseResponse logs the raw text and keeps it as a JSONObject, while onError logs
 * and keeps the ShieldException, so callers inspect response and error after the exchange.
 */
package com.calveria.android.request;

import com.calveria.android.Shield;
import com.calveria.android.ShieldException;
import com.calveria.android.internal.LogSink;
import com.calveria.android.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JsonRequest extends BaseRequest {

    private final LogSink logger;

    private final String endpoint;

    private final String tag;

    private final String extra;

    private String version;

    private final String expectedValue;

    /**
     * Cleared when a parse begins, and set when parsing fails or onError runs.
     */
    public ShieldException error;

    /**
     * Holds the most recently parsed body, and is not reset by errors.
     */
    public JSONObject response;

    private boolean timestamped;

    public JsonRequest(
            String endpoint,
            String tag,
            String expectedValue,
            boolean timestamped,
            LogSink logger,
            String extra
    ) {
        this.endpoint = endpoint;
        this.tag = tag;
        this.expectedValue = expectedValue;
        this.logger = logger;
        this.timestamped = timestamped;
        this.extra = extra;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> hashMap = new HashMap<>();
        // Copies buildHeaders' result into a fresh map, so callers may change it without touching
        // shared state.
        hashMap.putAll(buildHeaders(endpoint, extra));
        return hashMap;
    }

    @Override
    public String getBody() {
        // The match ignores case when choosing between the two body strings.
        return decryptString("").equalsIgnoreCase(this.expectedValue) ? decryptString("") : decryptString("");
    }

    @Override
    public String getUrl() {
        if (this.timestamped) {
            // The timestamp is appended to the pattern before formatting, so each call yields a
            // different URL.
            return String.format(decryptString("") + System.currentTimeMillis(), this.endpoint);
        } else {
            return String.format(decryptString(""), this.endpoint);
        }
    }

    @Override
    public HttpMethod getKind() {
        return HttpMethod.JSON;
    }

    @Override
    public String getEndpoint() {
        return this.endpoint;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public ContentFormat getMode() {
        // Returns no content format or field map, so callers must handle null from both.
        return null;
    }

    @Override
    public Map<String, Object> getFields() {
        return null;
    }

    @Override
    public void parseResponse(String response) {
        try {
            // Logging happens before parsing, so even a body that isn't valid JSON is logged.
            LogSink.forLevel(Shield.LOG_LEVEL).log(response);

            this.error = null;
            Logger.getInstance().log(response);
            this.response = new JSONObject(response);
        } catch (Exception e) {
            // Parse failures are stored rather than thrown, so the connection's close does not see
            // them.
            this.error = ShieldException.unexpectedError(e);
        }
    }

    @Override
    public void onError(ShieldException error) {
        // HTTP errors also log their message and error body, while other kinds log only the
        // message.
        if (error.kind == ShieldException.Kind.HTTP) {
            this.logger.logError(error, decryptString(""), error.message, error.body);
        } else {
            this.logger.logError(error, error.message);
        }
        this.error = error;
    }

    private static long keys[] = new long[4];

    static {
        keys[0] = 622607042L;
        keys[1] = 844789111L;
        keys[2] = 1811635446L;
        keys[3] = 1067186956L;
    }

    // Decodes an obfuscated string literal.
    public static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();
        for (int i = (int) keys[0] ^ 0x251c3ac2; i < chars.length; i++) {
            // XORs each character from the start index with one key-derived constant, so applying
            // the method twice restores the input.
            chars[i] = (char) (chars[i] ^ ((int) keys[3] ^ 0x3f9b62a1));
        }
        return new String(chars);
    }

}
