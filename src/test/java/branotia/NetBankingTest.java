package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2FA-8: stored net-banking accounts and the bank-app landing screen, from the SDK entry. */
@RunWith(RobolectricTestRunner.class)
public class NetBankingTest {

    private TwoFaFixture fx;

    @After
    public void tearDown() {
        fx.close();
    }

    private JSONObject netBanking() throws Exception {
        return fx.details().put("payment_mode", "NET_BANKING").put("bank_code", 1032);
    }

    @Test
    public void storedAccountIsChosenForTheNextPayment() throws Exception {
        fx = TwoFaFixture.start();
        // the first payment's registration answered before the next starts (in a test both screens share the session object)
        fx.otpScreen(netBanking().put("nb_account_id", "ACC-1").put("nb_account_ref", "ICICI Savings"));
        fx.startSdk();
        DrabedorSDKActivity activity = fx.pay(netBanking());
        assertTrue(fx.screen() instanceof OtpFragment);
        CheckoutSession config = ((SdkFlowHelper) activity.flowHelper).config;
        assertEquals("ACC-1", config.getNetBankingAccountId());
        assertEquals("ICICI Savings", ((TextView) activity.findViewById(R.id.txtBankName)).getText().toString());
    }

    @Test
    public void noStoredAccountEndsWithAccountNotFound() throws Exception {
        fx = TwoFaFixture.start();
        DrabedorSDKActivity activity = fx.pay(netBanking());
        assertEquals("BANK_ACCOUNTID_NOT_FOUND", fx.pageResult().getString("error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void balanceBelowTheAmountIsSaidBeforeThePinIsSet() throws Exception {
        fx = TwoFaFixture.start();
        CreatePinFragment pin = fx.pinScreen(netBanking().put("amount", 1200000).put("nb_account_id", "ACC-1").put("nb_account_ref", "ICICI Savings"));
        TwoFaFixture.waitUntil(() -> pin.balanceAmount > 0);
        TwoFaFixture.setPin(pin, "2580", "2580");
        assertEquals(pin.getString(R.string.branotia_less_bal), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        assertEquals(6518, fx.lastStatus().getInt("code"));
        assertTrue(fx.backend.pinProofs.isEmpty());
    }

    @Test
    public void balanceInBahamianDollarsIsShown() throws Exception {
        fx = TwoFaFixture.start();
        fx.backend.customers.currency = "44";
        CreatePinFragment pin = fx.pinScreen(netBanking().put("nb_account_id", "ACC-1").put("nb_account_ref", "ICICI Savings"));
        TwoFaFixture.waitUntil(() -> pin.balanceAmount > 0);
        assertTrue(pin.balanceText.getText().toString().contains(" 10000.00"));
    }

    /** First login with biometrics on ICICI, the bank's app installed: the landing screen, credentials loaded. */
    private BankAppCheckoutFragment landing() throws Exception {
        fx = TwoFaFixture.start();
        shadowOf(fx.host.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.csam.icici.bank.imobile", "com.csam.icici.bank.imobile.Drabedor"));
        fx.pay(netBanking().put("flow_type", "login").put("biometric", true));
        BankAppCheckoutFragment screen = (BankAppCheckoutFragment) fx.screen();
        TwoFaFixture.waitUntil(() -> screen.aggregatorId != null);
        assertFalse(fx.sdk.get().isFinishing());
        return screen;
    }

    @Test
    public void withoutTheBankAppTheLandingIsSkipped() throws Exception {
        fx = TwoFaFixture.start();
        fx.pay(netBanking().put("flow_type", "login").put("biometric", true));
        assertEquals("BANK_ACCOUNTID_NOT_FOUND", fx.pageResult().getString("error"));
    }

    /** Pays with the bank's app, which answers with the page's data JSON. */
    private void payWithApp(String data) {
        DrabedorSDKActivity activity = fx.sdk.get();
        activity.findViewById(R.id.btnPayIMobile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.csam.icici.bank.imobile.Drabedor", launched.getComponent().getClassName());
        assertTrue(launched.getStringExtra("data").startsWith("chk-1|" + ((BankAppCheckoutFragment) fx.screen()).aggregatorId + "|"));
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, new Intent().putExtra("data", data));
        fx.sdk.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payWithTheBankAppSucceedsWithRedirect() throws Exception {
        landing();
        payWithApp("{\"code\":200,\"message\":\"paid\",\"redirectUrl\":\"/nb/done\",\"Other\":\"\"}");
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        assertEquals("/nb/done", shadowOf(fx.host.webView).getLastLoadedUrl());
        assertTrue(fx.sdk.get().isFinishing());
        TwoFaFixture.waitUntil(() -> fx.backend.ops.metrics.contains("bank-app-checkout-metrics NB_LANDING_SCREEN BANK_APP_CHECKOUT")
                && fx.backend.ops.metrics.contains("bank-app-checkout-metrics NB_LANDING_SCREEN BANK_APP_CHECKOUT_SUCCESS"));
    }

    @Test
    public void bankAppFailureShowsTheErrorAnd508JustFinishes() throws Exception {
        landing();
        payWithApp("{\"code\":500,\"message\":\"declined\"}");
        assertEquals(fx.host.getString(R.string.branotia_ultra_checkout_error, fx.host.getString(R.string.branotia_icici_imobile)),
                TwoFaFixture.dialogMessage());
        assertFalse(fx.sdk.get().isFinishing());
        fx.close();

        landing();
        payWithApp("{\"code\":508,\"message\":\"back\"}");
        assertTrue(fx.sdk.get().isFinishing());
    }

    @Test
    public void continueWithNetBankingClosesTheLanding() throws Exception {
        landing();
        fx.sdk.get().findViewById(R.id.btnContinueNetBanking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NB_LANDING_SCREEN_CLOSE", fx.pageResult().getString("error"));
        assertEquals(1, EncryptedPrefs.getInstance(fx.host).getInt("branotia_pref_landing_screen_state", 0));
        assertTrue(fx.sdk.get().isFinishing());
    }
}
