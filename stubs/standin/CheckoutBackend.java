package standin;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the CheckoutPro back end that com.payu.ui.ApiLayer calls (system property
 * "payu.checkout.url" = {@link #url()}): VPA validation, BNPL eligibility by phone, IFSC look-up.
 * Answers are computed from the request: a VPA is valid when it reads handle@bank, a phone is
 * eligible when it is an Indian mobile number (10 digits from 6-9), an IFSC is found when its
 * form is right and its first four letters name a bank below.
 */
public final class CheckoutBackend extends LocalServer {

    private static final Map<String, String> BANKS = Map.of(
            "HDFC", "HDFC Bank", "ICIC", "ICICI Bank", "SBIN", "State Bank of India", "UTIB", "Axis Bank");

    public CheckoutBackend() throws IOException {
        super();
    }

    @Override
    protected Response answer(Request request) {
        if (request.path.equals("/vpa/validate")) {
            String vpa = Request.form(request.body, true).getOrDefault("vpa", "");
            boolean valid = vpa.matches("[A-Za-z0-9._-]{3,}@[A-Za-z]{2,}");
            return valid
                    ? Response.json(200, "{\"isVPAValid\":1,\"payerAccountName\":\"" + capitalised(vpa.substring(0, vpa.indexOf('@'))) + "\"}")
                    : Response.json(200, "{\"isVPAValid\":0,\"message\":\"Invalid VPA " + vpa + "\"}");
        }
        if (request.path.equals("/bnpl/eligibility")) {
            String phone = Request.form(request.body, true).getOrDefault("phone", "");
            boolean eligible = phone.matches("[6-9][0-9]{9}");
            return Response.json(200, "{\"eligible\":" + eligible + ",\"message\":\""
                    + (eligible ? "Eligible" : "Not eligible: " + phone) + "\"}");
        }
        if (request.path.startsWith("/ifsc/")) {
            String ifsc = request.path.substring("/ifsc/".length());
            String bank = ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}") ? BANKS.get(ifsc.substring(0, 4)) : null;
            return bank == null
                    ? Response.json(404, "{\"message\":\"No bank branch for " + ifsc + "\"}")
                    : Response.json(200, "{\"ifsc\":\"" + ifsc + "\",\"bank\":\"" + bank + "\",\"branch\":\"Branch " + ifsc.substring(5) + "\"}");
        }
        return Response.json(404, "{\"message\":\"unknown path\"}");
    }

    private static String capitalised(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
