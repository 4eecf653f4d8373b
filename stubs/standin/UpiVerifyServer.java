package standin;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the UPI verify / finish endpoints that {@code UpiStatusPoller} calls. A payment is
 * "pending" until the payer's UPI app approves or declines it ({@link #settle});
 * /upi/verify answers {"result":"pending"} or the settled
 * {"result":{"status","payuId"}}; /upi/finish settles a still pending payment as failure.
 */
public class UpiVerifyServer extends LocalServer {

    private final Map<String, String> statuses = new ConcurrentHashMap<>();

    public UpiVerifyServer() throws IOException {
        super();
    }

    /** The payer's UPI app approves ("success") or declines ("failure") the payment. */
    public void settle(String payuId, String status) {
        statuses.put(payuId, status);
    }

    @Override
    protected Response answer(Request request) throws Exception {
        JSONObject body = new JSONObject(request.body);
        String payuId = body.optString("payuId");
        if (payuId.isEmpty()) {
            return Response.json(400, "{\"error\":\"payuId missing\"}");
        }
        switch (request.path) {
            case "/upi/finish":
                statuses.putIfAbsent(payuId, "failure");
                // falls through: answers the settled status
            case "/upi/verify":
                String status = statuses.get(payuId);
                Object result = status == null ? "pending" : new JSONObject().put("status", status).put("payuId", payuId);
                return Response.json(new JSONObject().put("result", result));
            default:
                return Response.json(404, "{\"error\":\"no such endpoint\"}");
        }
    }
}
