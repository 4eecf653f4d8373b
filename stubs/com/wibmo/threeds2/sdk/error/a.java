// Stand-in for the Wibmo 3DS2 SDK: its InvalidInputException.
package com.wibmo.threeds2.sdk.error;

public class a extends RuntimeException {
    public a(String message) {
        super(message);
    }
}
