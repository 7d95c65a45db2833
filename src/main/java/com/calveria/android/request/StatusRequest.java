/*
 * Describes a status request whose URL is formatted from the payload and a 0-or-1 flag set by
 * setActive. Body and version come from setters before sending. Headers are built from endpoint
 * and payload, the response body is ignored, and errors go to the shared Logger.
 */
package com.calveria.android.request;

import com.calveria.android.ShieldException;
import com.calveria.android.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public final class StatusRequest extends BaseRequest {

    private final String endpoint;

    private final String tag;

    private final String payload;

    private String version;

    /**
     * Stays null until setBody is called, and getBody returns it unchanged.
     */
    private String body;

    /**
     * Starts at 0 and becomes 1 after setActive(true); it is the second format argument of the
     * URL.
     */
    private int status = 0;

    public StatusRequest(String endpoint, String tag, String payload) {
        this.payload = payload;
        this.endpoint = endpoint;
        this.tag = tag;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> hashMap = new HashMap<>();
        // Copies buildHeaders' result into a new map on each call.
        hashMap.putAll(buildHeaders(endpoint, payload));
        return hashMap;
    }

    @Override
    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void parseResponse(String response) {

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

    public void setActive(boolean active) {
        if (active) {
            this.status = 1;
        } else {
            this.status = 0;
        }
    }

    @Override
    public String getUrl() {
        // Example: payload "p" after setActive(true) formats the pattern with "p" and 1.
        return String.format(decryptString(""), payload, this.status);
    }

    @Override
    public HttpMethod getKind() {
        return HttpMethod.STATUS;
    }

    @Override
    public ContentFormat getMode() {
        return ContentFormat.DEFAULT;
    }

    @Override
    public Map<String, Object> getFields() {
        // Returns a new empty map each call, never null, unlike JsonRequest.
        return new HashMap<>();
    }

    @Override
    public void onError(ShieldException error) {
        Logger.getInstance().logError(error);
    }

    private static long keys[] = new long[5];

    static {
        keys[0] = 436813505L;
        keys[1] = 1797996563L;
        keys[2] = 1006009355L;
        keys[3] = 1094254951L;
        keys[4] = 1233362571L;
    }

    // Decodes an obfuscated string literal.
    public static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();
        for (int i = (int) keys[0] ^ 0x1a093ec1; i < chars.length; i++) {
            // Applies the same per-character XOR with index modulo a key-derived value, so
            // applying the method twice restores the input.
            chars[i] = (char) ((i % (0x49836174 ^ (int) keys[4])) ^ (chars[i] ^ ((int) keys[3] ^ 0x41395e32)));
        }
        return new String(chars);
    }

}
