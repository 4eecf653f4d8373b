package com.payu.socketverification.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketUtils {

    private SocketUtils() {
    }

    public static void log(String message) {
        Log.d("PAYU_SOCKET", String.valueOf(message));
    }

    // The "result" of a verify / finish response as the listener gets it: a JSON payment response
    // in its compact form, any other text trimmed
    public static String parseResult(String result) {
        try {
            return new JSONObject(result).toString();
        } catch (JSONException e) {
            return result.trim();
        }
    }

    // One analytics event of the socket / polling flow as JSON text
    public static String buildAnalyticsEvent(Context context, String key, String value, String page,
                                             String merchantKey, String txnId, String extra) {
        JSONObject event = new JSONObject();
        try {
            event.put("key", key).put("value", value).put("page", page).put("extra", extra)
                    .put("merchant_key", merchantKey).put("txnid", txnId)
                    .put("package_name", context.getPackageName()).put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            log(e.getMessage());
        }
        return event.toString();
    }
}
