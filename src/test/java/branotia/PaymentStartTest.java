package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.drabedor.android.twofa.model.AccountInfo;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Jobs 2FA-1 (payment session start) and 2FA-2 (close, back, timeout), from the SDK entry. */
@RunWith(RobolectricTestRunner.class)
public class PaymentStartTest {

    private TwoFaFixture fx;

    @After
    public void tearDown() {
        if (fx != null) {
            fx.close();
        }
    }

    private void assertResult(String status, int code, String pageError) throws Exception {
        JSONObject callback = fx.lastStatus();
        assertEquals(status, callback.getString("status"));
        assertEquals(code, callback.getInt("code"));
        assertEquals(pageError, fx.pageResult().getString("error"));
        assertTrue(fx.sdk.get().isFinishing());
    }

    @Test
    public void newCustomerGetsTheOtpScreen() throws Exception {
        fx = TwoFaFixture.create();
        AccountInfo customer = new AccountInfo();
        customer.setFirstName("Asha");
        customer.setPhone(TwoFaFixture.PHONE);
        fx.session.setAccountInfo(customer);
        fx.startSdk();
        DrabedorSDKActivity activity = fx.pay(fx.details());
        assertTrue(fx.screen() instanceof OtpFragment);
        assertEquals("OTP_SCREEN", ((SdkFlowHelper) activity.flowHelper).resolveScreenName(activity));
        JSONObject init = new JSONObject(fx.backend.received.get(0).body);
        assertEquals("/v1/drabedor-init", fx.backend.received.get(0).path);
        assertEquals("M100", init.getJSONObject("entity_info").getString("entity_id"));
        assertEquals("cust-42", init.getJSONObject("merchant_info").getString("merchant_customer_id"));
        assertEquals(TwoFaFixture.PHONE, init.getJSONObject("customer_info").getString("phone"));
        assertNull(fx.lastStatus());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backPressAsksFirstThenCancelsThePayment() throws Exception {
        fx = TwoFaFixture.start();
        DrabedorSDKActivity activity = fx.pay(fx.details());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TwoFaFixture.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(fx.lastStatus());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TwoFaFixture.pressOk();
        assertResult("CANCELLED", 5500, "OTP_SCREEN_CLOSE");
    }

    @Test
    public void timeoutShowsItsDialogThenEndsThePayment() throws Exception {
        fx = TwoFaFixture.start();
        fx.pay(fx.details().put("timeout_ms", 60000));
        assertTrue(fx.screen() instanceof OtpFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(fx.host.getString(com.drabedor.android.twofa.R.string.branotia_timeout), TwoFaFixture.dialogMessage());
        TwoFaFixture.pressOk();
        assertResult("TIMEOUT", 6001, "SDK_INIT_BLOCKED");
    }

    @Test
    public void initFailedOrBlockedEndsThePayment() throws Exception {
        // the back end does not know the merchant's token: init failed
        fx = TwoFaFixture.create();
        fx.backend.merchant(TwoFaFixture.MERCHANT, "other-token", "app-1");
        fx.startSdk();
        fx.pay(fx.details());
        assertResult("DISABLED", 5004, "SDK_INIT_BLOCKED");
        // the ended init's result handed to the screen again (as InitManager hands it on registering and at its end): nothing starts
        SdkFlowHelper flow = (SdkFlowHelper) fx.sdk.get().flowHelper;
        InitManager.getInstance().addListener(fx.sdk.get().getIntent().getStringExtra("global_session_id"), flow.initCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fx.screen());
    }

    @Test
    public void screenRecreatedInANewProcessKeepsItsOtpScreen() throws Exception {
        fx = TwoFaFixture.start();
        fx.otpScreen(fx.details());
        // a new process: no init has run in it
        java.lang.reflect.Field pending = InitManager.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        pending.set(InitManager.getInstance(), null);
        fx.sdk.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fx.screen() instanceof OtpFragment);
        assertFalse(fx.sdk.get().isFinishing());
    }

    @Test
    public void screenWithoutASessionEndsThePaymentFailed() throws Exception {
        fx = TwoFaFixture.start();
        fx.pay(fx.details());
        fx.sdk.get().getSupportFragmentManager().beginTransaction()
                .replace(com.drabedor.android.twofa.R.id.fragment_placeholder, OtpFragment.newInstance(null, null)).commitNow();
        assertEquals(6502, fx.lastStatus().getInt("code"));
    }

    @Test
    public void bankWithoutTheSdkIsBlocked() throws Exception {
        fx = TwoFaFixture.start();
        fx.pay(fx.details().put("bank_code", 1084));
        assertResult("DISABLED", 5002, "SDK_INIT_BLOCKED");
    }

    @Test
    public void merchantDisabledByTheServerOrThePage() throws Exception {
        fx = TwoFaFixture.create();
        fx.backend.disable(TwoFaFixture.MERCHANT, 1072, 3);
        fx.startSdk();
        fx.pay(fx.details());
        assertResult("DISABLED", 5003, "MERCHANT_DISABLED");
        fx.close();

        fx = TwoFaFixture.start();
        fx.pay(fx.details().put("disabled_merchants", "M7,M100"));
        assertResult("DISABLED", 5000, "MERCHANT_DISABLED");
    }

    @Test
    public void zeroOrTooLargeAmountFails() throws Exception {
        fx = TwoFaFixture.start();
        fx.pay(fx.details().put("amount", 0));
        assertResult("FAILED", 6500, "ZERO_INT_VALUE");
        fx.close();

        fx = TwoFaFixture.start();
        fx.pay(fx.details().put("amount", Integer.MAX_VALUE));
        assertResult("FAILED", 6500, "GREATER_INT_VALUE");
    }

    @Test
    public void phoneOfAnotherCustomerIsRefused() throws Exception {
        fx = TwoFaFixture.start();
        fx.pay(fx.details().put("bank_phone_hash", TwoFaFixture.phoneHash("9000000001", TwoFaFixture.SALT)));
        assertResult("DISABLED", 5001, "PHONE_HASH_MISMATCH");
    }
}
