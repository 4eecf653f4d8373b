package branotia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.drabedor.android.twofa.sdk.Callback;
import com.drabedor.android.twofa.sdk.DrabedorMessage;
import com.drabedor.android.twofa.sdk.DrabedorSDK;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;
import com.drabedor.android.twofa.sdk.PaymentBridge;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.TwoFaBackend;
import standin.TwoFaBackendCustomer;

/**
 * Shared set-up of the 2FA tests: the back-end stand-in (merchant M100 known) with the SDK pointed
 * at it, a fresh device key store, and a merchant app (HostActivity with the bank page's WebView)
 * that has called the SDK entry with a new session. {@link #pay} hands the page's payment details
 * to the SDK and returns the SDK activity once the init result is handled.
 * Use: {@code fx = TwoFaFixture.start(); ... fx.pay(fx.details()); ... fx.close();}
 */
public class TwoFaFixture implements AutoCloseable {

    public static final String MERCHANT = "M100", TOKEN = "tok-M100", PHONE = "9876543210", SALT = "s4lt";

    /** The merchant app: one activity showing the bank page in a WebView. */
    public static class HostActivity extends Activity {
        public WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            setContentView(webView);
        }
    }

    public final TwoFaBackend backend;
    public final HostActivity host;
    public CheckoutSession session;
    /** What the merchant's callback received. */
    public final List<DrabedorMessage> messages = new CopyOnWriteArrayList<>();
    public ActivityController<DrabedorSDKActivity> sdk;

    private TwoFaFixture() throws Exception {
        AndroidKeyStoreProvider.register();
        // a fresh device: no keys, no (encrypted) preferences
        AndroidKeyStoreProvider.forgetAll();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.drabedor.branotia_prefs", 0).edit().clear().commit();
        EncryptedPrefs.instance = null;
        AppConfig.targetServerUrl = null;
        CallbackManager.instance = null;
        backend = new TwoFaBackend();
        backend.merchant(MERCHANT, TOKEN, "app-1");
        System.setProperty("twofa.server", backend.url());
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        session = session(PHONE);
    }

    /** The merchant app's session for its customer cust-42 with this phone. */
    public static CheckoutSession session(String phone) {
        CheckoutSession session = CheckoutSession.create(MERCHANT, TOKEN, "cust-42", phone);
        session.setTransactionId("SANDBOX");
        return session;
    }

    /** Back end and merchant app ready; the SDK not started yet. */
    public static TwoFaFixture create() throws Exception {
        return new TwoFaFixture();
    }

    /** Back end and merchant app ready, and the merchant has called the SDK entry. */
    public static TwoFaFixture start() throws Exception {
        TwoFaFixture fx = new TwoFaFixture();
        fx.startSdk();
        return fx;
    }

    public void startSdk() {
        DrabedorSDK.start(host, session, host.webView, new Callback() {
            @Override
            public void onMessage(DrabedorMessage message) {
                messages.add(message);
            }
        });
    }

    /** The page's payment details for a card payment of a new customer whose phone matches. */
    public JSONObject details() throws Exception {
        return new JSONObject()
                .put("payment_mode", "CREDIT").put("bank_code", 1072).put("amount", 150000)
                .put("currency_exponent", 2).put("checkout_id", "chk-1").put("bank_txn_id", "btx-1")
                .put("bank_phone_hash", phoneHash(PHONE, SALT)).put("bank_phone_salt", SALT)
                .put("bank_phone_hash_alg", "1").put("card_network", "VISA")
                .put("auth_code", "onDrabedorResult");
    }

    public static String phoneHash(String phone, String salt) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((phone + salt).getBytes(StandardCharsets.UTF_8));
        return ConvUtil.toHex(digest);
    }

    /** The page calls the SDK's JavaScript interface; the SDK activity opens and the init result is handled. */
    public DrabedorSDKActivity pay(JSONObject details) {
        PaymentBridge bridge = (PaymentBridge) shadowOf(host.webView).getJavascriptInterface(DrabedorSDK.JS_INTERFACE);
        bridge.startPayment(details.toString());
        Intent started = shadowOf(host).getNextStartedActivity();
        sdk = Robolectric.buildActivity(DrabedorSDKActivity.class, started).create();
        // an activity that finished in onCreate is destroyed at once, not started
        if (sdk.get().isFinishing()) {
            sdk.destroy();
        } else {
            sdk.start().postCreate(null).resume().visible();
        }
        final DrabedorSDKActivity activity = sdk.get();
        final SdkFlowHelper flow = (SdkFlowHelper) activity.flowHelper;
        waitUntil(() -> activity.isFinishing() || flow.fragmentLoadState == 1);
        return activity;
    }

    /** Runs the main looper until the condition holds (background threads get up to 10 s). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fragment the SDK activity shows. */
    public Fragment screen() {
        return sdk.get().getSupportFragmentManager().findFragmentById(com.drabedor.android.twofa.R.id.fragment_placeholder);
    }

    /** A new customer's payment reaches the OTP screen and the registration is answered. */
    public OtpFragment otpScreen(JSONObject details) throws Exception {
        pay(details);
        OtpFragment otp = (OtpFragment) screen();
        waitUntil(() -> otp.customerId != null);
        return otp;
    }

    public static void typeOtp(OtpFragment otp, String code) {
        otp.otpInput.setText(code);
        assertTrue(otp.verifyButton.isEnabled());
        otp.verifyButton.performClick();
    }

    /** OTP read from the phone and typed: the PIN setup screen. */
    public CreatePinFragment pinScreen(JSONObject details) throws Exception {
        typeOtp(otpScreen(details), backend.customers.lastOtp());
        waitUntil(() -> screen() instanceof CreatePinFragment);
        return (CreatePinFragment) screen();
    }

    public static void setPin(CreatePinFragment pin, String first, String again) {
        pin.pinEditText.setText(first);
        pin.reEnterPinEditText.setText(again);
        pin.payButton.performClick();
    }

    /** The message of the alert dialog on screen (null if none). */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for an alert dialog on screen and returns its message. */
    public static String awaitDialog() {
        waitUntil(() -> dialogMessage() != null);
        return dialogMessage();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest alert dialog. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** A device with a fingerprint sensor, {@code enrolled} fingerprints and a secure lock screen, as {@code context} sees it. */
    public static ShadowFingerprintManager fingerprintDevice(Context context, int enrolled) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(enrolled);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return fingerprints;
    }

    /** Waits for the fingerprint dialog with this tag and returns it. */
    public Fragment fingerprintDialog(String tag) {
        waitUntil(() -> sdk.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return sdk.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The customer the back end registered (a run registers one). */
    public TwoFaBackendCustomer.Customer customer() {
        return backend.customers.customers.values().iterator().next();
    }

    /** The last status the merchant's callback got (type 1). */
    public JSONObject lastStatus() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getType() == 1) {
                return messages.get(i).getData();
            }
        }
        return null;
    }

    /** The last result the page got through its callback function: the JSON argument. */
    public JSONObject pageResult() throws Exception {
        String js = shadowOf(host.webView).getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Override
    public void close() {
        // the SDK screen goes away (its loaders with it), so nothing of this run reaches the next
        if (sdk != null && !sdk.get().isDestroyed()) {
            sdk.pause().stop().destroy();
        }
        System.clearProperty("twofa.server");
        backend.close();
    }
}
