// Stand-in for the Wibmo 3DS2 SDK: a Warning (a id, b message, c severity).
package com.wibmo.threeds2.sdk.cfg;

public final class o {
    private final String id, message;
    private final k severity;

    public o(String id, String message, k severity) {
        this.id = id;
        this.message = message;
        this.severity = severity;
    }

    public String a() {
        return id;
    }

    public String b() {
        return message;
    }

    public k c() {
        return severity;
    }
}
