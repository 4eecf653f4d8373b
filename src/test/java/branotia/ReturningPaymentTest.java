package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabedor.android.twofa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Job 2FA-5: a registered customer pays again with the PIN or the fingerprint, driven from the SDK entry. */
@RunWith(RobolectricTestRunner.class)
public class ReturningPaymentTest {

    TwoFaFixture fx;
    /** The fingerprint device of {@link #secondPayment} (null without fingerprint). */
    ShadowFingerprintManager fingerprints;

    @After
    public void tearDown() {
        if (fx != null) {
            fx.close();
        }
    }

    /** The page starts a new payment of the same customer: the PIN pay screen. */
    AuthPayFragment nextPayment() throws Exception {
        fx.messages.clear();
        fx.startSdk();
        fx.pay(fx.details());
        return (AuthPayFragment) fx.screen();
    }

    /** A new customer registers and pays once (fingerprint enabled on a fingerprint device), then pays again. */
    AuthPayFragment secondPayment(boolean fingerprint) throws Exception {
        fx = TwoFaFixture.start();
        fingerprints = fingerprint ? TwoFaFixture.fingerprintDevice(RuntimeEnvironment.getApplication(), 1) : null;
        TwoFaFixture.setPin(fx.pinScreen(fx.details()), "2580", "2580");
        if (fingerprint) {
            fx.fingerprintDialog("create_pin_fp_verification_fragment");
            fingerprints.authenticationSucceeds();
        }
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        return nextPayment();
    }

    static void typePin(AuthPayFragment screen, String pin) {
        for (int i = 0; i < 4; i++) {
            screen.pinFields[i].setText(pin.substring(i, i + 1));
        }
        screen.getView().findViewById(R.id.btnEnterPin).performClick();
    }

    @Test
    public void registeredCustomerPaysWithThePinThenWithTheFingerprint() throws Exception {
        AuthPayFragment screen = secondPayment(true);
        assertEquals("AUTH_SCREEN", ((SdkFlowHelper) fx.sdk.get().flowHelper).resolveScreenName(fx.sdk.get()));
        typePin(screen, "2580");
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        assertEquals(fx.customer().id + " 150000 P", fx.backend.customers.payments.get(1));

        screen = nextPayment();
        screen.getView().findViewById(R.id.btnUseFingerprint).performClick();
        fx.fingerprintDialog("auth_pay_fp_verification_fragment");
        fingerprints.authenticationSucceeds();
        TwoFaFixture.waitUntil(() -> fx.sdk.get().isFinishing());
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        assertEquals(fx.customer().id + " 150000 F", fx.backend.customers.payments.get(2));
        assertEquals(1000000 - 3 * 150000, fx.customer().balance);
    }

    @Test
    public void wrongPinShowsTheServerErrorWithTheAttemptsLeft() throws Exception {
        AuthPayFragment screen = secondPayment(false);
        typePin(screen, "1357");
        assertEquals(screen.getString(R.string.branotia_err_2521_2501), TwoFaFixture.awaitDialog());
        assertEquals("", screen.pinFields[0].getText().toString());
        assertEquals(1, fx.backend.customers.payments.size());
        assertFalse(fx.sdk.get().isFinishing());
    }

    @Test
    public void cancelledFingerprintLeavesThePaymentOpen() throws Exception {
        AuthPayFragment screen = secondPayment(true);
        int requests = fx.backend.received.size();
        screen.getView().findViewById(R.id.btnUseFingerprint).performClick();
        fx.fingerprintDialog("auth_pay_fp_verification_fragment").getView().findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fx.sdk.get().getSupportFragmentManager().findFragmentByTag("auth_pay_fp_verification_fragment"));
        assertEquals(requests, fx.backend.received.size());
        assertEquals(1, fx.backend.customers.payments.size());
        assertNull(fx.lastStatus());
        assertFalse(fx.sdk.get().isFinishing());
    }
}
