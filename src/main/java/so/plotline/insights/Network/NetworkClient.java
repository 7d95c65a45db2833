/*
 * Talks to the survey server over HttpURLConnection. getStudies blocks and returns the parsed
 * body, so it is meant for the network thread; sendAnswer and endTestSession turn their map into
 * JSON at once on the caller's thread and queue the POST, logging a failure instead of throwing
 * it. Because the executor has a single thread, a task queued after init's study load runs only
 * once that load has finished.
 */
package so.plotline.insights.Network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.Plotline;

/**
 * The survey server, at the address that the system property plotline.url gives (by default
 * http://127.0.0.1:8086). All work runs on one network thread, in the order it was queued.
 */
public class NetworkClient {
    private static final String TAG = "Plotline";
    /**
     * A single thread, so queued tasks never overlap and run in submission order; Plotline's track
     * relies on this to see the studies loaded by init.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /** {"testUser": ..., "studies": [...]} for the app key and the user's token; on the network thread. */
    public static JSONObject getStudies(String key, String token) throws IOException, JSONException {
        // Both values are URL-encoded as UTF-8, so a token holding "&" or "=" stays one query
        // parameter.
        return new JSONObject(request("GET", "/studies?appKey=" + URLEncoder.encode(key, "UTF-8")
                + "&token=" + URLEncoder.encode(token, "UTF-8"), null));
    }

    public static void sendAnswer(Map<String, Object> answer) {
        post("/answers", answer);
    }

    public static void endTestSession() {
        post("/test-session/end", Plotline.getInstance().session());
    }

    private static void post(String path, Map<String, Object> body) {
        // The body becomes a JSON string before queueing, so changes made to the map afterwards
        // don't reach the request.
        String json = new JSONObject(body).toString();
        execute(() -> {
            try {
                request("POST", path, json);
            } catch (IOException e) {
                Log.w(TAG, "POST " + path + " failed", e);
            }
        });
    }

    private static String request(String method, String path, String body) throws IOException {
        // The property is read on every request, so changing it takes effect from the next call.
        URL url = new URL(System.getProperty("plotline.url", "http://127.0.0.1:8086") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200, including other 2xx codes, is turned into an IOException with
            // the method, path and code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + path + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // The "\\A" delimiter makes next() return the whole body as one token; an empty
                // body has no token, so "" is returned.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            // Runs whether the request returned or threw, so no connection is left open.
            connection.disconnect();
        }
    }
}
