package com.payu.socketverification.util;

/**
 * Where and how often the status of a UPI payment is polled.
 */
public class VerificationConfig {

    public String payuId;
    // Base URL of the verify / finish endpoints
    public String baseUrl;
    // Seconds between two verify calls
    public int pollingInterval;
}
