package com.payu.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.payu.crashlogger.cache.LogCache;
import com.payu.crashlogger.network.CrashLogSender;
import com.payu.crashlogger.request.CrashRequestId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServer;
import standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cachedLogsOutliveTheInstanceAndDrainOnce() throws Exception {
        LogCache cache = LogCache.factory.getInstance(context);
        assertSame(cache, LogCache.factory.getInstance(context));
        cache.saveLogs(new JSONArray().put(new JSONObject().put("message", "NPE in checkout")).put(new JSONObject().put("message", "OOM")));

        JSONArray drained = new LogCache(context).drainLogs();
        assertEquals(2, drained.length());
        assertEquals("OOM", drained.getJSONObject(1).getString("message"));
        assertEquals(0, new LogCache(context).drainLogs().length());
    }

    @Test
    public void reportReachesServerWithItsIdAndReturnsTheAnswer() throws Exception {
        try (ReportServer server = new ReportServer()) {
            String eventId = new CrashRequestId().toString();
            JSONObject payload = new JSONObject().put("event_id", eventId).put("message", "NPE in checkout");

            JSONObject answer = CrashLogSender.INSTANCE.postReport(server.url() + "/api/42/store/", payload, 5000, "pk-123");

            assertEquals(eventId, answer.getString("id"));
            LocalServer.Request request = server.received.get(0);
            assertEquals(payload.toString(), request.body);
            assertEquals("Sentry sentry_version=7,sentry_client=com.payu.crashlogger/1.1.3,sentry_key=pk-123", request.header("X-Sentry-Auth"));
        }
    }

    @Test
    public void refusedReportReturnsThePayload() throws Exception {
        JSONObject payload = new JSONObject().put("event_id", "not-an-id");
        try (ReportServer server = new ReportServer()) {
            assertSame(payload, CrashLogSender.INSTANCE.postReport(server.url() + "/api/42/store/", payload, -1, "pk-123"));
        }
        // no server there, or one that answers 200 with a page
        ReportServer gone = new ReportServer();
        gone.close();
        assertSame(payload, CrashLogSender.INSTANCE.postReport(gone.url() + "/api/42/store/", payload, -1, "pk-123"));
        try (LocalServer page = new LocalServer() {
            @Override
            protected Response answer(Request request) {
                return Response.json(200, "<html>Sign in to the Wi-Fi</html>");
            }
        }) {
            assertSame(payload, CrashLogSender.INSTANCE.postReport(page.url() + "/api/42/store/", payload, -1, "pk-123"));
        }
    }
}
