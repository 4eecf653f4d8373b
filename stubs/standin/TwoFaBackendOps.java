package standin;

import static standin.LocalServer.Response.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the 2FA back end's operation endpoints (part of {@link TwoFaBackend}): verify-pin
 * (the PIN-derived proof against {@link TwoFaBackend#pinProofs}, set at registration; "pin-change" sets the new one),
 * forgot-pin, the bank-app checkout credentials, the image packs (zip files of small
 * solid PNGs) and the three metrics endpoints, which keep the events they got in {@link #metrics}.
 */
public final class TwoFaBackendOps {

    /** Every metrics call: "endpoint screen event". */
    public final List<String> metrics = Collections.synchronizedList(new ArrayList<>());
    /** customer id -> wrong PINs in a row. */
    public final Map<String, Integer> wrongPins = new ConcurrentHashMap<>();
    /** Latest image pack versions the server offers. */
    public volatile int staticVersion = 1, dynVersion = 1;

    private final SecureRandom random = new SecureRandom();

    /** The server's proof of a PIN: hex SHA-256 of its characters. */
    public static String pinProof(String pin) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The init answer's "image_info": the packs newer than the versions the request names. */
    public JSONObject imageInfo(String baseUrl, JSONObject requestImageInfo) throws Exception {
        int clientDyn = requestImageInfo != null ? parse(requestImageInfo.optString("dynamic_version")) : 0;
        JSONArray dynUrls = new JSONArray();
        for (int v = clientDyn + 1; v <= dynVersion; v++) {
            dynUrls.put(new JSONObject().put("version_no", String.valueOf(v)).put("dyn_url", baseUrl + "/images/dyn-" + v + ".zip"));
        }
        return new JSONObject().put("img_static_url", baseUrl + "/images/static-" + staticVersion + ".zip")
                .put("img_static_l_version", String.valueOf(staticVersion))
                .put("img_dyn_l_version", String.valueOf(dynVersion))
                .put("img_dyn_url_list", dynUrls);
    }

    /** Adds these endpoints to the back end. */
    public static TwoFaBackendOps install(TwoFaBackend b) {
        TwoFaBackendOps ops = new TwoFaBackendOps(b);
        b.on("GET", "/images/(static|dyn)-([0-9]+)\\.zip", (r, body, m) -> new LocalServer.Response(200, "application/zip",
                imagePack("static".equals(m.group(1)), Integer.parseInt(m.group(2)))));
        b.on("POST", "/customer/v1/([^/]+)/verify-pin", ops::verifyPin);
        b.on("POST", "/customer/v1/([^/]+)/forgot-pin", (r, body, m) -> {
            b.pinProofs.remove(m.group(1));
            return json(TwoFaBackend.success());
        });
        b.on("POST", "/v1/bank-app-checkout-credentials", ops::checkoutCredentials);
        b.on("POST", "/v1/(bank-app-checkout-metrics|general-metrics)|/customer/v1/([^/]+/)?drabedor-2fa-metrics", ops::metric);
        return ops;
    }

    private final TwoFaBackend backend;

    private TwoFaBackendOps(TwoFaBackend backend) {
        this.backend = backend;
    }

    private LocalServer.Response verifyPin(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        String customerId = m.group(1);
        String proof = backend.pinProofs.get(customerId);
        if (proof == null || !proof.equals(pinProof(body.optString("customer_pin")))) {
            int wrong = wrongPins.merge(customerId, 1, Integer::sum);
            if (wrong >= 3) {
                return TwoFaBackend.failure(2524, "Wrong PIN entered too many times");
            }
            // sub error: 2501 two attempts left, 2500 one left
            return json(new JSONObject().put("status", "Failure").put("error_code", 2519)
                    .put("sub_error_code", wrong == 1 ? 2501 : 2500).put("error", "Wrong PIN"));
        }
        wrongPins.remove(customerId);
        if ("pin-change".equals(body.optString("operation"))) {
            if (body.optString("new_customer_pin").length() != 4) return TwoFaBackend.failure(2518, "Invalid new PIN");
            backend.pinProofs.put(customerId, pinProof(body.optString("new_customer_pin")));
        }
        JSONObject answer = TwoFaBackend.success();
        TwoFaBackendCustomer.Customer customer = backend.customers.customers.get(customerId);
        if (customer != null) {
            customer.keyParts(answer);
        }
        return json(answer);
    }

    private LocalServer.Response checkoutCredentials(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        byte[] key = new byte[32];
        random.nextBytes(key);
        String aggregatorId = "AGG" + Math.abs(body.optString("global_session_id").hashCode());
        return json(TwoFaBackend.success().put("bank_app_checkout_aggregator_id", aggregatorId)
                .put("bank_app_checkout_enc_key", Base64.getEncoder().encodeToString(key)));
    }

    private LocalServer.Response metric(LocalServer.Request r, JSONObject body, Matcher m) throws Exception {
        String endpoint = r.path.substring(r.path.lastIndexOf('/') + 1);
        metrics.add(endpoint + " " + body.optString("screen") + " " + body.optString("event"));
        return json(TwoFaBackend.success());
    }

    private static int parse(String version) {
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A zip of solid PNGs, each as large as the view that shows it and of a colour for each kind of image, whose blue
     * is the pack version: the static images, or the progress, bank, card and title images.
     */
    private static byte[] imagePack(boolean isStatic, int version) throws Exception {
        Map<String, byte[]> images = new LinkedHashMap<>();
        if (isStatic) {
            images.put("mk_lock.png", solidPng(24, 24, 0xC08000 | version));
            images.put("mk_check.png", solidPng(24, 24, 0x2E9E00 | version));
            images.put("mk_wrong.png", solidPng(24, 24, 0xD02000 | version));
            images.put("mk_drabedor.png", solidPng(72, 24, 0x704000 | version));
        } else {
            images.put("mk_progress.png", solidPng(64, 64, 0xF0A000 | version));
            byte[] bankImage = solidPng(48, 24, 0x800000 | version), titleImage = solidPng(96, 32, 0x005000 | version);
            for (branotia.BankCode bank : branotia.BankCode.values()) {
                String name = bank.name().toLowerCase();
                images.put("mk_" + name + ".png", bankImage);
                images.put("mk_" + name.replaceAll("[0-9]+", "") + ".png", bankImage);
                images.put("mk_co_title_" + name + ".png", titleImage);
            }
            byte[] cardImage = solidPng(48, 24, 0x808000 | version);
            for (com.drabedor.android.twofa.enums.AuthMethod method : com.drabedor.android.twofa.enums.AuthMethod.values()) {
                images.put("mk_" + method.name().toLowerCase() + ".png", cardImage);
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> image : images.entrySet()) {
                out.putNextEntry(new ZipEntry(image.getKey()));
                out.write(image.getValue());
                out.closeEntry();
            }
            if (!isStatic && version > 1) {
                // a dynamic pack after the first names the images it drops
                out.putNextEntry(new ZipEntry("delete_list.txt"));
                out.write("mk_dropped.png\n\nmk_dropped_too.png\n".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    /** A PNG of one colour. */
    private static byte[] solidPng(int width, int height, int rgb) throws Exception {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        BufferedImage solid = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        solid.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(solid, "png", png);
        return png.toByteArray();
    }
}
