/*
 * Performs one blocking HTTP exchange per fetch call. It opens a connection to the request's URL,
 * applies the timeouts and the non-null headers, and switches to a JSON POST when the request has
 * a body. It then passes the connection, a stream over the body and the request to
 * FetcherConnection and closes it. Caught failures become ShieldException values given to the
 * request's onError, and the callback gets a Result afterwards.
 */
package com.calveria.android.request;

import com.calveria.android.ShieldException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a request to the Shield server and hands the answer or the failure to the request.
 */
public final class Fetcher {

    /** SUCCESS: the exchange took place (the answer or its failure is in the request); INVALID: the request has no valid URL. */
    public enum Result { SUCCESS, INVALID }

    public interface Callback {
        void onResult(Result result);
    }

    /** The issuer of the server's certificate, once a request has seen it. */
    static String issuer;

    /**
     * Applied to both connecting and reading, so a silent server holds the calling thread for
     * about ten seconds per phase at most.
     */
    private static final int TIMEOUT_MS = 10000;

    public void fetch(BaseRequest request, Callback callback) {
        Result result = Result.SUCCESS;
        try {
            // A URL that cannot be parsed throws MalformedURLException, the only case reported as
            // INVALID.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // Headers whose value is null are left off the connection.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String body = request.getBody();
            OutputStream output = null;
            // Any non-null body, even an empty string, makes this a JSON POST. Without one the
            // connection keeps its default GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                output = connection.getOutputStream();
            }
            // With no body the stream is empty and output stays null, so nothing is written.
            InputStream stream = new ByteArrayInputStream(
                    body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            new FetcherConnection(this, connection, stream, output, request).close();
        } catch (MalformedURLException e) {
            request.onError(ShieldException.unexpectedError(e));
            result = Result.INVALID;
        } catch (ShieldException e) {
            request.onError(e);
        } catch (IOException e) {
            request.onError(ShieldException.networkError(e));
        } catch (RuntimeException e) {
            request.onError(ShieldException.unexpectedError(e));
        }
        // Reached after success and after each caught failure. Network and server failures still
        // report SUCCESS, with the error left in the request.
        callback.onResult(result);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A null stream yields an empty string.
     */
    public String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Uses the same rule as fetch: a request with a body is described as a POST, otherwise as a
     * GET.
     */
    public String describe(BaseRequest request) {
        return (request.getBody() == null ? "GET " : "POST ") + request.getUrl();
    }
}
