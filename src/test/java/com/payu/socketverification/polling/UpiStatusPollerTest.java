package com.payu.socketverification.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.payu.payuanalytics.analytics.model.AnalyticsLogger;
import com.payu.socketverification.bean.SocketEventListenerHolder;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.util.VerificationConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.UpiVerifyServer;

@RunWith(RobolectricTestRunner.class)
public class UpiStatusPollerTest {

    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private UpiVerifyServer server;
    private UpiStatusPoller poller;

    @Before
    public void setUp() throws Exception {
        server = new UpiVerifyServer();
        poller = new UpiStatusPoller();
        poller.config = new VerificationConfig();
        poller.config.payuId = "403993715531";
        poller.config.baseUrl = server.url();
        poller.config.pollingInterval = 3;
        poller.activity = Robolectric.buildActivity(Activity.class).setup().get();
        poller.verifyResponseListener = (ok, result) -> results.add(ok + " " + result);
        poller.networkCallback = poller;
        poller.analyticsLogger = new AnalyticsLogger();
        poller.merchantKey = "smsplus";
        poller.transactionId = "txn-77";
        poller.verifyHandler = new Handler(Looper.getMainLooper());
        poller.finishHandler = new Handler(Looper.getMainLooper());
        SocketEventListenerHolder.SINGLETON.socketEventListener = new PayUSocketEventListener() {
            public void transactionCancelled() {
                events.add("cancelled");
            }

            public void errorReceived(int code, String message) {
                events.add(code + " " + message);
            }
        };
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void pendingThenSuccessReachesListener() throws Exception {
        poller.verifyHandler.post(poller.verifyRunnable);
        await(() -> server.received.size() >= 2);
        server.settle("403993715531", "success");
        await(() -> !results.isEmpty());
        assertEquals("true {\"status\":\"success\",\"payuId\":\"403993715531\"}", results.get(0));
        assertEquals("{\"payuId\":\"403993715531\",\"force\":false}", server.received.get(0).body);
        int calls = server.received.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(calls, server.received.size());
        assertEquals("/upi/verify", new JSONObject(poller.analyticsLogger.getEvents().get(0)).getString("value"));
    }

    @Test
    public void declinedPaymentReachesListener() throws Exception {
        server.settle("403993715531", "failure");
        poller.verifyHandler.post(poller.verifyRunnable);
        await(() -> !results.isEmpty());
        assertEquals("true {\"status\":\"failure\",\"payuId\":\"403993715531\"}", results.get(0));
    }

    @Test
    public void networkErrorStopsPollingWithError() throws Exception {
        server.close();
        poller.verifyHandler.post(poller.verifyRunnable);
        await(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("1003 "));
        assertEquals(null, poller.verifyHandler);
        assertTrue(results.isEmpty());
    }

    @Test
    public void finishWhilePendingEndsInFailureAndClosesScreen() throws Exception {
        poller.finishHandler.post(poller.finishRunnable);
        await(() -> !results.isEmpty());
        assertEquals("/upi/finish", server.received.get(0).path);
        assertEquals("true {\"status\":\"failure\",\"payuId\":\"403993715531\"}", results.get(0));
        assertTrue(poller.activity.isFinishing());
    }

    @Test
    public void finishStillPendingKeepsPollingUntilTheResult() throws Exception {
        poller.onPayuNetworkAsyncTaskResponse("{\"result\":\"pending\"}", "FINISH");
        server.settle("403993715531", "success");
        await(() -> !results.isEmpty());
        assertEquals("/upi/verify", server.received.get(0).path);
        assertEquals("true {\"status\":\"success\",\"payuId\":\"403993715531\"}", results.get(0));
        assertFalse(poller.activity.isFinishing());
    }

    @Test
    public void cancelStopsPolling() throws Exception {
        poller.verifyHandler.post(poller.verifyRunnable);
        await(() -> server.received.size() >= 1);
        poller.onTranscationCancelled();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("cancelled"), events);
        assertEquals(1, server.received.size());
        assertTrue(results.isEmpty());
    }

    // Runs the main looper, one polling interval at a time, until the condition holds (at most ~10 s)
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
