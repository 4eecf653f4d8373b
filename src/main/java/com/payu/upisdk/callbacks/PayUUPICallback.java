package com.payu.upisdk.callbacks;

import com.payu.upisdk.PaymentOption;

/**
 * The merchant's callback for UPI payments.
 */
public interface PayUUPICallback {

    void onPaymentSuccess(String payuResponse, String merchantResponse);

    void onPaymentFailure(String payuResponse, String merchantResponse);

    void isPaymentOptionAvailable(boolean isAvailable, PaymentOption paymentOption);
}
