package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.drabedor.android.twofa.model.AccountInfo;
import com.drabedor.android.twofa.model.CardInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void registrationSplitsTheKeysAndTheOtpLeadsToPinSetup() throws Exception {
        fx = TwoFaFixture.start();
        OtpFragment otp = fx.otpScreen(fx.details());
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

        TwoFaFixture.typeOtp(otp, fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> fx.screen() instanceof CreatePinFragment);
        assertEquals(2, otp.prefs.getInt("branotia_pref_landing_screen_state", 0));
        assertNull(fx.lastStatus());
    }

    @Test
    public void pinSetTwiceAndPayEndsWithSuccessAndTheRedirect() throws Exception {
        fx = TwoFaFixture.create();
        CardInfo order = new CardInfo();
        order.setOrderId("ORD-55");
        order.setCustomData("gift-wrap");
        fx.session.setCardInfo(order);
        fx.startSdk();
        CreatePinFragment pin = fx.pinScreen(fx.details());
        TwoFaFixture.setPin(pin, "2580", "2580");
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());

        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        TwoFaBackendCustomer.Customer customer = fx.customer();
        assertEquals(1000000 - 150000, customer.balance);
        assertEquals(customer.id + " 150000 P", fx.backend.customers.payments.get(0));
        String redirect = shadowOf(fx.host.webView).getLastLoadedUrl();
        assertTrue(redirect, redirect.startsWith(fx.backend.url() + "/bank/return?auth_id=A"));
        assertTrue(pin.prefs.getBoolean("branotia_isVerified", false));
        JSONObject consent = new JSONObject(java.util.List.copyOf(fx.backend.received).stream().filter(r -> r.path.endsWith("/auth")).findFirst().get().body);
        assertEquals("ORD-55", consent.getString("merchant_order_id"));
        assertTrue(consent.getString("payment_consent").contains(" for order id ORD-55 using credit card id "));
    }

    @Test
    public void wrongOtpShowsItsErrorAndResendSendsANewOne() throws Exception {
        fx = TwoFaFixture.start();
        OtpFragment otp = fx.otpScreen(fx.details());
        String sent = fx.backend.customers.lastOtp();
        TwoFaFixture.typeOtp(otp, sent.equals("000000") ? "111111" : "000000");
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_err_2513), TwoFaFixture.awaitDialog());
        assertEquals("", otp.otpInput.getText().toString());
        TwoFaFixture.pressOk();

        otp.getView().findViewById(com.drabedor.android.twofa.R.id.btnResendOTP).performClick();
        TwoFaFixture.waitUntil(() -> fx.backend.customers.sentOtps.size() == 2 && TwoFaFixture.dialogMessage() != null);
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_resend_msg, "10"), TwoFaFixture.dialogMessage());
        TwoFaFixture.pressOk();
        TwoFaFixture.typeOtp(otp, fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> fx.screen() instanceof CreatePinFragment);
        assertNull(fx.lastStatus());
    }

    @Test
    public void customerBackWithANewPhoneGetsTheOtpThereAndPays() throws Exception {
        fx = TwoFaFixture.start();
        TwoFaFixture.setPin(fx.pinScreen(fx.details()), "2580", "2580");
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        String phone = "9123456789";
        fx.session = TwoFaFixture.session(phone);
        AccountInfo customer = new AccountInfo();
        customer.setPhone(phone);
        fx.session.setAccountInfo(customer);
        fx.startSdk();
        OtpFragment otp = fx.otpScreen(fx.details().put("bank_phone_hash", TwoFaFixture.phoneHash(phone, TwoFaFixture.SALT)));
        TwoFaFixture.waitUntil(() -> fx.backend.customers.sentOtps.size() == 2);
        assertEquals(phone, fx.customer().phone);
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_lblOTP, "89"),
                ((TextView) otp.getView().findViewById(com.drabedor.android.twofa.R.id.lblOTP)).getText().toString());
        TwoFaFixture.typeOtp(otp, fx.backend.customers.lastOtp());
        TwoFaFixture.waitUntil(() -> fx.screen() instanceof CreatePinFragment);
        ((CreatePinFragment) fx.screen()).payButton.performClick();
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        assertEquals(2, fx.backend.customers.payments.size());
    }

    @Test
    public void fingerprintKeyFailingHidesTheProgressAndAsksToTryAgain() throws Exception {
        fx = TwoFaFixture.start();
        TwoFaFixture.fingerprintDevice(fx.host, 1);
        CreatePinFragment pin = fx.pinScreen(fx.details());
        java.security.Security.removeProvider("AndroidKeyStore");
        TwoFaFixture.setPin(pin, "2580", "2580");
        assertEquals(pin.getString(com.drabedor.android.twofa.R.string.branotia_try_again), TwoFaFixture.awaitDialog());
        assertEquals(android.view.View.GONE, fx.sdk.get().findViewById(com.drabedor.android.twofa.R.id.loadingBarLay).getVisibility());
    }

    @Test
    public void pinMismatchShowsItsErrorAndSendsNothing() throws Exception {
        fx = TwoFaFixture.start();
        CreatePinFragment pin = fx.pinScreen(fx.details());
        int requests = fx.backend.received.size();
        TwoFaFixture.setPin(pin, "2580", "2581");
        assertEquals('\u25cf', pin.pinEditText.getTransformationMethod().getTransformation("2580", pin.pinEditText).subSequence(1, 3).charAt(0));
        assertEquals(pin.getString(com.drabedor.android.twofa.R.string.branotia_Pin_Err1), TwoFaFixture.dialogMessage());
        assertEquals("", pin.pinEditText.getText().toString());
        assertEquals("", pin.reEnterPinEditText.getText().toString());
        TwoFaFixture.pressOk();
        // the first PIN's last digit does not fill a short PIN
        TwoFaFixture.setPin(pin, "258", "2580");
        assertEquals(pin.getString(com.drabedor.android.twofa.R.string.branotia_Pin_Err1), TwoFaFixture.dialogMessage());
        assertEquals(requests, fx.backend.received.size());
        assertFalse(fx.sdk.get().isFinishing());
    }

    @Test
    public void serverNotAnsweringShowsTryAgainAndEndsThePayment() throws Exception {
        fx = TwoFaFixture.start();
        OtpFragment otp = fx.otpScreen(fx.details());
        fx.backend.close();
        TwoFaFixture.typeOtp(otp, fx.backend.customers.lastOtp());
        assertEquals(otp.getString(com.drabedor.android.twofa.R.string.branotia_try_again), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals(5005, fx.lastStatus().getInt("code"));
    }

    @Test
    public void insufficientBalanceShowsTheBankMessageAndFails() throws Exception {
        fx = TwoFaFixture.start();
        CreatePinFragment pin = fx.pinScreen(fx.details());
        fx.customer().balance = 100000;
        TwoFaFixture.setPin(pin, "2580", "2580");
        assertEquals(pin.getString(com.drabedor.android.twofa.R.string.branotia_err_bank_1001), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals("FAILED", fx.lastStatus().getString("status"));
        assertEquals(6518, fx.lastStatus().getInt("code"));
        assertTrue(fx.backend.customers.payments.isEmpty());
    }
}
