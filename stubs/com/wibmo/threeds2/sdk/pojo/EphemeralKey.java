// Stand-in for the Wibmo 3DS2 SDK: the pArq's ephemeral public key (a crv, b kty, c x, d y).
package com.wibmo.threeds2.sdk.pojo;

public final class EphemeralKey {
    private final String crv, kty, x, y;

    public EphemeralKey(String crv, String kty, String x, String y) {
        this.crv = crv;
        this.kty = kty;
        this.x = x;
        this.y = y;
    }

    public String a() {
        return crv;
    }

    public String b() {
        return kty;
    }

    public String c() {
        return x;
    }

    public String d() {
        return y;
    }
}
