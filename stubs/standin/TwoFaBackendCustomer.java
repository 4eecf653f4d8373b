package standin;

import static standin.LocalServer.Response.json;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

/**
 * Stand-in for the 2FA back end's customer endpoints (part of {@link TwoFaBackend}): registration
 * (keeps the customer's public key and the server part of its private key), OTP send / resend /
 * verify (checked against the OTP it sent), change of the primary number, account balance,
 * complete-verify (sets the PIN proof) and auth (the consent signature is checked with the public key
 * the app registered, or the biometric key sent with an earlier consent; the amount against the balance).
 */
public final class TwoFaBackendCustomer {

    /** A registered customer as the server keeps it. */
    public static final class Customer {
        public final String id = "C" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public final String token = UUID.randomUUID().toString();
        public String phone;
        public String publicKey;
        public String serverKeyFragment;
        public String biometricKey;
        public String otp;
        public String pinUid;
        public boolean otpVerified;
        public int wrongOtps, resends;
        public long balance = 1000000;

        /** The answer with the server part of the private key and the PIN uid added. */
        public JSONObject keyParts(JSONObject answer) throws org.json.JSONException {
            return answer.put("private_key_server_fragment", serverKeyFragment).put("pin_uid", pinUid);
        }
    }

    public final Map<String, Customer> customers = new ConcurrentHashMap<>();
    /** Every OTP sent: "phone otp" (what the customer reads on the phone). */
    public final List<String> sentOtps = Collections.synchronizedList(new ArrayList<>());
    /** Every accepted payment: "customer amount authentication_type". */
    public final List<String> payments = Collections.synchronizedList(new ArrayList<>());
    /** The numeric currency code of the balances. */
    public volatile String currency = "356";

    private final TwoFaBackend backend;
    private final SecureRandom random = new SecureRandom();

    private TwoFaBackendCustomer(TwoFaBackend backend) {
        this.backend = backend;
    }

    public static TwoFaBackendCustomer install(TwoFaBackend b) {
        TwoFaBackendCustomer c = new TwoFaBackendCustomer(b);
        b.on("POST", "/customer/v1(?:/([^/]+))?", c::register);
        b.on("POST", "/customer/v1/([^/]+)/drabedor/init-verify", c::initVerify);
        b.on("POST", "/customer/v1/([^/]+)/drabedor/otp-verify", c::otpVerify);
        b.on("POST", "/customer/v1/([^/]+)/drabedor/change-primary-number", c::changeNumber);
        b.on("POST", "/customer/v1/([^/]+)/drabedor/complete-verify", c::completeVerify);
        b.on("POST", "/customer/v1/([^/]+)/account-balance", c::balance);
        b.on("POST", "/customer/v2/([^/]+)/auth", c::auth);
        return c;
    }

    /** The last OTP sent to a phone number (null if none). */
    public String lastOtp() {
        synchronized (sentOtps) {
            return sentOtps.isEmpty() ? null : sentOtps.get(sentOtps.size() - 1).split(" ")[1];
        }
    }

    private void sendOtp(Customer customer) {
        customer.otp = String.format("%06d", random.nextInt(1000000));
        customer.otpVerified = false;
        customer.wrongOtps = 0;
        sentOtps.add(customer.phone + " " + customer.otp);
    }

    private LocalServer.Response register(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        if (body.optString("customer_public_key").isEmpty() || body.optString("private_key_server_fragment").isEmpty()) {
            return TwoFaBackend.failure(2501, "Customer keys missing");
        }
        Customer customer = new Customer();
        customer.publicKey = body.getString("customer_public_key");
        customer.serverKeyFragment = body.getString("private_key_server_fragment");
        JSONObject userInfo = body.optJSONObject("customer_user_info");
        customer.phone = userInfo != null ? userInfo.optString("phone", "") : "";
        customers.put(customer.id, customer);
        sendOtp(customer);
        String merchantName = body.optString("merchant_id", body.optJSONObject("entity_info") != null
                ? body.getJSONObject("entity_info").optString("entity_id") : "");
        return json(TwoFaBackend.success().put("customer_id", customer.id).put("mk_accesstoken_reg", customer.token)
                .put("global_customer_id", "G" + customer.id).put("merchant_name", merchantName)
                .put("phone_num", customer.phone));
    }

    /** The customer of the path, if the request carries its access token. */
    private Customer customer(LocalServer.Request r, Matcher m) {
        Customer customer = customers.get(m.group(1));
        return customer != null && customer.token.equals(r.header("minkasuaccesstoken")) ? customer : null;
    }

    private LocalServer.Response initVerify(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        Customer customer = customer(r, m);
        if (customer == null) {
            return TwoFaBackend.failure(2508, "Unverified customer");
        }
        if ("resend_otp".equals(body.optString("operation")) && ++customer.resends > 3) {
            return TwoFaBackend.failure(2516, "Too many OTP requests");
        }
        sendOtp(customer);
        return json(TwoFaBackend.success());
    }

    private LocalServer.Response otpVerify(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        Customer customer = customer(r, m);
        if (customer == null) {
            return TwoFaBackend.failure(2508, "Unverified customer");
        }
        if (customer.otp == null || !customer.otp.equals(body.optString("customer_otp"))) {
            return ++customer.wrongOtps >= 3 ? TwoFaBackend.failure(2515, "Too many wrong OTPs")
                    : TwoFaBackend.failure(2513, "Wrong OTP");
        }
        customer.otp = null;
        customer.otpVerified = true;
        JSONObject answer = TwoFaBackend.success().put("is_pin_setup", String.valueOf(backend.pinProofs.containsKey(customer.id)));
        if (backend.pinProofs.containsKey(customer.id)) {
            customer.keyParts(answer);
        }
        return json(answer);
    }

    private LocalServer.Response changeNumber(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        Customer customer = customer(r, m);
        if (customer == null) {
            return TwoFaBackend.failure(2508, "Unverified customer");
        }
        customer.phone = body.optString("customer_phone", customer.phone);
        sendOtp(customer);
        return json(TwoFaBackend.success().put("otp_phone", customer.phone));
    }

    private LocalServer.Response completeVerify(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        Customer customer = customer(r, m);
        if (customer == null || !customer.otpVerified) {
            return TwoFaBackend.failure(2510, "Phone not verified");
        }
        String pin = body.optString("customer_pin");
        if (!pin.matches("[0-9]{4}")) {
            return TwoFaBackend.failure(2502, "PIN setup failed");
        }
        if (pin.chars().distinct().count() == 1) {
            return TwoFaBackend.failure(2518, "PIN too easy");
        }
        if ("0123456789".contains(pin) || "9876543210".contains(pin)) {
            return TwoFaBackend.failure(2519, "PIN in sequence");
        }
        backend.pinProofs.put(customer.id, TwoFaBackendOps.pinProof(pin));
        customer.pinUid = UUID.randomUUID().toString();
        return json(customer.keyParts(TwoFaBackend.success()));
    }

    private LocalServer.Response balance(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        Customer customer = customer(r, m);
        if (customer == null) {
            return TwoFaBackend.failure(2508, "Unverified customer");
        }
        return json(TwoFaBackend.success().put("balance_amount", String.valueOf(customer.balance))
                .put("currency_code", currency).put("currency_exponent", "2")
                .put("account_id", body.optString("netbanking_account_ref")));
    }

    /** The signed consent: signature checked, then the amount taken from the balance. */
    private LocalServer.Response auth(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        Customer customer = customer(r, m);
        if (customer == null) {
            return TwoFaBackend.failure(2508, "Unverified customer");
        }
        JSONObject biometric = body.optJSONObject("biometric_keys");
        if (biometric != null) {
            customer.biometricKey = biometric.getString("biometric_public_key");
        }
        boolean byFingerprint = "F".equalsIgnoreCase(body.optString("authentication_type"));
        String key = byFingerprint ? customer.biometricKey : customer.publicKey;
        if (key == null || !verify(key, byFingerprint, body.optString("payment_consent"), body.optString("customer_signature"))) {
            return TwoFaBackend.failure(2509, "Consent signature not valid for the registered key");
        }
        long amount = body.getLong("payment_amount");
        String txnId = body.optString("bank_txn_id", "");
        if (amount > customer.balance) {
            return json(TwoFaBackend.success().put("auth_id", "").put("result_info",
                    new JSONObject().put("code", "1001").put("reason", "Insufficient balance")));
        }
        customer.balance -= amount;
        String authId = "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        payments.add(customer.id + " " + amount + " " + body.optString("authentication_type"));
        return json(TwoFaBackend.success().put("auth_id", authId).put("bank_txn_id", txnId)
                .put("redirect_url", backend.url() + "/bank/return?auth_id=" + authId + "&amount=" + amount)
                .put("redirect_url_info", new JSONObject().put("method_type", "get")));
    }

    private static boolean verify(String base64Key, boolean ec, String text, String base64Signature) {
        try {
            PublicKey key = KeyFactory.getInstance(ec ? "EC" : "RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64Key)));
            Signature signature = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
            signature.initVerify(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(base64Signature));
        } catch (Exception e) {
            return false;
        }
    }
}
