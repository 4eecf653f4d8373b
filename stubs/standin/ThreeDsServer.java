package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for PayU's 3DS2 server (BinInfo, InitiatePayment, ChallengeFlow, AuthorizePayment,
 * AuthenticatePayment; the ACS challenge page and the 3DS 1 fallback page). Answers are computed
 * from the requests: the card's BIN gives scheme and 3DS version, amounts from 2000.00 need a
 * challenge, the ACS of BIN 401288 declines challenges, amounts above 50000.00 exceed the card limit.
 * Form bodies as the client sends them (k=v&..., values not URL-encoded).
 */
public final class ThreeDsServer extends LocalServer {
    public static final double CHALLENGE_FROM = 2000, CARD_LIMIT = 50000;
    /** BIN -> scheme, 3DS version, whether its ACS passes a challenge. */
    private static final Map<String, String[]> BINS = Map.of(
            "411111", new String[]{"VISA", "2.2.0", "Y"},
            "401288", new String[]{"VISA", "2.1.0", "N"},
            "555555", new String[]{"MASTERCARD", "2.1.0", "Y"},
            "400000", new String[]{"VISA", "1.0.2", "Y"});

    private static final class Txn {
        String card, transStatus;
        double amount;
    }

    private final Map<String, Txn> txns = new ConcurrentHashMap<>();

    public ThreeDsServer() throws java.io.IOException {
        super();
    }

    @Override
    protected Response answer(Request r) throws Exception {
        Map<String, String> p = Request.form("GET".equals(r.method) ? r.query : r.body, false);
        if ("GET".equals(r.method)) {
            String page = "/acs".equals(r.path) ? "Challenge" : "/fallback".equals(r.path) ? "Payment" : null;
            if (page == null) return error(404, "No page " + r.path);
            return new Response(200, "text/html", ("<html><body><h1>" + page + " for " + p.get("txnId")
                    + "</h1><button onclick=\"PayU.onCancel()\">Cancel</button></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (r.header("version") == null || r.header("timestamp") == null) return error(400, "Missing version or timestamp header");
        if (empty(p.get("key")) || empty(p.get("txnId"))) return error(400, "Merchant key and txnId are required");
        String txnId = p.get("txnId");
        if ("/BinInfo".equals(r.path)) {
            String card = p.get("cardNumber");
            if (!luhn(card)) return error(400, "Invalid card number");
            Txn t = txns.computeIfAbsent(txnId, id -> new Txn());
            t.card = card;
            String[] bin = BINS.get(card.substring(0, 6));
            return Response.json(new JSONObject().put("cardScheme", bin == null ? "UNKNOWN" : bin[0])
                    .put("threeDsVersion", bin == null ? "" : bin[1]));
        }
        Txn t = txns.get(txnId);
        if (t == null) return error(400, "Unknown transaction " + txnId);
        switch (r.path) {
            case "/InitiatePayment":
                for (String f : new String[]{"amount", "threeDSVersion", "sdkTransId", "sdkAppId", "sdkReferenceNumber",
                        "sdkEncData", "sdkEphemPubKey"}) {
                    if (empty(p.get(f))) return error(400, "Missing " + f);
                }
                if (!p.get("threeDSVersion").startsWith("2.")) return error(400, "Not a 3DS 2.x request");
                t.amount = Double.parseDouble(p.get("amount"));
                boolean challenge = t.amount >= CHALLENGE_FROM;
                t.transStatus = challenge ? "C" : "Y";
                return Response.json(challenge
                        ? new JSONObject().put("authenticationType", "CHALLENGE").put("challengeUrl", url() + "/acs?txnId=" + txnId)
                        : new JSONObject().put("authenticationType", "FRICTIONLESS"));
            case "/ChallengeFlow":
                if (!"C".equals(t.transStatus)) return error(409, "No challenge for " + txnId);
                t.transStatus = BINS.get(t.card.substring(0, 6))[2];
                return Response.json(new JSONObject().put("transStatus", t.transStatus));
            case "/AuthenticatePayment":
            case "/AuthorizePayment":
                String failure = !"Y".equals(t.transStatus) ? "Authentication failed"
                        : t.amount > CARD_LIMIT ? "Amount exceeds card limit" : null;
                if ("/AuthenticatePayment".equals(r.path)) {
                    return Response.json(failure == null ? new JSONObject().put("status", "SUCCESS").put("mihpayid", "PAYU" + txnId)
                            : new JSONObject().put("status", "FAILURE").put("errorMessage", failure));
                }
                return Response.json(new JSONObject().put("txnId", txnId).put("metaData", failure == null
                        ? new JSONObject().put("statusCode", "E000").put("message", "Payment authorized")
                        : new JSONObject().put("statusCode", "E308").put("message", failure)));
            default:
                return error(404, "No API " + r.path);
        }
    }

    private static boolean luhn(String card) {
        if (card == null || !card.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = card.charAt(card.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Response error(int status, String message) throws org.json.JSONException {
        return Response.json(status, new JSONObject().put("error", message).toString());
    }
}
