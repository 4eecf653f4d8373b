package com.payu.checkoutpro.utils;

import com.payu.base.models.CardScheme;

import java.util.HashMap;
import java.util.Locale;

public final class PaymentUtils {

    public static final PaymentUtils instance = new PaymentUtils();

    /** The card scheme named by the server's scheme string, else UNKNOWN. */
    public final CardScheme toCardScheme(String scheme) {
        if (scheme == null) return CardScheme.UNKNOWN;
        try {
            return CardScheme.valueOf(scheme.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return CardScheme.UNKNOWN;
        }
    }

    /** The params that route an option: its payment gateway and bank code. */
    public final HashMap<String, String> buildOtherParams(String pg, String bankCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pg", pg);
        map.put("bankCode", bankCode);
        return map;
    }
}
