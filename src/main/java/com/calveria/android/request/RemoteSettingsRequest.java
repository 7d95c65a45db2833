/*
 * Carries one settings request to the server. The caller fills URL, body, version and parameters
 * through setters. getHeaders adds signing headers built from the endpoint and the key on every
 * read, and getFields serializes the parameters into one cached entry. parseResponse merges the
 * switches in an answer into a RemoteSettings kept across calls, and throws when the answer's
 * status differs from the expected one. Header names, JSON keys and log texts all pass through
 * decryptString.
 */
package com.calveria.android.request;

import com.calveria.android.ShieldException;
import com.calveria.android.internal.LogSink;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.RemoteSettings;
import com.calveria.android.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteSettingsRequest extends BaseRequest {

    private final LogSink logger;

    private final String endpoint;

    private final String label;

    private final HashMap<String, Object> cache = new HashMap<>();

    private final HashMap<String, String> headers = new HashMap<String, String>();

    private String version;

    private String body;

    private Map<String, Object> params;

    private String url;

    private RemoteSettings config;

    private String key;

    public RemoteSettingsRequest(
            String endpoint,
            String label,
            String key,
            LogSink logger,
            RequestConfig config,
            NativeUtils utils,
            String custom
    ) {
        this.key = key;
        this.endpoint = endpoint;
        this.label = label;
        this.logger = logger;

        // One fixed header goes in at construction. Later getHeaders and addHeaders calls write
        // into the same map and replace entries with an equal name.
        headers.put(decryptString(""), decryptString(""));
    }

    @Override
    public HashMap<String, String> getHeaders() {
        // Calls buildHeaders on every read, with the endpoint as salt and the key as token. The
        // timestamp and signature are therefore renewed each time and overwrite any values
        // addHeaders put under those names. The map returned is this request's own.
        this.headers.putAll(buildHeaders(endpoint, key));
        return this.headers;
    }

    public void addHeaders(HashMap<String, String> headers) {
        this.headers.putAll(headers);
    }

    @Override
    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getEndpoint() {
        return this.endpoint;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public HttpMethod getKind() {
        return HttpMethod.CONFIG;
    }

    @Override
    public ContentFormat getMode() {
        return ContentFormat.DEFAULT;
    }

    @Override
    public Map<String, Object> getFields() {
        // This default payload stays when serialization fails. For example, if setParams was never
        // called, params is null, which throws inside the try and is only logged.
        String message = decryptString("");
        try {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                if (entry.getValue() != null) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } else {
                    // Null values become JSONObject.NULL so their keys still appear in the output.
                    jsonObject.put(entry.getKey(), JSONObject.NULL);
                }
            }
            message = jsonObject.toString();
        } catch (Exception e) {
            this.logger.logError(e, decryptString(""));
        }
        // The same map is cleared and refilled on every call, so a map returned earlier changes
        // under whoever holds it.
        this.cache.clear();
        this.cache.put(decryptString(""), message);
        return this.cache;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public void onError(ShieldException error) {
        // HTTP failures also log the response body; other kinds log only the message.
        if (error.kind == ShieldException.Kind.HTTP) {
            this.logger.logError(error, decryptString(""), error.message, error.body);
        } else {
            this.logger.logError(error, error.message);
        }
    }

    @Override
    public void parseResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String result = obj.optString(decryptString(""), decryptString(""));
            // Settings are created on the first answer and kept. A switch missing from a later
            // answer therefore keeps its previous value, which on the first answer is false or 0.
            if (this.config == null) {
                this.config = new RemoteSettings();
            }
            boolean collect =
                    obj.optBoolean(decryptString(""), this.config.collect);
            boolean log =
                    obj.optBoolean(decryptString(""), this.config.log);
            boolean tlog =
                    obj.optBoolean(decryptString(""), this.config.tlog);
            long tlint =
                    obj.optLong(decryptString(""), this.config.tlint);
            boolean tlum =
                    obj.optBoolean(decryptString(""), this.config.tlum);
            // These assignments come before the status check, so switches from an answer whose
            // status fails are still applied.
            this.config.collect = collect;
            this.config.log = log;
            this.config.tlog = tlog;
            this.config.tlint = tlint;
            this.config.tlum = tlum;
            if (!result.equals(decryptString(""))) {
                throw ShieldException.unexpectedError(new Throwable(
                        obj.optString(decryptString(""))));
            } else {
                obj.optJSONObject(decryptString(""));
            }
        } catch (JSONException e) {
            // Malformed JSON is logged under the SDK tag and rethrown as an unexpected
            // ShieldException.
            Logger.getInstance().logError(e);
            throw ShieldException.unexpectedError(e);
        }
    }

    private static long keys[] = new long[5];

    static {
        keys[0] = 423801848L;
        keys[1] = 1138027827L;
        keys[2] = 1689275058L;
        keys[3] = 1720637164L;
        keys[4] = 1206272571L;
    }

    // Decodes an obfuscated string literal.
    public static String decryptString(String encrypted) {
        // Returns a string of the same length. Characters before a start index derived from
        // keys[0] are copied as they are. Each later one is XORed with its index modulo a value
        // from keys[4] and with a value from keys[3].
        char[] chars = encrypted.toCharArray();
        for (int i = (int) keys[0] ^ 0x1942b3f8; i < chars.length; i++) {
            chars[i] = (char) ((i % (0x47e6bdc4 ^ (int) keys[4])) ^ (chars[i] ^ ((int) keys[3] ^ 0x668e4058)));
        }
        return new String(chars);
    }

}
