package com.payu.threeDS2.utils;

import com.payu.threedsbase.enums.PriorityLevel;
import com.wibmo.threeds2.sdk.cfg.k;
import com.wibmo.threeds2.sdk.cfg.o;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

/**
 * Holds no state, so the single shared instance serves every caller.
 */
public final class ParamConverter {
    public static final ParamConverter instance = new ParamConverter();

    /**
     * Converts the list of 3DS2 SDK warnings to a list of Param for use in PayU SDK.
     *
     * @param sdkWarnings The list of 3DS2 SDK warnings to be converted.
     * @return The list of Param converted for use in PayU SDK.
     */
    public final List<com.payu.threedsbase.data.Param> convertParams(List<? extends o> sdkWarnings) {
        // One Param per entry, in input order; an empty input list gives an empty result.
        List<com.payu.threedsbase.data.Param> params = new ArrayList<>();

        for ( o sdkWarning : sdkWarnings) {
            String key = sdkWarning.a();
            String value = sdkWarning.b();
            k priorityLevel = sdkWarning.c();

            // Convert the SDK priority level to PriorityLevel enum
            PriorityLevel priority;
            // A null priority makes this switch throw NullPointerException, and any other constant
            // throws NoWhenBranchMatchedException, so one bad entry fails the whole conversion.
            switch (priorityLevel) {
                case LOW:
                    priority = PriorityLevel.LOW;
                    break;
                case MEDIUM:
                    priority = PriorityLevel.MEDIUM;
                    break;
                case HIGH:
                    priority = PriorityLevel.HIGH;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            // Add the converted parameter to the list
            params.add( new com.payu.threedsbase.data.Param(key, value, priority));
        }

        return params;
    }

    /**
     * Input must be non-empty, or charAt throws StringIndexOutOfBoundsException. At most one
     * trailing '&' is removed.
     */
    public final String stripTrailingAmpersand(String input) {
        if (input.charAt(input.length() - 1) == '&') {
            return input.substring(0, input.length() - 1);
        } else {
            return input;
        }

    }

    /**
     * Joining "a","1" and "b","2" gives "a=1&b=2&", which stripTrailingAmpersand turns into
     * "a=1&b=2".
     */
    public final String appendParam(String key, String value) {
        return key + "=" + value + "&";
    }

}
