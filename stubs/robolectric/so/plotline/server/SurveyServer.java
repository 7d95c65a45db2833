// Stand-in for the survey server (a vendor's back end, not here): on 127.0.0.1, it gives an app key's
// studies from a studies file ({"apps": {key: {"testUsers": [tokens], "studies": [...]}}}, see
// stubs/plotline/studies.json) and takes answers and test-session ends as JSON. MockWebServer keeps
// every request for tests to read (takeRequest).
package so.plotline.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SurveyServer extends Dispatcher {
    private final JSONObject apps;

    private SurveyServer(File studies) throws IOException, JSONException {
        apps = new JSONObject(new String(Files.readAllBytes(studies.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("apps");
    }

    /** Starts it on an ephemeral port and points the app at it (the setting plotline.url). */
    public static MockWebServer start(File studies) throws IOException, JSONException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new SurveyServer(studies));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("plotline.url", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            switch (request.getMethod() + " " + url.encodedPath()) {
                case "GET /studies":
                    JSONObject app = apps.optJSONObject(String.valueOf(url.queryParameter("appKey")));
                    if (app == null) {
                        return new MockResponse().setResponseCode(404);
                    }
                    JSONArray testUsers = app.getJSONArray("testUsers");
                    boolean testUser = false;
                    for (int i = 0; i < testUsers.length(); i++) {
                        testUser |= testUsers.getString(i).equals(url.queryParameter("token"));
                    }
                    return new MockResponse().setBody(new JSONObject().put("testUser", testUser)
                            .put("studies", app.getJSONArray("studies")).toString());
                case "POST /answers":
                case "POST /test-session/end":
                    new JSONObject(request.getBody().clone().readUtf8());
                    return new MockResponse();
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }
}
