package com.payu.upisdk.wrapper;

import android.app.Activity;
import android.content.Context;

import com.payu.upisdk.callbacks.PayUUPICallback;

/**
 * Parent class of the payment-option wrappers: checks that the option is available, starts a
 * payment with it, and reports both to its callback.
 */
public abstract class BasePaymentWrapper {

    public PayUUPICallback callback;

    public abstract void startPayment(Activity activity, String postDataString);

    public abstract void checkAvailability(Context context, String txnAmount, String phoneNumber, String gatewayMerchantId);
}
