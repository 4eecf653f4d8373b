// Stand-in for the Wibmo 3DS2 SDK: its SDKRuntimeException.
package com.wibmo.threeds2.sdk.error;

public class d extends RuntimeException {
    public d(String message) {
        super(message);
    }
}
