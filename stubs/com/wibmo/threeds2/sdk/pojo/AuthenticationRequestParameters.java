// Stand-in for the Wibmo 3DS2 SDK: a transaction's authentication request parameters.
package com.wibmo.threeds2.sdk.pojo;

public final class AuthenticationRequestParameters {
    public final String sdkTransactionID, deviceData, sdkEphemeralPublicKey, sdkAppID, sdkReferenceNumber, messageVersion;

    public AuthenticationRequestParameters(String sdkTransactionID, String deviceData, String sdkEphemeralPublicKey,
                                           String sdkAppID, String sdkReferenceNumber, String messageVersion) {
        this.sdkTransactionID = sdkTransactionID;
        this.deviceData = deviceData;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.messageVersion = messageVersion;
    }
}
