// Stand-in for the Wibmo 3DS2 SDK: its Transaction (one per directory server and message version).
package com.wibmo.threeds2.sdk;

import android.content.Context;
import android.os.Build;

import com.wibmo.threeds2.sdk.error.d;
import com.wibmo.threeds2.sdk.pojo.AuthenticationRequestParameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/** Transaction: getAuthenticationRequestParameters (b) from its own ephemeral EC key. */
public final class n {
    private final Context context;
    private final String directoryServerId;
    private final String messageVersion;
    private final PublicKey dsKey;
    private final String sdkAppId;
    private final String sdkTransId = UUID.randomUUID().toString();
    private final KeyPair ephemeralKey;

    public n(Context context, String directoryServerId, String messageVersion, PublicKey dsKey, String sdkAppId) {
        this.context = context;
        this.directoryServerId = directoryServerId;
        this.messageVersion = messageVersion;
        this.dsKey = dsKey;
        this.sdkAppId = sdkAppId;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            ephemeralKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new d("Ephemeral key generation failed: " + e.getMessage());
        }
    }

    public AuthenticationRequestParameters b() {
        try {
            JSONObject device = new JSONObject()
                    .put("DV", "1.0")
                    .put("DD", new JSONObject()
                            .put("C001", "Android")
                            .put("C002", Build.MANUFACTURER + "||" + Build.MODEL)
                            .put("C004", Build.VERSION.RELEASE)
                            .put("C005", context.getResources().getConfiguration().getLocales().get(0).toString())
                            .put("C008", context.getPackageName()));
            ECPublicKey key = (ECPublicKey) ephemeralKey.getPublic();
            JSONObject jwk = new JSONObject().put("kty", "EC").put("crv", "P-256")
                    .put("x", coordinate(key.getW().getAffineX()))
                    .put("y", coordinate(key.getW().getAffineY()));
            return new AuthenticationRequestParameters(sdkTransId, encrypt(device.toString()), jwk.toString(),
                    sdkAppId, "3DS_LOA_SDK_WIBM_020100_00001", messageVersion);
        } catch (JSONException e) {
            throw new d(e.getMessage());
        }
    }

    /** Device data as a compact JWE (RSA-OAEP-256, A256GCM) for the directory server's key. */
    private String encrypt(String plain) {
        try {
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String header = b64.encodeToString(("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\",\"kid\":\""
                    + directoryServerId + "\"}").getBytes(StandardCharsets.UTF_8));
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(256);
            SecretKey cek = aes.generateKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, dsKey, new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, cek, new GCMParameterSpec(128, iv));
            gcm.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
            byte[] sealed = gcm.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            int tag = sealed.length - 16;
            return header + "." + b64.encodeToString(rsa.doFinal(cek.getEncoded())) + "." + b64.encodeToString(iv)
                    + "." + b64.encodeToString(Arrays.copyOf(sealed, tag))
                    + "." + b64.encodeToString(Arrays.copyOfRange(sealed, tag, sealed.length));
        } catch (Exception e) {
            throw new d("Device data encryption failed: " + e.getMessage());
        }
    }

    private static String coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, fixed, 32 - length, length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed);
    }
}
