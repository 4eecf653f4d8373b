package com.payu.threedsui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.payu.paymentparamhelper.PaymentParams;
import com.payu.threeDS2.ThreeDsManagerTest;
import com.payu.threeDS2.network.ThreeDSDataSource;
import com.payu.threeDS2.utils.ThreeDsManager;
import com.payu.threedsbase.data.DeviceDataRequest;
import com.payu.threedsbase.enums.CardScheme;
import com.payu.threedsbase.interfaces.listeners.PaymentListener;
import com.payu.threedsbase.interfaces.listeners.RequestListener;
import com.payu.threedsui.webivew.PaymentChromeClient;
import com.payu.threedsui.webivew.PaymentWebBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import standin.ThreeDsServer;

@RunWith(RobolectricTestRunner.class)
public class ThreeDsFlowTest {
    private ThreeDsServer server;
    private final Result result = new Result();
    private ThreeDSActivity activity;

    /** The merchant's listener: keeps the one result. */
    public static final class Result implements PaymentListener {
        public String event;
        public Object value;

        private void set(String event, Object value) {
            if (this.event != null) throw new AssertionError("second result " + event);
            this.event = event;
            this.value = value;
        }

        @Override public void initiateRequest(HashMap<String, String> header, RequestListener listener) { }
        @Override public void onPaymentSuccess(Object response) { set("success", response); }
        @Override public void onPaymentFailure(Object response) { set("failure", response); }
        @Override public void onPaymentCancel(boolean isUserCancelled) { set("cancel", isUserCancelled); }
        @Override public void onError(int errorCode, String errorMessage) { set("error " + errorCode, errorMessage); }

        @Override public String toString() { return event + ": " + value; }
    }

    @Before
    public void setUp() throws Exception {
        ThreeDsManager.sdk = null;
        server = new ThreeDsServer();
        System.setProperty("payu.threeds.server.url", server.url());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The merchant app's part: its payment and listener; then the host opens the activity. */
    public static ThreeDSActivity pay(String card, String amount, boolean fallback, boolean authorizeAfterChallenge,
                                      PaymentListener listener) {
        PaymentParams params = new PaymentParams();
        params.setKey("smsplus");
        params.setTxnId("txn" + System.nanoTime());
        params.setAmount(amount);
        params.setCardNumber(card);
        Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
        ThreeDsUi.startPayment(merchant, new ThreeDSDataSource(ThreeDsManagerTest.CONFIG, params, fallback, authorizeAfterChallenge),
                new DeviceDataRequest(card.startsWith("5") ? CardScheme.MASTERCARD : CardScheme.VISA, "2.2.0"), listener);
        return Robolectric.buildActivity(ThreeDSActivity.class, shadowOf(merchant).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the listener has its result (requests run on a background thread). */
    public static void await(Result result) throws InterruptedException {
        await(() -> result.event != null);
    }

    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String paths() {
        return server.received.stream().map(r -> r.path).collect(Collectors.joining(","));
    }

    private String run(Result listener, String card, String amount, boolean fallback, boolean authorizeAfterChallenge) throws Exception {
        ThreeDsManagerTest.initialiseBehindLicence(RuntimeEnvironment.getApplication());
        activity = pay(card, amount, fallback, authorizeAfterChallenge, listener);
        await(() -> listener.event != null || fallback && shadowOf(activity.getWebView()).getLastLoadedUrl() != null);
        return paths();
    }

    @Test
    public void frictionlessSuccess() throws Exception {
        assertEquals("/BinInfo,/InitiatePayment,/AuthorizePayment", run(result, "4111111111111111", "250.00", false, false));
        assertEquals("success", result.event);
        assertTrue(result.value.toString().contains("\"statusCode\":\"E000\""));
        assertTrue(server.received.get(1).body.contains("sdkPlatformData=[{\"platform\":\"android\",\"name\":\"ThreeDS\""));
        assertTrue(activity.isFinishing());
        assertFalse(activity.getLoader().isShowing());
    }

    @Test
    public void challengeSuccessAuthorizedOrAuthenticated() throws Exception {
        assertEquals("/BinInfo,/InitiatePayment,/ChallengeFlow,/AuthenticatePayment", run(result, "4111111111111111", "2500.00", false, false));
        assertEquals("success", result.event);
        assertTrue(shadowOf(activity.getWebView()).getLastLoadedUrl().startsWith(server.url() + "/acs?txnId="));
        server.received.clear();
        Result second = new Result();
        assertEquals("/BinInfo,/InitiatePayment,/ChallengeFlow,/AuthorizePayment", run(second, "5555555555554444", "2500.00", false, true));
        assertEquals("success", second.event);
    }

    @Test
    public void authenticateFailureAndDeclinedChallenge() throws Exception {
        run(result, "5555555555554444", "60000.00", false, false);
        assertEquals("failure", result.event);
        assertEquals("Amount exceeds card limit", result.value);
        Result declined = new Result();
        run(declined, "4012888888881881", "2500.00", false, false);
        assertEquals("error 1: Transaction failed", declined.toString());
    }

    @Test
    public void notOn2xFallsBackToThePaymentPageOrErrs() throws Exception {
        run(result, "4000000000000002", "250.00", true, false);
        assertNull(result.event);
        assertEquals(server.url() + "/fallback?txnId=" + ThreeDsUi.sdk().paymentParams().getTxnId(),
                shadowOf(activity.getWebView()).getLastLoadedUrl());
        Result noFallback = new Result();
        run(noFallback, "4000000000000002", "250.00", false, false);
        assertEquals("error 106: Card is not supported on 3DS2.0 flow", noFallback.toString());
    }

    @Test
    public void serverErrorReachesListener() throws Exception {
        run(result, "4111111111111112", "250.00", false, false);
        assertEquals("error 400: Invalid card number", result.toString());
        assertTrue(activity.isFinishing());
    }

    /** The page (fallback page; the licence refuses init) reports through the bridge the activity added. */
    private PaymentWebBridge pageBridge() throws Exception {
        activity = pay("4111111111111111", "250.00", true, false, result);
        shadowOf(Looper.getMainLooper()).idle();
        return (PaymentWebBridge) shadowOf(activity.getWebView()).getJavascriptInterface("PayU");
    }

    @Test
    public void bridgeResultsReachThePaymentCallbackAndFinish() throws Exception {
        PaymentWebBridge bridge = pageBridge();
        bridge.onSuccess("merchant-ok");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ThreeDSUiManager.INSTANCE.getConfig().getTimeoutConfig().getTimeoutMillis()));
        assertEquals("success", result.event);
        assertEquals("merchant-ok", ((Map<?, ?>) result.value).get("merchantResponse"));
        assertTrue(activity.isFinishing());

        result.event = null;
        PaymentWebBridge page = pageBridge();
        Thread bridgeThread = new Thread(() -> page.onPayuFailure("payu-declined")); // as the web view calls it
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("failure", result.event);
        assertEquals("payu-declined", ((Map<?, ?>) result.value).get("payUResponse"));
        assertTrue(activity.isFinishing());

        result.event = null;
        pageBridge().onCancel();
        assertEquals("cancel: true", result.toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chromeClientRefusesNewWindowsAndConfirmsUnload() {
        PaymentChromeClient client = new PaymentChromeClient();
        assertFalse(client.onCreateWindow(null, false, true, null));
        assertTrue(client.onJsBeforeUnload(null, "https://page", "leave?", null));
    }
}
