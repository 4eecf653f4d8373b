package com.drabedor.android.twofa.sdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.drabedor.android.twofa.enums.SdkAction;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import branotia.CallbackManager;
import branotia.CheckoutSession;
import branotia.DrabedorHelper;
import branotia.EncryptedPrefs;
import branotia.MessageSender;

/**
 * The SDK entry a merchant app calls.
 * <p>
 * Payment: {@link #start} with the merchant's activity, its {@link CheckoutSession} (SDK mode
 * "SANDBOX" or "PRODUCTION" as its transaction id), the WebView showing the bank's payment page and
 * the merchant's {@link Callback}. The SDK sends the init request and adds the JavaScript interface
 * {@link #JS_INTERFACE} ({@link PaymentBridge}) through which the page hands over the payment.
 * <p>
 * Operations: {@link #startOperation} (change PIN, enable / disable biometrics).
 */
public final class DrabedorSDK {

    public static final String JS_INTERFACE = "DrabedorSDK";

    public static void start(Activity activity, CheckoutSession session, WebView webView, Callback callback) {
        CallbackManager.getInstance().setPrimaryCallback(callback);
        MessageSender.getInstance().bind(webView);
        EncryptedPrefs prefs;
        try {
            prefs = EncryptedPrefs.getInstance(activity);
        } catch (GeneralSecurityException | IOException e) {
            DrabedorHelper.logException("DrabedorSDK", e);
            CallbackManager.getInstance().sendStatusToPrimary(null, "DISABLED", "SDK", 5005, e.toString());
            return;
        }
        EncryptedPrefs.migrateLegacyPrefs(activity);
        if (!DrabedorHelper.runRbiMigration(activity)) {
            DrabedorHelper.migrateForRbi(prefs, prefs.getStringOrNull("branotia_private_key"), session);
        }
        DrabedorHelper.sendAppInfo(activity, activity.getPackageManager().getInstallerPackageName(activity.getPackageName()));
        String globalSessionId = UUID.randomUUID().toString();
        DrabedorHelper.createCheckoutSession(activity, prefs, session, globalSessionId);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PaymentBridge(activity, session, globalSessionId), JS_INTERFACE);
    }

    public static void startOperation(Activity activity, SdkAction action, String merchantCustomerId, Callback callback) {
        CallbackManager.getInstance().setSecondaryCallback(callback);
        Intent intent = new Intent(activity, DrabedorSDKActivity.class);
        intent.putExtra("action", action.name());
        intent.putExtra("merchant_customer_id", merchantCustomerId);
        intent.putExtra("session_id", UUID.randomUUID().toString());
        activity.startActivity(intent);
    }
}
