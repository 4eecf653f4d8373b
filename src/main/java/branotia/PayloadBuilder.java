package branotia;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.drabedor.android.twofa.model.AccountInfo;
import com.drabedor.android.twofa.model.CardInfo;
import com.drabedor.android.twofa.model.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the JSON payloads for the 2FA API calls and parses their responses.
 */
public class PayloadBuilder {

    public static final String LOG_TAG = "PayloadBuilder";
    public static String versionInfo;
    public static String appUniqueId;

    public static JSONObject buildOrderPayload(final Activity context,
            final EncryptedPrefs prefs, final CheckoutSession session,
            final String globalSessionId, final String staticVersion, final String dynamicVersion) {
        final JSONObject payload = new JSONObject();
        if (session == null || context == null) return payload;
        final String max_permitted_resolution = DrabedorHelper.getDensityBucket(context);
        try {
            payload.put("global_session_id",
                    DrabedorHelper.trimOrDefault(globalSessionId, null));
            payload.put("session_id", UUID.randomUUID().toString());
            payload.put("order", orderInfo(session.getCardInfo()));
            payload.put("local_time_stamp", DrabedorHelper.getTimestamp());
            payload.put("merchant_app_id", session.getMerchantAppId());
            payload.put("app_unique_identifier", appUniqueId);
            final JSONObject device_info = new JSONObject();
            addDeviceInfo(device_info, context);
            device_info.put("resolution_type", max_permitted_resolution);
            payload.put("device_info", device_info);
            payload.put("entity_info",
                    entityInfo(session, true));
            payload.put("partner_merchant_info",
                    partnerMerchantInfo(session.getDeviceInfo()));
            final JSONObject merchantInfo = new JSONObject();
            merchantInfo.put("merchant_customer_id",
                    session.getMerchantCustomerId());
            addMerchantAppVersion(merchantInfo);
            payload.put("merchant_info", merchantInfo);
            final JSONObject imageInfo = new JSONObject();
            imageInfo.put("static_version", staticVersion);
            imageInfo.put("dynamic_version", dynamicVersion);
            payload.put("image_info", imageInfo);
            final JSONObject customerInfo = customerInfo(
                    session.getAccountInfo());
            customerInfo.put("customer_id",
                    prefs.getStringOrNull("branotia_customer_id"));
            payload.put("global_customer_id",
                    DrabedorHelper.trimOrDefault(
                            prefs.getStringOrNull("branotia_global_customer_id"), null));
            payload.put("customer_info", customerInfo);
        } catch (final JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        return payload;
    }

    public static JSONObject buildBasicPayload(final Activity context,
            final EncryptedPrefs prefs,
            final CheckoutSession session, final String globalSessionId, final String id,
            final String screen, final String event,
            final FeatureState[] fingerPrintInfo){
        return buildPayload(context, prefs, session, globalSessionId, id, screen, event, fingerPrintInfo, false);
    }

    public static JSONObject buildPayload(final Activity context,
            final EncryptedPrefs prefs, final CheckoutSession session,
            final String globalSessionId, final String id,
            final String screen, final String event,
            final FeatureState[] fingerPrintInfo,
            final boolean include_entity) {
        final JSONObject payload = new JSONObject();
        try {
            fillCommonFields(payload, context, session, globalSessionId, id, screen, event,
                    fingerPrintInfo);
            payload.put("sdk_version", "3.0.0");
            payload.put("local_time_stamp", DrabedorHelper.getTimestamp());
            if (include_entity)
                payload.put("entity_info", entityInfo(session, true));
            payload.put("global_customer_id",
                    DrabedorHelper.trimOrDefault(
                            prefs.getStringOrNull("branotia_global_customer_id"), null));
        } catch (final JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        return payload;
    }

    public static void parseResponse(final int type, final String responseStr,
            final ValueHolder valueHolder) {
        try {
            final JSONObject jsonObject = new JSONObject(responseStr);
            // Status check
            if ("Success".equalsIgnoreCase(DrabedorHelper
                    .optJsonString(jsonObject, "status", null))) {
                valueHolder.setKind(0);
                switch (type) {
                    case 1: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("mk_access_token_reg",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "mk_accesstoken_reg",
                                        ""));
                        value.put("mk_accesstoken_sec",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "mk_accesstoken_sec",
                                        ""));
                        value.put("customer_id",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "customer_id",
                                        ""));
                        value.put("global_customer_id",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "global_customer_id",
                                        ""));
                        value.put("phone_num",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "phone_num",
                                        ""));
                        value.put("merchant_name",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "merchant_name",
                                        ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 2: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("private_key_server_fragment",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "private_key_server_fragment",
                                        ""));
                        value.put("is_pin_setup",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "is_pin_setup",
                                        ""));
                        if (!jsonObject.isNull("pin_uid"))
                            value.put("pin_uid",
                                    DrabedorHelper.optJsonString(jsonObject,
                                            "pin_uid",
                                            ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 3: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("private_key_server_fragment",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "private_key_server_fragment",
                                        ""));
                        if (!jsonObject.isNull("pin_uid"))
                            value.put("pin_uid",
                                    DrabedorHelper.optJsonString(jsonObject,
                                            "pin_uid",
                                            ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 6: {
                        final Map<String, String> value = new HashMap<>();
                        if (!jsonObject.isNull("encryption_key")) {
                            value.put("encryption_key"
                                    , DrabedorHelper.optJsonString(
                                            jsonObject, "encryption_key",
                                            ""));
                        }
                        if (!jsonObject.isNull("private_key_server_fragment")) {
                            value.put("private_key_server_fragment"
                                    , DrabedorHelper.optJsonString(
                                            jsonObject,
                                            "private_key_server_fragment",
                                            ""));
                        }
                        if (!jsonObject.isNull("pin_uid")) {
                            value.put("pin_uid"
                                    , DrabedorHelper.optJsonString(jsonObject, "pin_uid",
                                            ""));
                        }
                        valueHolder.setValue(value);
                        return;
                    }
                    case 8: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("phone_num",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "otp_phone", ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 4: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("auth_id",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "auth_id",
                                        ""));
                        value.put("bank_txn_id",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "bank_txn_id",
                                        ""));
                        value.put("public_key_exponent",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "public_key_exponent",
                                        null));
                        value.put("redirect_url",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "redirect_url",
                                        null));
                        value.put("custom_msg",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "custom_msg", null));
                        final JSONObject redUrlInfo = jsonObject.optJSONObject(
                                "redirect_url_info");
                        if (redUrlInfo != null) {
                            value.put("is_post_redirect_url",
                                    String.valueOf("post".equalsIgnoreCase(DrabedorHelper.optJsonString(
                                    redUrlInfo, "method_type", ""))));
                            value.put("redirect_url_content_type",
                                    DrabedorHelper.optJsonString(
                                            redUrlInfo, "content_type", ""));
                            value.put("redirect_url_request_body",
                                    DrabedorHelper.optJsonString(
                                            redUrlInfo, "request_body", ""));
                        }
                        value.put("mk_dyn_l_version",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "img_dyn_l_version", ""));
                        value.put("mk_static_l_version",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "img_static_l_version", ""));
                        if (!jsonObject.isNull("load_redirect_url")) {
                            value.put("load_redirect_url",
                                    DrabedorHelper.optJsonString(jsonObject,
                                            "load_redirect_url",
                                            ""));
                        }
                        final JSONObject resultInfo = jsonObject.optJSONObject("result_info");
                        if (resultInfo != null) {
                            final String code = DrabedorHelper.optJsonString(resultInfo, "code",
                                    "");
                            if (!"0".equalsIgnoreCase(code)) {
                                value.put("code", code);
                                value.put("reason",
                                        !resultInfo.isNull("reason") ?
                                                DrabedorHelper.optJsonString(resultInfo, "reason",
                                                        "")
                                                : "");
                            }
                        }
                        valueHolder.setValue(value);
                        return;
                    }
                    case 5:
                        return;
                    case 10: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("timestamp",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "timestamp", ""));
                        value.put("amount",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "balance_amount", ""));
                        value.put("account_id",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "account_id", ""));
                        value.put("currency_code",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "currency_code", ""));
                        value.put("currency_exponent",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "currency_exponent", ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 11: {
                        final Map<String, String> value = new HashMap<>();
                        value.put("bank_app_checkout_enc_key",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "bank_app_checkout_enc_key", ""));
                        value.put("bank_app_checkout_aggregator_id",
                                DrabedorHelper.optJsonString(jsonObject,
                                        "bank_app_checkout_aggregator_id", ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 13: {
                        final Map<String, Object> value = new HashMap<>();
                        final JSONObject sdkAction = jsonObject.optJSONObject("sdk_action");
                        if (sdkAction != null && !JSONObject.NULL.equals(sdkAction)) {
                            final Map<String, Object> sdk_action = new HashMap<>();
                            sdk_action.put("reset_sdk", sdkAction.optBoolean("reset_sdk"));
                            sdk_action.put("reset_profile", sdkAction.optBoolean("reset_profile"));
                            sdk_action.put("change_phone_number",
                                    sdkAction.optBoolean("change_phone_number"));
                            value.put("sdk_action", sdk_action);
                        }
                        final JSONObject bankInfo = jsonObject.optJSONObject("bank_info");
                        if (bankInfo != null && !JSONObject.NULL.equals(
                                bankInfo))
                            value.put("bank_info", bankInfo);
                        final JSONObject imageInfo = jsonObject.optJSONObject("image_info");
                        if (imageInfo != null && !imageInfo.equals(JSONObject.NULL)) {
                            final Map<String, Object> imageMap = new HashMap<>();
                            imageMap.put("mk_img_static_url",
                                    DrabedorHelper.optJsonString(imageInfo, "img_static_url",
                                            ""));
                            imageMap.put("mk_static_l_version",
                                    DrabedorHelper.optJsonString(imageInfo, "img_static_l_version",
                                            ""));
                            final JSONArray img_dyn_url_list = imageInfo.optJSONArray(
                                    "img_dyn_url_list");
                            if (img_dyn_url_list != null) {
                                final Map<String, String> versionUrls = new HashMap<>();
                                for(int index = 0; index < img_dyn_url_list.length(); index++) {
                                    final JSONObject url = img_dyn_url_list.optJSONObject(index);
                                    if(url!=null && !JSONObject.NULL.equals(url)) {
                                        final String version = DrabedorHelper.optJsonString(url,"version_no","");
                                        final String urlString = DrabedorHelper.optJsonString(url,"dyn_url", "");
                                        if(DrabedorHelper.isNotEmpty(urlString) && DrabedorHelper.isNotEmpty(version)) {
                                            versionUrls.put(version, urlString);
                                        }
                                    }
                                }
                                imageMap.put("mk_img_dyn_url_list", versionUrls);
                            }
                            imageMap.put("mk_dyn_l_version",
                                    DrabedorHelper.optJsonString(imageInfo, "img_dyn_l_version",
                                            ""));
                            value.put("image_info", imageMap);
                        }
                        final JSONArray fobList = jsonObject.optJSONArray("fob_bank_list");
                        if(fobList!=null && !JSONObject.NULL.equals(fobList) && fobList.length()>0) {
                            value.put("fob_bank_list",
                                    toList(fobList, Integer.class));
                        }
                        final JSONObject accessInfo = jsonObject.optJSONObject("access_info");
                        if(accessInfo!=null && !accessInfo.equals(JSONObject.NULL)) {
                            final JSONObject enabled = accessInfo.optJSONObject("enabled");
                            if(enabled!=null && !enabled.equals(JSONObject.NULL)) {
                                final Map<Integer, ArrayList<Integer>> enabledBanks =
                                        toMapOfLists(
                                        enabled, Integer.class, Integer.class);
                                value.put("enabled_banks", enabledBanks);
                            }
                            final JSONObject disabled = accessInfo.optJSONObject("disabled");
                            if(disabled!=null && !disabled.equals(JSONObject.NULL)) {
                                final Map<Integer, ArrayList<Integer>> disabledBanks =
                                        toMapOfLists(
                                        disabled, Integer.class, Integer.class);
                                value.put("disabled_banks", disabledBanks);
                            }
                        }
                        final JSONObject merchantInfo = jsonObject.optJSONObject("merchant_info");
                        if(merchantInfo!=null && !merchantInfo.equals(JSONObject.NULL)) {
                            value.put("merchant_id", merchantInfo.optString("merchant_id"));
                            value.put("merchant_app_id",
                                    merchantInfo.optString("merchant_app_id"));
                        }
                        valueHolder.setValue(value);
                        return;
                    }
                    case 7:
                    case 9:
                    case 12:
                        return;
                    default:
                        Log.i(LOG_TAG, "PARSE NONE");
                }
            } else {
                valueHolder.setKind(1);
                final ErrorInfo errorInfo = new ErrorInfo();
                if (!jsonObject.isNull("error")) {
                    final String errorMessage =
                            DrabedorHelper.optJsonString(jsonObject,
                                    "error", null);
                    errorInfo.setMessage(errorMessage);
                }
                if (!jsonObject.isNull("error_code")) {
                    final int errorCode =
                            jsonObject.optInt("error_code");
                    errorInfo.setErrorCode(errorCode);
                }
                if (!jsonObject.isNull("sub_error_code")) {
                    final int subErrorCode = jsonObject
                            .optInt("sub_error_code");
                    errorInfo.setSubErrorCode(subErrorCode);
                }
                if (!jsonObject.isNull("sub_error")) {
                    final String errorMsg = DrabedorHelper.optJsonString(
                            jsonObject, "sub_error", null);
                    errorInfo.setSubErrorMessage(errorMsg);
                }
                valueHolder.setError(errorInfo);
            }
        } catch (final JSONException ex) {
            valueHolder.setKind(4);
            DrabedorHelper.logException(LOG_TAG, ex);
        }
    }

    public static void addMerchantAppVersion(final JSONObject jsonObject) {
        try {
            jsonObject.put("merchant_app_version", getVersionInfo());
        } catch (final JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
    }

    public static void addDeviceInfo(final JSONObject jsonObject, final Activity context) throws JSONException {
        jsonObject.put("name", Build.MODEL);
        jsonObject.put("manufacturer", Build.MANUFACTURER);
        jsonObject.put("brand", Build.BRAND);
        jsonObject.put("device", Build.DEVICE);
        jsonObject.put("platform",
                "Android");
        jsonObject.put("os_version", Build.VERSION.SDK_INT);
        jsonObject.put("mk_sdk_version", "3.0.0");
        if (context != null)
            jsonObject.put("uuid",
                    DrabedorHelper.getAndroidId(context));
    }

    public static JSONObject customerInfo(final AccountInfo accountInfo) throws JSONException {
        final JSONObject customerInfo = new JSONObject();
        if (accountInfo != null) {
            customerInfo.put("first_name", accountInfo.getFirstName());
            customerInfo.put("last_name", accountInfo.getLastName());
            customerInfo.put("email", accountInfo.getEmail());
            customerInfo.put("phone", accountInfo.getPhone());
            accountInfo.clear();
        }
        return customerInfo;
    }

    public static JSONObject orderInfo(final CardInfo cardInfo) throws JSONException {
        JSONObject orderInfo = null;
        if (cardInfo != null) {
            orderInfo = new JSONObject();
            orderInfo.put("order_id", cardInfo.getOrderId());
            orderInfo.put("billing_category",
                    cardInfo.getBillingCategory());
            orderInfo.put("custom_data",
                    cardInfo.getCustomData());
        }
        return orderInfo;
    }

    public static JSONObject partnerMerchantInfo(final DeviceInfo deviceInfo) throws JSONException {
        JSONObject partnerMerchantInfo = null;
        if (deviceInfo != null) {
            partnerMerchantInfo = new JSONObject();
            partnerMerchantInfo.put("id", deviceInfo.getId());
            partnerMerchantInfo.put("name", deviceInfo.getName());
            partnerMerchantInfo.put("transaction_id",
                    deviceInfo.getTransactionId());
        }
        return partnerMerchantInfo;
    }

    public static JSONObject entityInfo(final CheckoutSession session, boolean includeEntityToken)
            throws JSONException {
        JSONObject entityInfo = null;
        if (session != null) {
            entityInfo = new JSONObject();
            entityInfo.put("entity_id", session.getClientId());
            entityInfo.put("entity_type", session.getMode());
            if (includeEntityToken) {
                entityInfo.put("entity_token",
                        session.getEntityToken());
            }
        }
        return entityInfo;
    }

    public static void addFingerprintInfo(JSONObject payload,
            FeatureState[] fingerPrintInfo) throws JSONException {
        if (fingerPrintInfo != null && fingerPrintInfo.length == 3) {
            payload.put("fp_sensor", fingerPrintInfo[0]);
            payload.put("fp_registered", fingerPrintInfo[1]);
            payload.put("fp_enabled", fingerPrintInfo[2]);
        }
    }

    public static JSONObject buildEventPayload(final Activity context,
            final CheckoutSession session, final String globalSessionId, final String id,
            final String screen, final String event,
            final FeatureState[] fingerPrintInfo) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("global_session_id",
                    DrabedorHelper.trimOrDefault(globalSessionId, null));
            payload.put("session_id", id);
            payload.put("screen", screen);
            payload.put("event", event);
            payload.put("app_unique_identifier", appUniqueId);
            final JSONObject device_info = new JSONObject();
            addDeviceInfo(device_info, context);
            payload.put("device_info", device_info);
            payload.put("local_time_stamp", DrabedorHelper.getTimestamp());
            addPaymentFields(payload, session);
            payload.put("entity_info",
                    entityInfo(session, true));
            addFingerprintInfo(payload, fingerPrintInfo);
        } catch (final JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        return payload;
    }

    public static void fillCommonFields(final JSONObject payload,
            final Activity context, final CheckoutSession session,
            final String globalSessionId, final String id, final String screen,
            final String event, final FeatureState[] fingerPrintInfo) throws JSONException {
        final JSONObject device_info = new JSONObject();
        addDeviceInfo(device_info, context);
        payload.put("device_info", device_info);
        payload.put("global_session_id",
                DrabedorHelper.trimOrDefault(globalSessionId, null));
        payload.put("session_id", id);
        payload.put("screen", screen);
        payload.put("app_unique_identifier", appUniqueId);
        if (DrabedorHelper.isNotEmpty(event)) {
            payload.put("event", event);
        }
        payload.put("entity_info",
                entityInfo(session, false));
        addPaymentFields(payload, session);
        addFingerprintInfo(payload, fingerPrintInfo);
    }

    public static void addPaymentFields(final JSONObject payload,
            final CheckoutSession session) throws JSONException {
        if (session != null) {
            payload.put("merchant_id", session.getMerchantId());
            payload.put("bank_id", session.getBankCode() != null
                    ? session.getBankCode().getBankCode() : 0);
            payload.put("customer_user_info",
                    customerInfo(session.getAccountInfo()));
            payload.put("order",
                    orderInfo(session.getCardInfo()));
            payload.put("bank_txn_id", session.getBankTransactionId());
            payload.put("payment_type",
                    DrabedorHelper.codeOf(session.getPaymentMode()));
            payload.put("card_id", session.getCardId());
            payload.put("merchant_customer_id",
                    DrabedorHelper.trimOrDefault(session.getMerchantCustomerId(), null));
            payload.put("bank_txn_timeout",
                    session.getTransactionTimeout());
            payload.put("currency_code",
                    session.getCurrency().getCode());
            payload.put("currency_exponent", session.getCurrencyExponent());
            payload.put("bill_amount", session.getAmount());
            payload.put("merchant_app_id", session.getMerchantAppId());
            payload.put("partner_merchant_info",
                    partnerMerchantInfo(session.getDeviceInfo()));
            payload.put("netbanking_account_ref", session.getAccountRef());
        }
    }

    public static void setVersionInfo(final String[] value) {
        final JSONObject jsonObject = new JSONObject();
        if (value != null && value.length == 4) {
            try {
                jsonObject.put("version_name", value[0]);
                jsonObject.put("version_code", value[1]);
                if (value[3] != null)
                    jsonObject.put("react_sdk_version", value[3]);
                appUniqueId = value[2];
            } catch (JSONException e) {
                DrabedorHelper.logException(LOG_TAG, e);
            }
        }
        versionInfo = jsonObject.toString();
    }

    /**
     * Decodes the Base64 input and XORs its middle half with its outer quarters.
     */
    public static byte[] decodeSplitBase64(final String value) {
        final byte[] d = Base64.decode(value, Base64.NO_WRAP);
        final int viewIndexLength = d.length / 2;
        final int s = viewIndexLength / 2;
        final int es = (viewIndexLength + s);
        final byte[] viewIndex = ByteBuffer.allocate(viewIndexLength)
                .put(Arrays.copyOfRange(d, 0, s))
                .put(Arrays.copyOfRange(d, es, d.length)).array();
        byte[] session = ByteBuffer.allocate(viewIndexLength)
                .put(Arrays.copyOfRange(d, s, es)).array();

        Arrays.fill(d, (byte) 0);
        final byte[] key = new byte[viewIndexLength];

        for (int i = 0; i < viewIndexLength; i++) {
            key[i] = (byte) (viewIndex[i] ^ session[i]);
        }
        Arrays.fill(viewIndex, (byte) 0);
        Arrays.fill(session, (byte) 0);
        return key;
    }

    public static String getVersionInfo() {
        return versionInfo;
    }

    public static <T, V> Map<T, ArrayList<V>> toMapOfLists(
        JSONObject jsonObject, final Class<T> type, final Class<V> type1)
            throws JSONException {
        final Map<T, ArrayList<V>> result = new HashMap<>();
        final Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            final JSONArray value = jsonObject.getJSONArray(key);
            if(value.length()>0) {
                final ArrayList<V> list = toList(value, type1);
                T tKey = null;
                try {
                    Method fromInt = type.getDeclaredMethod("valueOf",
                            String.class);
                    tKey = type.cast(fromInt.invoke(null, key));
                } catch (IllegalAccessException | InvocationTargetException |
                         NoSuchMethodException e) {
                    DrabedorHelper.logException(LOG_TAG, e);
                }
                result.put(tKey, list);
            }
        }
        return result;
    }

    public static <T> ArrayList<T> toList(
        JSONArray jsonArray, final Class<T> type) throws JSONException {
        final ArrayList<T> result = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            final Object item = jsonArray.get(index);
            if(item!=null && !item.equals(JSONObject.NULL))
                result.add(type.cast(item));
        }
        return result;
    }
}
