package com.payu.paymentparamhelper;

import com.payu.paymentparamhelper.threeDS2Params.SdkInfo;

/**
 * The payment's parameters as sent to the 3DS server.
 */
public class PaymentParams {
    private String key;
    private String txnId;
    private String amount;
    private String cardNumber;
    private String threeDSVersion;
    private SdkInfo sdkInfo;
    private String sdkPlatformData;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getThreeDSVersion() {
        return threeDSVersion;
    }

    public void setThreeDSVersion(String threeDSVersion) {
        this.threeDSVersion = threeDSVersion;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public void setSdkInfo(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public String getSdkPlatformData() {
        return sdkPlatformData;
    }

    public void setSdkPlatformData(String sdkPlatformData) {
        this.sdkPlatformData = sdkPlatformData;
    }
}
