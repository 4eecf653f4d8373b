package com.drabedor.android.twofa.sdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.drabedor.android.twofa.enums.AuthMethod;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import branotia.ActionType;
import branotia.BankCode;
import branotia.CheckoutSession;
import branotia.DrabedorHelper;
import branotia.PaymentMode;

/**
 * The JavaScript interface on the merchant's WebView: the bank page calls
 * {@code DrabedorSDK.startPayment(json)} with the payment details, and the SDK opens its screens.
 * Keys: payment_mode (CREDIT, DEBIT, NET_BANKING), bank_code, amount, currency_exponent,
 * timeout_ms, checkout_id, customer_id, bank_txn_id, flow_type, bank_phone_hash,
 * bank_phone_salt, bank_phone_hash_alg, disabled_merchants, card_network, payment_data,
 * auth_code (the page's result callback), message_mode and code (results as window messages).
 * Net banking: nb_account_id (the account logged in with), nb_account_ref, nb_masked_account, biometric.
 */
public class PaymentBridge {
    private final Activity activity;
    private final CheckoutSession session;
    private final String globalSessionId;

    public PaymentBridge(Activity activity, CheckoutSession session, String globalSessionId) {
        this.activity = activity;
        this.session = session;
        this.globalSessionId = globalSessionId;
    }

    @JavascriptInterface
    public void startPayment(String paymentDetails) {
        try {
            JSONObject json = new JSONObject(paymentDetails);
            session.setActionType(ActionType.AUTH_PAY);
            session.setPaymentMode(PaymentMode.valueOf(json.getString("payment_mode")));
            session.setBankCode(BankCode.fromBankCode(json.getInt("bank_code")));
            session.setAmount(json.getInt("amount"));
            session.setCurrencyExponent(json.optInt("currency_exponent", 2));
            session.setTransactionTimeout(json.optInt("timeout_ms", 0));
            session.setCheckoutId(json.optString("checkout_id", null));
            session.setCardId(json.optString("customer_id", null));
            session.setBankTransactionId(json.optString("bank_txn_id", null));
            session.setFlowType(json.optString("flow_type", null));
            session.setBankPhoneHash(json.optString("bank_phone_hash", null));
            session.setMerchantName(json.optString("bank_phone_salt", null));
            session.setBankPhoneHashAlg(json.optString("bank_phone_hash_alg", null));
            session.setDisabledMerchants(json.optString("disabled_merchants", null));
            session.setCardNetwork(AuthMethod.fromString(json.optString("card_network", "")));
            session.setPaymentData(json.optString("payment_data", null));
            session.setResultCallback(json.optString("auth_code", null));
            session.setMessageMode(json.optBoolean("message_mode", false));
            session.setMessageCode(json.optInt("code", 0));
            session.setNetBankingAccountId(json.optString("nb_account_id", null));
            session.setReference(json.optString("nb_account_ref", null));
            session.setAccountAlias(json.optString("nb_masked_account", null));
            session.setBiometric(json.optBoolean("biometric", false));
        } catch (JSONException | IllegalArgumentException e) {
            DrabedorHelper.logException("PaymentBridge", e);
            return;
        }
        Intent intent = new Intent(activity, DrabedorSDKActivity.class);
        intent.putExtra("CONFIG", session);
        intent.putExtra("global_session_id", globalSessionId);
        intent.putExtra("session_id", UUID.randomUUID().toString());
        activity.startActivity(intent);
    }
}
