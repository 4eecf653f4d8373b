package com.payu.upisdk.bean;

/**
 * Parameters of one UPI payment.
 */
public class UpiConfig {

    private String payuPostData;

    public void setPayuPostData(String payuPostData) {
        this.payuPostData = payuPostData;
    }
}
