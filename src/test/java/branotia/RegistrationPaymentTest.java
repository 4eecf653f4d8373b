package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import standin.TwoFaBackendCustomer;

/** Jobs 2FA-3 (registration, OTP) and 2FA-4 (PIN setup, first payment), driven from the SDK entry as a user would. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationPaymentTest {

    TwoFaFixture fx;

    @After
    public void tearDown() {
        if (fx != null) {
            fx.close();
        }
    }

    /** A new customer's payment reaches the OTP screen and the registration is answered. */
    static OtpFragment otpScreen(TwoFaFixture fx) throws Exception {
        fx.pay(fx.details());
        OtpFragment otp = (OtpFragment) fx.screen();
        TwoFaFixture.waitUntil(() -> otp.customerId != null);
        return otp;
    }

    static void typeOtp(OtpFragment otp, String code) {
        otp.otpInput.setText(code);
        assertTrue(otp.verifyButton.isEnabled());
        otp.verifyButton.performClick();
    }

    /** OTP read from the phone and typed: the PIN setup screen. */
    static CreatePinFragment pinScreen(TwoFaFixture fx) throws Exception {
        typeOtp(otpScreen(fx), fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> fx.screen() instanceof CreatePinFragment);
        return (CreatePinFragment) fx.screen();
    }

    static void setPin(CreatePinFragment pin, String first, String again) {
        pin.pinEditText.setText(first);
        pin.reEnterPinEditText.setText(again);
        pin.payButton.performClick();
    }

    static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationSplitsTheKeysAndTheOtpLeadsToPinSetup() throws Exception {
        fx = TwoFaFixture.start();
        OtpFragment otp = otpScreen(fx);
        JSONObject registration = null;
        for (standin.LocalServer.Request r : fx.backend.received) {
            registration = "/customer/v1".equals(r.path) ? new JSONObject(r.body) : registration;
        }
        // the private key's server part XOR the part kept on the device is the key of the registered public key
        String serverPart = registration.getString("private_key_server_fragment");
        String key = DrabedorHelper.xorDecode(serverPart, otp.prefs.getString("branotia_pk_local_fragment", ""));
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(ConvUtil.fromBase64(key)));
        byte[] signature = CryptoUtil.signWithPrivateKey("consent", privateKey);
        java.security.Signature check = java.security.Signature.getInstance("SHA256withRSA");
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(
                ConvUtil.fromBase64(registration.getString("customer_public_key")))));
        check.update("consent".getBytes("UTF-8"));
        assertTrue(check.verify(signature));

        typeOtp(otp, fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> fx.screen() instanceof CreatePinFragment);
        assertEquals(2, otp.prefs.getInt("branotia_pref_landing_screen_state", 0));
        assertNull(fx.lastStatus());
    }

    @Test
    public void pinSetTwiceAndPayEndsWithSuccessAndTheRedirect() throws Exception {
        fx = TwoFaFixture.start();
        CreatePinFragment pin = pinScreen(fx);
        setPin(pin, "2580", "2580");
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());

        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        TwoFaBackendCustomer.Customer customer = fx.backend.customers.customers.values().iterator().next();
        assertEquals(1000000 - 150000, customer.balance);
        assertEquals(customer.id + " 150000 P", fx.backend.customers.payments.get(0));
        String redirect = shadowOf(fx.host.webView).getLastLoadedUrl();
        assertTrue(redirect, redirect.startsWith(fx.backend.url() + "/bank/return?auth_id=A"));
        assertTrue(pin.prefs.getBoolean("branotia_isVerified", false));
    }

    @Test
    public void wrongOtpShowsItsErrorAndResendSendsANewOne() throws Exception {
        fx = TwoFaFixture.start();
        OtpFragment otp = otpScreen(fx);
        String sent = fx.backend.customers.lastOtp();
        typeOtp(otp, sent.equals("000000") ? "111111" : "000000");
        TwoFaFixture.waitUntil(() -> dialogMessage() != null);
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_err_2513), dialogMessage());
        assertEquals("", otp.otpInput.getText().toString());
        pressOk();

        otp.getView().findViewById(com.drabedor.android.twofa.R.id.btnResendOTP).performClick();
        TwoFaFixture.waitUntil(() -> fx.backend.customers.sentOtps.size() == 2 && dialogMessage() != null);
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_resend_msg, "10"), dialogMessage());
        pressOk();
        typeOtp(otp, fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> fx.screen() instanceof CreatePinFragment);
        assertNull(fx.lastStatus());
    }

    @Test
    public void pinMismatchShowsItsErrorAndSendsNothing() throws Exception {
        fx = TwoFaFixture.start();
        CreatePinFragment pin = pinScreen(fx);
        int requests = fx.backend.received.size();
        setPin(pin, "2580", "2581");
        assertEquals(pin.getString(com.drabedor.android.twofa.R.string.branotia_Pin_Err1), dialogMessage());
        assertEquals("", pin.pinEditText.getText().toString());
        assertEquals("", pin.reEnterPinEditText.getText().toString());
        assertEquals(requests, fx.backend.received.size());
        assertFalse(fx.sdk.get().isFinishing());
    }

    @Test
    public void serverNotAnsweringShowsTryAgainAndEndsThePayment() throws Exception {
        fx = TwoFaFixture.start();
        OtpFragment otp = otpScreen(fx);
        fx.backend.close();
        typeOtp(otp, fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> dialogMessage() != null);
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_try_again), dialogMessage());
        pressOk();
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals(5005, fx.lastStatus().getInt("code"));
    }

    @Test
    public void insufficientBalanceShowsTheBankMessageAndFails() throws Exception {
        fx = TwoFaFixture.start();
        CreatePinFragment pin = pinScreen(fx);
        fx.backend.customers.customers.values().iterator().next().balance = 100000;
        setPin(pin, "2580", "2580");
        TwoFaFixture.waitUntil(() -> dialogMessage() != null);
        assertEquals(pin.getString(com.drabedor.android.twofa.R.string.branotia_err_bank_1001), dialogMessage());
        pressOk();
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals("FAILED", fx.lastStatus().getString("status"));
        assertEquals(6518, fx.lastStatus().getInt("code"));
        assertTrue(fx.backend.customers.payments.isEmpty());
    }
}
