// Stand-in for the Wibmo 3DS2 SDK: warning Severity.
package com.wibmo.threeds2.sdk.cfg;

public enum k {
    LOW, MEDIUM, HIGH
}
