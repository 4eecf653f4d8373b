// Stand-in for the Wibmo 3DS2 SDK: its SDKNotInitializedException.
package com.wibmo.threeds2.sdk.error;

public class c extends RuntimeException {
    public c(String message) {
        super(message);
    }
}
