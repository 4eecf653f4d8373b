package com.payu.upisdk;

import com.payu.upisdk.callbacks.PayUUPICallback;
import com.payu.upisdk.wrapper.BasePaymentWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * State of the UPI SDK: the merchant's callback, the payment options found available, and the
 * wrapper that makes the payment.
 */
public enum UpiSdkState {
    SINGLETON;

    public PayUUPICallback payUUPICallback;
    public final Collection<String> availablePaymentOptions = Collections.synchronizedSet(new LinkedHashSet<String>());
    public BasePaymentWrapper activeWrapper;
}
