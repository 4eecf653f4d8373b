package branotia;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.drabedor.android.twofa.model.CustomerDetails;
import com.drabedor.android.twofa.model.OrderDetails;
import com.drabedor.android.twofa.model.PartnerMerchantDetails;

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

    public static final String LOG_TAG = "j0";
    public static String versionInfo;
    public static String appUniqueId;

    public static JSONObject buildOrderPayload(final Activity context,
            final EncryptedPrefs prefs, final CheckoutSession session,
            final String globalSessionId, final String staticVersion, final String dynamicVersion) {
        final JSONObject payload = new JSONObject();
        if (session == null || context == null) return payload;
        final String max_permitted_resolution = DrabedorHelper.getDensityBucket(context);
        try {
            payload.B("global_session_id",
                    DrabedorHelper.trimOrDefault(globalSessionId, null));
            payload.B("session_id", UUID.randomUUID().toString());
            payload.B("order", orderInfo(session.getCardInfo()));
            payload.B("local_time_stamp", DrabedorHelper.getTimestamp());
            payload.B("merchant_app_id", session.getEmail());
            payload.B("app_unique_identifier", appUniqueId);
            final JSONObject device_info = new JSONObject();
            addDeviceInfo(device_info, context);
            device_info.B("resolution_type", max_permitted_resolution);
            payload.B("device_info", device_info);
            payload.B("entity_info",
                    entityInfo(session, true));
            payload.B("partner_merchant_info",
                    partnerMerchantInfo(session.getDeviceInfo()));
            final JSONObject merchantInfo = new JSONObject();
            merchantInfo.B("merchant_customer_id",
                    session.getTransferId());
            addMerchantAppVersion(merchantInfo);
            payload.B("merchant_info", merchantInfo);
            final JSONObject imageInfo = new JSONObject();
            imageInfo.B("static_version", staticVersion);
            imageInfo.B("dynamic_version", dynamicVersion);
            payload.B("image_info", imageInfo);
            final JSONObject customerInfo = customerInfo(
                    session.getAccountInfo());
            customerInfo.B("customer_id",
                    prefs.getStringOrNull("branotia_customer_id"));
            payload.B("global_customer_id",
                    DrabedorHelper.trimOrDefault(
                            prefs.getStringOrNull("branotia_global_customer_id"), null));
            payload.B("customer_info", customerInfo);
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
            payload.B("sdk_version", "3.0.0");
            payload.B("local_time_stamp", DrabedorHelper.getTimestamp());
            if (include_entity)
                payload.B("entity_info", entityInfo(session, true));
            payload.B("global_customer_id",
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
                        if (!jsonObject.j("pin_uid"))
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
                        if (!jsonObject.j("pin_uid"))
                            value.put("pin_uid",
                                    DrabedorHelper.optJsonString(jsonObject,
                                            "pin_uid",
                                            ""));
                        valueHolder.setValue(value);
                        return;
                    }
                    case 6: {
                        final Map<String, String> value = new HashMap<>();
                        if (!jsonObject.j("encryption_key")) {
                            value.put("encryption_key"
                                    , DrabedorHelper.optJsonString(
                                            jsonObject, "encryption_key",
                                            ""));
                        }
                        if (!jsonObject.j("private_key_server_fragment")) {
                            value.put("private_key_server_fragment"
                                    , DrabedorHelper.optJsonString(
                                            jsonObject,
                                            "private_key_server_fragment",
                                            ""));
                        }
                        if (!jsonObject.j("pin_uid")) {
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
                        final JSONObject redUrlInfo = jsonObject.v(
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
                        if (!jsonObject.j("load_redirect_url")) {
                            value.put("load_redirect_url",
                                    DrabedorHelper.optJsonString(jsonObject,
                                            "load_redirect_url",
                                            ""));
                        }
                        final JSONObject resultInfo = jsonObject.v("result_info");
                        if (resultInfo != null) {
                            final String code = DrabedorHelper.optJsonString(resultInfo, "code",
                                    "");
                            if (!"0".equalsIgnoreCase(code)) {
                                value.put("code", code);
                                value.put("reason",
                                        !resultInfo.j("reason") ?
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
                        final JSONObject sdkAction = jsonObject.v("sdk_action");
                        if (sdkAction != null && !JSONObject.NULL.equals(sdkAction)) {
                            final Map<String, Object> sdk_action = new HashMap<>();
                            sdk_action.put("reset_sdk", sdkAction.o("reset_sdk"));
                            sdk_action.put("reset_profile", sdkAction.o("reset_profile"));
                            sdk_action.put("change_phone_number",
                                    sdkAction.o("change_phone_number"));
                            value.put("sdk_action", sdk_action);
                        }
                        final JSONObject bankInfo = jsonObject.v("bank_info");
                        if (bankInfo != null && !JSONObject.NULL.equals(
                                bankInfo))
                            value.put("bank_info", bankInfo);
                        final JSONObject imageInfo = jsonObject.v("image_info");
                        if (imageInfo != null && !imageInfo.equals(JSONObject.NULL)) {
                            final Map<String, Object> imageMap = new HashMap<>();
                            imageMap.put("mk_img_static_url",
                                    DrabedorHelper.optJsonString(imageInfo, "img_static_url",
                                            ""));
                            imageMap.put("mk_static_l_version",
                                    DrabedorHelper.optJsonString(imageInfo, "img_static_l_version",
                                            ""));
                            final JSONArray img_dyn_url_list = imageInfo.u(
                                    "img_dyn_url_list");
                            if (img_dyn_url_list != null) {
                                final Map<String, String> versionUrls = new HashMap<>();
                                for(int index = 0; index < img_dyn_url_list.length(); index++) {
                                    final JSONObject url = img_dyn_url_list.j(index);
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
                        final JSONArray fobList = jsonObject.u("fob_bank_list");
                        if(fobList!=null && !JSONObject.NULL.equals(fobList) && fobList.length()>0) {
                            value.put("fob_bank_list",
                                    toList(fobList, Integer.class));
                        }
                        final JSONObject accessInfo = jsonObject.v("access_info");
                        if(accessInfo!=null && !accessInfo.equals(JSONObject.NULL)) {
                            final JSONObject enabled = accessInfo.v("enabled");
                            if(enabled!=null && !enabled.equals(JSONObject.NULL)) {
                                final Map<Integer, ArrayList<Integer>> enabledBanks =
                                        toMapOfLists(
                                        enabled, Integer.class, Integer.class);
                                value.put("enabled_banks", enabledBanks);
                            }
                            final JSONObject disabled = accessInfo.v("disabled");
                            if(disabled!=null && !disabled.equals(JSONObject.NULL)) {
                                final Map<Integer, ArrayList<Integer>> disabledBanks =
                                        toMapOfLists(
                                        disabled, Integer.class, Integer.class);
                                value.put("disabled_banks", disabledBanks);
                            }
                        }
                        final JSONObject merchantInfo = jsonObject.v("merchant_info");
                        if(merchantInfo!=null && !merchantInfo.equals(JSONObject.NULL)) {
                            value.put("merchant_id", merchantInfo.w("merchant_id"));
                            value.put("merchant_app_id",
                                    merchantInfo.w("merchant_app_id"));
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
                if (!jsonObject.j("error")) {
                    final String errorMessage =
                            DrabedorHelper.optJsonString(jsonObject,
                                    "error", null);
                    errorInfo.setErrorMessage(errorMessage);
                }
                if (!jsonObject.j("error_code")) {
                    final int errorCode =
                            jsonObject.s("error_code");
                    errorInfo.setErrorCode(errorCode);
                }
                if (!jsonObject.j("sub_error_code")) {
                    final int subErrorCode = jsonObject
                            .s("sub_error_code");
                    errorInfo.setSubErrorCode(subErrorCode);
                }
                if (!jsonObject.j("sub_error")) {
                    final String errorMsg = DrabedorHelper.optJsonString(
                            jsonObject, "sub_error", null);
                    errorInfo.setSubErrorMessage(errorMsg);
                }
                valueHolder.setCallback(errorInfo);
            }
        } catch (final JSONException ex) {
            valueHolder.setKind(4);
            DrabedorHelper.logException(LOG_TAG, ex);
        }
    }

    public static void addMerchantAppVersion(final JSONObject jsonObject) {
        try {
            jsonObject.B("merchant_app_version", getVersionInfo());
        } catch (final JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
    }

    public static void addDeviceInfo(final JSONObject jsonObject, final Activity context) throws JSONException {
        jsonObject.B("name", Build.MODEL);
        jsonObject.B("manufacturer", Build.MANUFACTURER);
        jsonObject.B("brand", Build.BRAND);
        jsonObject.B("device", Build.DEVICE);
        jsonObject.B("platform",
                "Android");
        jsonObject.z("os_version", Build.VERSION.SDK_INT);
        jsonObject.B("mk_sdk_version", "3.0.0");
        if (context != null)
            jsonObject.B("uuid",
                    DrabedorHelper.getAndroidId(context));
    }

    public static JSONObject customerInfo(final CustomerDetails accountInfo) throws JSONException {
        final JSONObject customerInfo = new JSONObject();
        if (accountInfo != null) {
            customerInfo.B("first_name", accountInfo.getFirstName());
            customerInfo.B("last_name", accountInfo.getLastName());
            customerInfo.B("email", accountInfo.getEmail());
            customerInfo.B("phone", accountInfo.getPhone());
            accountInfo.clear();
        }
        return customerInfo;
    }

    public static JSONObject orderInfo(final OrderDetails cardInfo) throws JSONException {
        JSONObject orderInfo = null;
        if (cardInfo != null) {
            orderInfo = new JSONObject();
            orderInfo.B("order_id", cardInfo.getOrderId());
            orderInfo.B("billing_category",
                    cardInfo.getBillingCategory());
            orderInfo.B("custom_data",
                    cardInfo.getCustomData());
        }
        return orderInfo;
    }

    public static JSONObject partnerMerchantInfo(final PartnerMerchantDetails deviceInfo) throws JSONException {
        JSONObject partnerMerchantInfo = null;
        if (deviceInfo != null) {
            partnerMerchantInfo = new JSONObject();
            partnerMerchantInfo.B("id", deviceInfo.getId());
            partnerMerchantInfo.B("name", deviceInfo.getName());
            partnerMerchantInfo.B("transaction_id",
                    deviceInfo.getTransactionId());
        }
        return partnerMerchantInfo;
    }

    public static JSONObject entityInfo(final CheckoutSession session, boolean isExcludePrivateKey)
            throws JSONException {
        JSONObject entityInfo = null;
        if (session != null) {
            entityInfo = new JSONObject();
            entityInfo.B("entity_id", session.getClientId());
            entityInfo.z("entity_type", session.getMode());
            if (isExcludePrivateKey) {
                entityInfo.B("entity_token",
                        session.getUserId());
            }
        }
        return entityInfo;
    }

    public static void addFingerprintInfo(JSONObject payload,
            FeatureState[] fingerPrintInfo) throws JSONException {
        if (fingerPrintInfo != null && fingerPrintInfo.length == 3) {
            payload.B("fp_sensor", fingerPrintInfo[0]);
            payload.B("fp_registered", fingerPrintInfo[1]);
            payload.B("fp_enabled", fingerPrintInfo[2]);
        }
    }

    public static JSONObject buildEventPayload(final Activity context,
            final CheckoutSession session, final String globalSessionId, final String id,
            final String screen, final String event,
            final FeatureState[] fingerPrintInfo) {
        final JSONObject payload = new JSONObject();
        try {
            payload.B("global_session_id",
                    DrabedorHelper.trimOrDefault(globalSessionId, null));
            payload.B("session_id", id);
            payload.B("screen", screen);
            payload.B("event", event);
            payload.B("app_unique_identifier", appUniqueId);
            final JSONObject device_info = new JSONObject();
            addDeviceInfo(device_info, context);
            payload.B("device_info", device_info);
            payload.B("local_time_stamp", DrabedorHelper.getTimestamp());
            addPaymentFields(payload, session);
            payload.B("entity_info",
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
        payload.B("device_info", device_info);
        payload.B("global_session_id",
                DrabedorHelper.trimOrDefault(globalSessionId, null));
        payload.B("session_id", id);
        payload.B("screen", screen);
        payload.B("app_unique_identifier", appUniqueId);
        if (DrabedorHelper.isNotEmpty(event)) {
            payload.B("event", event);
        }
        payload.B("entity_info",
                entityInfo(session, false));
        addPaymentFields(payload, session);
        addFingerprintInfo(payload, fingerPrintInfo);
    }

    public static void addPaymentFields(final JSONObject payload,
            final CheckoutSession session) throws JSONException {
        if (session != null) {
            payload.B("merchant_id", session.getDisplayName());
            payload.z("bank_id", session.getSettings() != null
                    ? session.getSettings().getBankCode() : 0);
            payload.B("customer_user_info",
                    customerInfo(session.getAccountInfo()));
            payload.B("order",
                    orderInfo(session.getCardInfo()));
            payload.B("bank_txn_id", session.getBankTxnId());
            payload.z("payment_type",
                    DrabedorHelper.codeOf(session.getListener()));
            payload.B("card_id", session.getCustomerId());
            payload.B("merchant_customer_id",
                    DrabedorHelper.trimOrDefault(session.getTransferId(), null));
            payload.z("bank_txn_timeout",
                    session.getMaxAttempts());
            payload.z("currency_code",
                    session.getTheme().getCode());
            payload.z("currency_exponent", session.getAttempts());
            payload.z("bill_amount", session.getState());
            payload.B("merchant_app_id", session.getEmail());
            payload.B("partner_merchant_info",
                    partnerMerchantInfo(session.getDeviceInfo()));
            payload.B("netbanking_account_ref", session.getToken());
        }
    }

    public static void setVersionInfo(final String[] value) {
        final JSONObject jsonObject = new JSONObject();
        if (value != null && value.length == 4) {
            try {
                jsonObject.B("version_name", value[0]);
                jsonObject.B("version_code", value[1]);
                if (value[3] != null)
                    jsonObject.B("react_sdk_version", value[3]);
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
            final JSONArray value = jsonObject.e(key);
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
            final Object item = jsonArray.a(index);
            if(item!=null && !item.equals(JSONObject.NULL))
                result.add(type.cast(item));
        }
        return result;
    }
}
