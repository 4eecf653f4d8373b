// Stand-in for the Wibmo 3DS2 SDK: the ConfigParameters builder.
package com.wibmo.threeds2.sdk.cfg;

import java.util.LinkedHashMap;
import java.util.Map;

public final class f {
    public String licence, clientName, environment, merchantName, merchantId;
    public int timeout;
    /** Directory server id -> its public key ("base64 X.509.RSA"). */
    public final Map<String, String> directoryServerKeys = new LinkedHashMap<>();

    public void n(String licence) {
        this.licence = licence;
    }

    public void a(String publicKey, String directoryServerId) {
        directoryServerKeys.put(directoryServerId, publicKey);
    }

    public void o(String clientName) {
        this.clientName = clientName;
    }

    public void k(String environment) {
        this.environment = environment;
    }

    public void l(int timeout) {
        this.timeout = timeout;
    }

    public void m(String merchantName, String merchantId) {
        this.merchantName = merchantName;
        this.merchantId = merchantId;
    }
}
