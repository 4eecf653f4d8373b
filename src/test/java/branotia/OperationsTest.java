package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.enums.SdkAction;
import com.drabedor.android.twofa.sdk.DrabedorSDK;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;

import standin.TwoFaBackendOps;

/** Jobs 2FA-6 (change PIN) and 2FA-7 (enable / disable biometrics), from the SDK's operation start. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    private static final String CID = "C-7";
    private TwoFaFixture fx;
    private EncryptedPrefs prefs;

    /** A customer registered earlier with the PIN 1234. */
    @Before
    public void setUp() throws Exception {
        fx = TwoFaFixture.create();
        prefs = EncryptedPrefs.getInstance(fx.host);
        prefs.putString2("branotia_customer_id", CID);
        prefs.putString2("branotia_mk_accesstoken_reg", "tok-" + CID);
        prefs.putString2("branotia_merchant_name", "Shop");
        prefs.putBoolean2("branotia_isVerified", true);
        fx.backend.pinProofs.put(CID, TwoFaBackendOps.pinProof("1234"));
    }

    @After
    public void tearDown() {
        fx.close();
    }

    private DrabedorSDKActivity operation(SdkAction action) {
        DrabedorSDK.startOperation(fx.host, action, "cust-42", fx.messages::add);
        Intent started = shadowOf(fx.host).getNextStartedActivity();
        fx.sdk = Robolectric.buildActivity(DrabedorSDKActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return fx.sdk.get();
    }

    private void type(int id, String text) {
        ((EditText) fx.sdk.get().findViewById(id)).setText(text);
    }

    private void click(int id) {
        fx.sdk.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void changePin(String current, String pin, String again) {
        operation(SdkAction.CHANGE_PAYPIN);
        submitPins(current, pin, again);
    }

    /** Types the current, new and re-entered PIN on the change-PIN screen and confirms. */
    private void submitPins(String current, String pin, String again) {
        type(R.id.txtCurrentPin, current);
        type(R.id.txtPin, pin);
        type(R.id.txtReenterPin, again);
        click(R.id.btnChangePin);
    }

    @Test
    public void changePinSetsTheNewPinAndTellsTheSecondaryCallback() throws Exception {
        changePin("1234", "5678", "5678");
        TwoFaFixture.waitUntil(() -> fx.lastStatus() != null);
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        assertEquals(TwoFaBackendOps.pinProof("5678"), fx.backend.pinProofs.get(CID));
        JSONObject sent = new JSONObject(fx.backend.received.get(fx.backend.received.size() - 1).body);
        assertEquals("pin-change", sent.getString("operation"));
        assertEquals("Your PIN for Shop has been changed.", TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        assertTrue(fx.sdk.get().isFinishing());
    }

    @Test
    public void anOperationFirstInANewProcessUsesTheStoredServer() throws Exception {
        prefs.putString2("BRANOTIA_TARGET_SERVER_URL", fx.backend.url());
        System.clearProperty("twofa.server");
        changePin("1234", "5678", "5678");
        assertEquals("Your PIN for Shop has been changed.", TwoFaFixture.awaitDialog());
    }

    @Test
    public void anOperationKeepsTheCallbackOfAnOpenPayment() throws Exception {
        fx.startSdk();
        changePin("1234", "5678", "5678");
        TwoFaFixture.waitUntil(() -> fx.lastStatus() != null);
        fx.pay(fx.details().put("amount", 0));
        assertEquals(6500, fx.lastStatus().getInt("code"));
    }

    @Test
    public void wrongCurrentPinIsRefusedByTheServer() throws Exception {
        changePin("1111", "5678", "5678");
        assertEquals("The current PIN is wrong.", TwoFaFixture.awaitDialog());
        assertEquals(TwoFaBackendOps.pinProof("1234"), fx.backend.pinProofs.get(CID));
        assertNull(fx.lastStatus());
    }

    @Test
    public void newPinMismatchIsShownBeforeAnyRequest() {
        changePin("1234", "5678", "5679");
        assertEquals(fx.host.getString(R.string.branotia_Pin_Err1), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        // the first try's current PIN does not fill a short one
        submitPins("12", "5678", "5678");
        assertEquals(fx.host.getString(R.string.branotia_msg_toast, "Shop"), TwoFaFixture.awaitDialog());
        assertEquals(0, fx.backend.received.size());
    }

    @Test
    public void aFailedChangeLeavesNoDigitsForAShortRetry() {
        operation(SdkAction.CHANGE_PAYPIN);
        fx.backend.close();
        submitPins("1234", "5678", "5678");
        assertEquals(fx.host.getString(R.string.branotia_try_again), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        // the request wiped the current and new PIN; the re-entered one is left to this screen
        submitPins("1234", "5678", "567");
        assertEquals(fx.host.getString(R.string.branotia_Pin_Err1), TwoFaFixture.awaitDialog());
    }

    @Test
    public void forgotPinResetsTheCustomer() throws Exception {
        operation(SdkAction.CHANGE_PAYPIN);
        click(R.id.btnForgotPin);
        TwoFaFixture.pressOk();
        TwoFaFixture.waitUntil(() -> fx.lastStatus() != null);
        assertEquals("CANCELLED", fx.lastStatus().getString("status"));
        assertEquals(5501, fx.lastStatus().getInt("code"));
        assertNull(fx.backend.pinProofs.get(CID));
        assertTrue(fx.sdk.get().isFinishing());
    }

    private void enterPin(String pin) {
        int[] ids = {R.id.etPin1, R.id.etPin2, R.id.etPin3, R.id.etPin4};
        for (int i = 0; i < 4; i++) {
            type(ids[i], pin.substring(i, i + 1));
        }
        click(R.id.btnSave);
    }

    /** Enabling biometrics on a fingerprint device: the PIN entered, the fingerprint dialog up. */
    private ShadowFingerprintManager enableUntilFingerprint() {
        ShadowFingerprintManager fingerprints = TwoFaFixture.fingerprintDevice(fx.host, 1);
        operation(SdkAction.ENABLE_BIOMETRICS);
        enterPin("1234");
        fx.fingerprintDialog("enable_disable_fp_verification_fragment");
        return fingerprints;
    }

    @Test
    public void enableBiometricsWithPinAndFingerprint() throws Exception {
        enableUntilFingerprint().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("branotia_use_fingerprint", false));
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
    }

    @Test
    public void wrongPinOnTheBiometricsScreenCanBeTriedAgain() {
        TwoFaFixture.fingerprintDevice(fx.host, 1);
        operation(SdkAction.ENABLE_BIOMETRICS);
        enterPin("1111");
        assertEquals(fx.host.getString(R.string.branotia_err_2521_2501), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        enterPin("1234");
        fx.fingerprintDialog("enable_disable_fp_verification_fragment");
    }

    @Test
    public void fingerprintNotRecognizedLeavesItOff() {
        enableUntilFingerprint().authenticationFails();
        FingerprintDialogFragment dialog = (FingerprintDialogFragment) fx.fingerprintDialog("enable_disable_fp_verification_fragment");
        assertEquals("Fingerprint not recognized. Try again.",
                ((TextView) dialog.getView().findViewById(R.id.fingerprint_status)).getText().toString());
        assertFalse(prefs.getBoolean("branotia_use_fingerprint", false));
        assertNull(fx.lastStatus());
    }

    @Test
    public void fingerprintNotAvailableIsSaidAndTheScreenCloses() {
        TwoFaFixture.fingerprintDevice(fx.host, 0);
        operation(SdkAction.ENABLE_BIOMETRICS);
        assertEquals(fx.host.getString(R.string.branotia_keyguard_fp_not_enrolled), TwoFaFixture.awaitDialog());
        TwoFaFixture.pressOk();
        assertTrue(fx.sdk.get().isFinishing());
    }

    @Test
    public void disableBiometricsWithPin() throws Exception {
        prefs.putBoolean2("branotia_use_fingerprint", true);
        TwoFaFixture.fingerprintDevice(fx.host, 1);
        operation(SdkAction.DISABLE_BIOMETRICS);
        enterPin("1234");
        TwoFaFixture.waitUntil(() -> fx.lastStatus() != null);
        assertEquals("SUCCESS", fx.lastStatus().getString("status"));
        assertFalse(prefs.getBoolean("branotia_use_fingerprint", true));
    }
}
