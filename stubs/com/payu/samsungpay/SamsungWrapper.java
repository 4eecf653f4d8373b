package com.payu.samsungpay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the optional Samsung Pay add-on of the UPI SDK, which
 * {@code com.payu.upisdk.wrapper.SamsungPayWrapper} loads by reflection. Samsung Pay is available
 * when the amount is positive, a gateway merchant id is given and the Samsung Pay app is installed;
 * a payment succeeds for a transaction id and the amount that was checked. Answers go through the
 * handler it was built with, as calls of {@link Callback}.
 */
public class SamsungWrapper {

    public static final String SAMSUNG_PAY_PACKAGE = "com.samsung.android.spay";

    /** What the add-on tells its host. */
    public interface Callback {
        void onSamsungPayInitialisationSuccess();

        void onSamsungPayInitialisationFailure(int errorCode, String errorMessage);

        void onSamsungPaySuccess(String response);

        void onSamsungPayFailure(String response);
    }

    private final Callback callback;
    private String checkedAmount;

    SamsungWrapper(InvocationHandler handler) {
        callback = (Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class<?>[]{Callback.class}, handler);
    }

    public void checkSamsungPayAvailability(String amount, String phoneNumber, String gatewayMerchantId, Context context) {
        String error = null;
        if (amountOf(amount) <= 0) {
            error = "Invalid amount " + amount;
        } else if (gatewayMerchantId == null || gatewayMerchantId.isEmpty()) {
            error = "Gateway merchant id missing";
        } else {
            try {
                context.getPackageManager().getPackageInfo(SAMSUNG_PAY_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                error = "Samsung Pay is not installed";
            }
        }
        checkedAmount = error == null ? amount : null;
        if (error == null) {
            callback.onSamsungPayInitialisationSuccess();
        } else {
            callback.onSamsungPayInitialisationFailure(1, error);
        }
    }

    public void makePayment(Activity activity, String postData) {
        Uri params = Uri.parse("?" + postData);
        String txnId = params.getQueryParameter("txnid");
        String amount = params.getQueryParameter("amount");
        if (checkedAmount == null) {
            callback.onSamsungPayFailure("{\"status\":\"failure\",\"error\":\"Samsung Pay is not available\"}");
        } else if (txnId == null || txnId.isEmpty() || amountOf(amount) != amountOf(checkedAmount)) {
            callback.onSamsungPayFailure("{\"status\":\"failure\",\"txnid\":\"" + txnId + "\",\"error\":\"Invalid txnid or amount\"}");
        } else {
            callback.onSamsungPaySuccess("{\"status\":\"success\",\"txnid\":\"" + txnId + "\",\"amount\":\"" + amount + "\"}");
        }
    }

    private static double amountOf(String amount) {
        try {
            return Double.parseDouble(amount);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
