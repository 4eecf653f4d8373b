// Stand-in for the Wibmo 3DS2 SDK: the pArq (a sdkAppID, b sdkEncData, c key, e reference number, f sdkTransID).
package com.wibmo.threeds2.sdk.pojo;

public final class j {
    private final String sdkAppId, sdkEncData, sdkReferenceNumber, sdkTransId;
    private final EphemeralKey key;

    public j(String sdkAppId, String sdkEncData, EphemeralKey key, String sdkReferenceNumber, String sdkTransId) {
        this.sdkAppId = sdkAppId;
        this.sdkEncData = sdkEncData;
        this.key = key;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.sdkTransId = sdkTransId;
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
