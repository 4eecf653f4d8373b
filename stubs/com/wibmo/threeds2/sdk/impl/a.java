// Stand-in for the Wibmo 3DS2 SDK: its ThreeDS2Service implementation. Initialisation checks the
// signed licence token as the SDK does (PS256 signature by the pinned Wibmo licence certificate,
// issued to the client named in the config, expiry date not passed) and refuses it otherwise.
package com.wibmo.threeds2.sdk.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import com.wibmo.threeds2.sdk.cfg.f;
import com.wibmo.threeds2.sdk.cfg.k;
import com.wibmo.threeds2.sdk.cfg.o;
import com.wibmo.threeds2.sdk.error.b;
import com.wibmo.threeds2.sdk.error.c;
import com.wibmo.threeds2.sdk.error.d;
import com.wibmo.threeds2.sdk.m;
import com.wibmo.threeds2.sdk.n;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class a implements m {
    /** SHA-256 of the Wibmo licence-signing certificate. */
    private static final String LICENCE_CERT_SHA256 = "86a8d0c13ffbaf079ea2516299348bad50b3b264df849e9f8741dbb2519e6f48";

    private Context context;
    private f config;
    private final List<o> warnings = new ArrayList<>();

    @Override
    public void c(Context context, f configParameters, String locale, Object uiCustomization) {
        if (config != null) {
            throw new b("SDK already initialised");
        }
        if (context == null || configParameters == null || locale == null) {
            throw new com.wibmo.threeds2.sdk.error.a("Context, config parameters and locale are required");
        }
        checkLicence(configParameters.licence, configParameters.clientName);
        initialised(context, configParameters);
    }

    private static void checkLicence(String token, String clientName) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            throw new com.wibmo.threeds2.sdk.error.a("Licence key is not a signed token");
        }
        try {
            Base64.Decoder url = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(url.decode(parts[0]), StandardCharsets.UTF_8));
            JSONObject payload = new JSONObject(new String(url.decode(parts[1]), StandardCharsets.UTF_8));
            byte[] der = Base64.getDecoder().decode(header.getJSONArray("x5c").getString(0));
            StringBuilder hash = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(der)) {
                hash.append(String.format("%02x", x));
            }
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            Signature signature = Signature.getInstance("RSASSA-PSS");
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            signature.initVerify(cert.getPublicKey());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!LICENCE_CERT_SHA256.equals(hash.toString()) || !"PS256".equals(header.getString("alg"))
                    || !signature.verify(url.decode(parts[2]))) {
                throw new d("Licence signature is not valid");
            }
            if (!payload.getString("issuedTo").equals(clientName)) {
                throw new d("Licence is not issued to " + clientName);
            }
            String expiry = payload.getString("expiryDate");
            if (!OffsetDateTime.now().isBefore(OffsetDateTime.parse(expiry))) {
                throw new d("Licence expired on " + expiry);
            }
        } catch (d e) {
            throw e;
        } catch (Exception e) {
            throw new com.wibmo.threeds2.sdk.error.a("Licence key cannot be read: " + e.getMessage());
        }
    }

    /** State after a successful initialisation: config kept, security warnings computed. */
    private void initialised(Context context, f configParameters) {
        this.context = context.getApplicationContext();
        this.config = configParameters;
        warnings.clear();
        if (new File("/system/xbin/su").exists() || new File("/system/bin/su").exists()) {
            warnings.add(new o("SW01", "The device is jailbroken.", k.HIGH));
        }
        if (Build.FINGERPRINT.startsWith("generic") || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)) {
            warnings.add(new o("SW03", "An emulator is being used to run the App.", k.HIGH));
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected()) {
            warnings.add(new o("SW04", "A debugger is attached to the App.", k.MEDIUM));
        }
    }

    @Override
    public List<o> a() {
        if (config == null) {
            throw new c("SDK not initialised");
        }
        return new ArrayList<>(warnings);
    }

    @Override
    public n b(String directoryServerId, String messageVersion) {
        if (config == null) {
            throw new c("SDK not initialised");
        }
        String key = config.directoryServerKeys.get(directoryServerId);
        if (key == null || messageVersion == null || !messageVersion.startsWith("2.")) {
            throw new com.wibmo.threeds2.sdk.error.a("Unknown directory server or unsupported message version");
        }
        try {
            PublicKey dsKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(key.replace(".RSA", ""))));
            String appId = UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8)).toString();
            return new n(context, directoryServerId, messageVersion, dsKey, appId);
        } catch (java.security.GeneralSecurityException e) {
            throw new com.wibmo.threeds2.sdk.error.a("Directory server key cannot be read: " + e.getMessage());
        }
    }
}
