// Stand-in for the Wibmo 3DS2 SDK: its SDKAlreadyInitializedException.
package com.wibmo.threeds2.sdk.error;

public class b extends RuntimeException {
    public b(String message) {
        super(message);
    }
}
