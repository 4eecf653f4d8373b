package com.drabedor.android.twofa.model;

import java.io.Serializable;

/**
 * The merchant's order of a payment (sent as the init's order; its order id goes into the consent).
 */
public class CardInfo implements Serializable {
    public String orderId;
    public String billingCategory;
    public String customData;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBillingCategory() {
        return billingCategory;
    }

    public void setBillingCategory(String billingCategory) {
        this.billingCategory = billingCategory;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
