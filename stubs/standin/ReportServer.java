package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the crash-report endpoint (Sentry store API, POST /api/{project}/store/ with an
 * X-Sentry-Auth header naming a sentry_key) that {@code CrashLogSender} posts to, and for the
 * analytics endpoint (POST /analytics, a JSON array of events) that {@code UploadTask} posts to.
 * A report without a key or a 32-hex event_id, or a batch that is no non-empty JSON array, gets a
 * 4xx error; otherwise the answer names what was stored.
 */
public class ReportServer extends LocalServer {

    public ReportServer() throws IOException {
        super();
    }

    @Override
    protected Response answer(Request request) throws Exception {
        if (request.path.matches("/api/[^/]+/store/?")) {
            String auth = request.header("X-Sentry-Auth");
            if (auth == null || !auth.matches(".*sentry_key=[^,\\s]+.*")) {
                return Response.json(401, "{\"error\":\"sentry_key missing\"}");
            }
            String eventId = new JSONObject(request.body).optString("event_id");
            if (!eventId.matches("[0-9a-f]{32}")) {
                return Response.json(400, "{\"error\":\"invalid event_id\"}");
            }
            return Response.json(new JSONObject().put("id", eventId));
        }
        if (request.path.equals("/analytics")) {
            JSONArray batch;
            try {
                batch = new JSONArray(request.body);
            } catch (Exception e) {
                batch = new JSONArray();
            }
            if (batch.length() == 0) {
                return Response.json(400, "{\"error\":\"empty or invalid batch\"}");
            }
            return Response.json(new JSONObject().put("received", batch.length()));
        }
        return Response.json(404, "{\"error\":\"no such endpoint\"}");
    }
}
