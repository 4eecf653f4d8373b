package com.drabedor.android.twofa.model;

import java.io.Serializable;

/**
 * The partner merchant a payment is made through (sent as the init's partner_merchant_info).
 */
public class DeviceInfo implements Serializable {
    public final String id;
    public final String name;
    public final String transactionId;

    public DeviceInfo(String id, String name, String transactionId) {
        this.id = id;
        this.name = name;
        this.transactionId = transactionId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
