// Stand-in for the Wibmo 3DS2 SDK: the pArq (a sdkAppID, b sdkEncData, c key, e reference number, f sdkTransID).
package com.wibmo.threeds2.sdk.pojo;

import java.util.Date;

public final class j {
    private final String sdkAppId, sdkEncData, sdkReferenceNumber, sdkTransId, messageVersion;
    private final EphemeralKey key;
    private final Date created;

    public j(String sdkAppId, String sdkEncData, EphemeralKey key, String sdkReferenceNumber, String sdkTransId,
             String messageVersion, Date created) {
        this.sdkAppId = sdkAppId;
        this.sdkEncData = sdkEncData;
        this.key = key;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.sdkTransId = sdkTransId;
        this.messageVersion = messageVersion;
        this.created = created;
    }

    public String a() {
        return sdkAppId;
    }

    public String b() {
        return sdkEncData;
    }

    public EphemeralKey c() {
        return key;
    }

    public String e() {
        return sdkReferenceNumber;
    }

    public String f() {
        return sdkTransId;
    }
}
