package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the 2FA back end (the server behind *.twofa.example): routes the SDK's requests by
 * method and path and answers each from what it received and what it keeps (merchants, banks,
 * customers). This file holds the routing and the init request (POST /v1/drabedor-init);
 * TwoFaBackendCustomer (registration, OTP, PIN, auth) and TwoFaBackendOps (operations, bank app,
 * images, metrics) add their endpoints with {@link #on} from their install(TwoFaBackend) methods.
 * The SDK is pointed at it with the system property "twofa.server" = {@link #url()}.
 */
public class TwoFaBackend extends LocalServer {

    /** One endpoint: the request, its JSON body (empty when none) and the path match. */
    public interface Handler {
        Response handle(Request request, JSONObject body, Matcher path) throws Exception;
    }

    /** A merchant the back end knows: its token (entity_token), app id and disabled bank / payment types. */
    public static final class Merchant {
        public final String token;
        public final String appId;
        public final Map<Integer, Set<Integer>> disabled = new LinkedHashMap<>();

        Merchant(String token, String appId) {
            this.token = token;
            this.appId = appId;
        }
    }

    private final List<Object[]> routes = new ArrayList<>();
    public final Map<String, Merchant> merchants = new LinkedHashMap<>();
    /** bank code -> {bank name, payment types (1 net banking, 2 debit, 3 credit)}. */
    public final Map<Integer, Object[]> banks = new LinkedHashMap<>();
    /** customer id -> proof of the customer's PIN (set at complete-verify, checked by verify-pin). */
    public final Map<String, String> pinProofs = new java.util.concurrent.ConcurrentHashMap<>();
    /** Operations, bank app, images and metrics (H3). */
    public final TwoFaBackendOps ops = TwoFaBackendOps.install(this);
    /** Registration, OTP, PIN set-up and auth (H2). */
    public final TwoFaBackendCustomer customers = TwoFaBackendCustomer.install(this);

    public TwoFaBackend() throws IOException {
        super();
        bank(1032, "ICICI Bank", 1, 2, 3);
        bank(1072, "HDFC Bank", 1, 2, 3);
        bank(1057, "State Bank of India", 1, 2, 3);
        bank(1006, "Axis Bank", 2, 3);
        on("POST", "/v1/drabedor-init", this::init);
    }

    /** Adds an endpoint: method and a path pattern (regex; groups reach the handler). */
    public final void on(String method, String pathRegex, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), handler});
    }

    public final Merchant merchant(String id, String token, String appId) {
        Merchant merchant = new Merchant(token, appId);
        merchants.put(id, merchant);
        return merchant;
    }

    /** Disables payment types of a bank (-1: every bank) for a merchant. */
    public final void disable(String merchantId, int bankCode, Integer... types) {
        merchants.get(merchantId).disabled.computeIfAbsent(bankCode, k -> new LinkedHashSet<>()).addAll(List.of(types));
    }

    public final void bank(int code, String name, Integer... types) {
        banks.put(code, new Object[]{name, new LinkedHashSet<>(List.of(types))});
    }

    @Override
    protected Response answer(Request request) throws Exception {
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(request.path);
            if (route[0].equals(request.method) && m.matches()) {
                JSONObject body = request.body == null || request.body.isEmpty() ? new JSONObject() : new JSONObject(request.body);
                return ((Handler) route[2]).handle(request, body, m);
            }
        }
        return Response.json(404, "{\"status\":\"Failure\",\"error\":\"no such endpoint " + request.path + "\"}");
    }

    public static Response failure(int code, String message) throws Exception {
        return Response.json(new JSONObject().put("status", "Failure").put("error_code", code)
                .put("error", message));
    }

    public static JSONObject success() throws Exception {
        return new JSONObject().put("status", "Success");
    }

    /** The init: the merchant is checked by entity id and token; banks and access from the tables; a change of phone from the customer's. */
    private Response init(Request request, JSONObject body, Matcher path) throws Exception {
        JSONObject entity = body.optJSONObject("entity_info");
        String merchantId = entity == null ? null : entity.optString("entity_id", null);
        Merchant merchant = merchantId == null ? null : merchants.get(merchantId);
        if (merchant == null || !merchant.token.equals(entity.optString("entity_token"))) {
            return failure(5002, "Unknown merchant or wrong merchant token");
        }
        JSONObject bankInfo = new JSONObject();
        JSONObject enabled = new JSONObject();
        JSONObject disabled = new JSONObject();
        Set<Integer> allDisabled = merchant.disabled.getOrDefault(-1, Set.of());
        for (Map.Entry<Integer, Object[]> bank : banks.entrySet()) {
            JSONObject info = new JSONObject().put("bank_name", bank.getValue()[0]);
            JSONArray on = new JSONArray();
            JSONArray off = new JSONArray();
            for (Integer type : (Set<Integer>) bank.getValue()[1]) {
                info.put(String.valueOf(type), new JSONObject().put("consent_string_version", 1).put("auth_api_version", 1));
                boolean isOff = allDisabled.contains(type) || merchant.disabled.getOrDefault(bank.getKey(), Set.of()).contains(type);
                (isOff ? off : on).put(type);
            }
            bankInfo.put(String.valueOf(bank.getKey()), info);
            enabled.put(String.valueOf(bank.getKey()), on);
            if (off.length() > 0) {
                disabled.put(String.valueOf(bank.getKey()), off);
            }
        }
        // a registered customer whose app now names another phone: the number is to be changed
        JSONObject customerInfo = body.optJSONObject("customer_info");
        TwoFaBackendCustomer.Customer known = customerInfo == null ? null : customers.customers.get(customerInfo.optString("customer_id"));
        String phone = customerInfo == null ? "" : customerInfo.optString("phone");
        JSONObject answer = success()
                .put("sdk_action", new JSONObject().put("reset_sdk", false).put("reset_profile", false)
                        .put("change_phone_number", known != null && !phone.isEmpty() && !phone.equals(known.phone)))
                .put("bank_info", bankInfo)
                .put("access_info", new JSONObject().put("enabled", enabled).put("disabled", disabled))
                .put("merchant_info", new JSONObject().put("merchant_id", merchantId).put("merchant_app_id", merchant.appId));
        answer.put("image_info", ops.imageInfo(url(), body.optJSONObject("image_info")));
        return Response.json(answer);
    }
}
