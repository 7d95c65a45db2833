package com.calveria.android.request;

import com.calveria.android.ShieldException;
import com.calveria.android.shieldsignature.ShieldSignature;
import com.calveria.android.shieldsignature.ShieldSignatureGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the Shield server. Fetcher sends getBody() (a POST when there is one) to getUrl()
 * with getHeaders(), then hands the answer to parseResponse() or the failure to onError(). The
 * other members describe a request for its subclasses.
 */
public abstract class BaseRequest {

    public enum HttpMethod { GET, CONFIG, JSON, STATUS }

    public enum ContentFormat { JSON, DEFAULT }

    public static final String HEADER_TOKEN = "X-Shield-Token";
    public static final String HEADER_SALT = "X-Shield-Salt";
    public static final String HEADER_TIMESTAMP = "X-Shield-Timestamp";
    public static final String HEADER_NTP = "X-Shield-NTP";
    public static final String HEADER_SIGNATURE = "X-Shield-Signature";

    /** The token, and the signature over the salt and the time, that the server checks. */
    protected Map<String, String> buildHeaders(String salt, String token) {
        ShieldSignature signature = ShieldSignatureGenerator.getShieldSignature(salt);
        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_TOKEN, token);
        headers.put(HEADER_SALT, salt);
        headers.put(HEADER_TIMESTAMP, String.valueOf(signature.getTimestamp()));
        headers.put(HEADER_NTP, String.valueOf(signature.isNTP()));
        headers.put(HEADER_SIGNATURE, signature.getSignature());
        return headers;
    }

    public HashMap<String, String> getHeaders() {
        return new HashMap<>();
    }

    public String getUrl() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public void parseResponse(String response) {
    }

    public void onError(ShieldException error) {
    }

    public void handleError(ShieldException error) {
    }

    public String getPath() {
        return null;
    }

    public String getEndpoint() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    public void setExtra(String extra) {
    }

    public HttpMethod getMethod() {
        return null;
    }

    public HttpMethod getKind() {
        return null;
    }

    public ContentFormat getFormat() {
        return null;
    }

    public ContentFormat getMode() {
        return null;
    }

    public Map<String, Object> getExtras() {
        return new HashMap<>();
    }

    public Map<String, Object> getFields() {
        return new HashMap<>();
    }
}
