// Stand-in for the Wibmo 3DS2 SDK: its pArq builder.
package com.wibmo.threeds2.sdk;

import com.wibmo.threeds2.sdk.error.d;
import com.wibmo.threeds2.sdk.pojo.AuthenticationRequestParameters;
import com.wibmo.threeds2.sdk.pojo.EphemeralKey;
import com.wibmo.threeds2.sdk.pojo.j;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class l {
    private l() {
    }

    /** Builds the pArq from a transaction's authentication request parameters, created at {@code date}. */
    public static j b(AuthenticationRequestParameters params, Date date) {
        try {
            JSONObject key = new JSONObject(params.sdkEphemeralPublicKey);
            return new j(params.sdkAppID, params.deviceData,
                    new EphemeralKey(key.getString("crv"), key.getString("kty"), key.getString("x"), key.getString("y")),
                    params.sdkReferenceNumber, params.sdkTransactionID);
        } catch (JSONException e) {
            throw new d("Invalid ephemeral key: " + e.getMessage());
        }
    }
}
