package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.drabedor.android.twofa.sdk.DrabedorMessage;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import branotia.OtpFragment;
import branotia.SdkFlowHelper;
import branotia.TwoFaFixture;

/**
 * The merchant app's part of a 2FA payment: the app (an activity showing the bank page in a
 * WebView) calls the SDK entry with its session, WebView and callback; the page hands the payment
 * details to the SDK's JavaScript interface. Run for a new customer and for error inputs; prints
 * what the SDK shows and what the page and the callback received.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFaExample {

    @Test
    public void paymentStart() throws Exception {
        String[][] runs = {
                {"new customer", "{}"},
                {"zero amount", "{\"amount\":0}"},
                {"negative currency exponent", "{\"currency_exponent\":-1}"},
                {"too large amount", "{\"amount\":2147483647}"},
                {"merchant disabled by the page", "{\"disabled_merchants\":\"M100\"}"},
                {"phone of another customer", "{\"bank_phone_hash\":\"00AA\"}"},
                {"bank without the SDK", "{\"bank_code\":1084}"},
        };
        for (String[] run : runs) {
            // stand-ins (2FA back end, device key store) and the merchant app with the bank page
            try (TwoFaFixture app = TwoFaFixture.create()) {
                // the merchant app starts the SDK: DrabedorSDK.start(activity, session, webView, callback)
                app.startSdk();

                // the bank page calls DrabedorSDK.startPayment(json) with the payment details; the SDK's
                // screen comes up (the host runs it) and handles the init answer
                JSONObject details = app.details();
                JSONObject changes = new JSONObject(run[1]);
                for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    details.put(key, changes.get(key));
                }
                DrabedorSDKActivity sdk = app.pay(details);
                SdkFlowHelper flow = (SdkFlowHelper) sdk.flowHelper;

                System.out.println("== " + run[0]);
                System.out.println("SDK shows:         " + (sdk.isFinishing() ? "nothing (finished)" : flow.resolveScreenName(sdk)));
                System.out.println("page received:     " + shadowOf(app.host.webView).getLastEvaluatedJavascript());
                for (DrabedorMessage m : app.messages) {
                    System.out.println("callback received: " + m);
                }
                if (run[0].equals("new customer")) {
                    assertTrue(sdk.getSupportFragmentManager().findFragmentByTag("verifyotp") instanceof OtpFragment);
                } else {
                    assertTrue(sdk.isFinishing());
                    assertEquals(1, app.messages.size());
                }
            }
        }
    }
}
