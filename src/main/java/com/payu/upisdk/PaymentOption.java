package com.payu.upisdk;

public enum PaymentOption {
    SAMSUNGPAY("SAMSUNGPAY");

    private final String paymentName;

    PaymentOption(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getPaymentName() {
        return paymentName;
    }
}
