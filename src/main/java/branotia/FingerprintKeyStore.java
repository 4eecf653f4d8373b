package branotia;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.drabedor.android.twofa.StringResourceIds;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import branotia.core.data.CryptoException;

/**
 * The biometric signing key in the device key store and the fingerprint availability checks.
 */
public final class FingerprintKeyStore {
    public static final String KEY_STORE = "AndroidKeyStore";

    public static FingerprintManager getManager(Context context) {
        return DrabedorHelper.isAtLeastMarshmallow() ? context.getSystemService(FingerprintManager.class) : null;
    }

    public static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    // [0] sensor, [1] fingerprints registered, [2] fingerprint payments enabled by the customer
    public static FeatureState[] getAllStatuses(Context context, EncryptedPrefs prefs) {
        FeatureState[] statuses = {FeatureState.UNKNOWN, FeatureState.UNKNOWN, FeatureState.UNKNOWN};
        FingerprintManager manager = context != null ? getManager(context) : null;
        if (manager != null) {
            if (!hasPermission(context)) {
                statuses[0] = statuses[1] = FeatureState.NO_PERMISSION;
            } else {
                statuses[0] = manager.isHardwareDetected() ? FeatureState.ENABLED : FeatureState.DISABLED;
                statuses[1] = manager.hasEnrolledFingerprints() ? FeatureState.ENABLED : FeatureState.DISABLED;
            }
        }
        if (prefs != null) {
            statuses[2] = prefs.getBoolean("branotia_use_fingerprint", false) ? FeatureState.ENABLED : FeatureState.DISABLED;
        }
        return statuses;
    }

    // enrolled: also require a secure lock screen and a registered fingerprint
    public static boolean canUseFingerprint(Context context, boolean enrolled) {
        FingerprintManager manager = context != null ? getManager(context) : null;
        if (manager == null || !hasPermission(context) || !manager.isHardwareDetected()) return false;
        if (!enrolled) return true;
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isKeyguardSecure() && manager.hasEnrolledFingerprints();
    }

    // empty when fingerprint can be used, else the message to show
    public static String checkFingerprintAvailability(Context context) {
        return canUseFingerprint(context, true) ? "" : context.getString(StringResourceIds.branotia_keyguard_fp_not_enrolled);
    }

    // A signature with the biometric key, made on first use; the key works only after a fingerprint.
    public static Signature createBiometricSignature(String alias, EncryptedPrefs prefs) throws CryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(alias)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE);
                generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setUserAuthenticationRequired(true)
                        .build());
                generator.generateKeyPair();
                if (prefs != null) prefs.putBoolean2("branotia_new_biometric_signature", true);
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign((PrivateKey) keyStore.getKey(alias, null));
            return signature;
        } catch (Exception e) {
            throw new CryptoException("biometric signature", e);
        }
    }

    public static PublicKey getPublicKey(String alias) throws CryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            return keyStore.getCertificate(alias).getPublicKey();
        } catch (Exception e) {
            throw new CryptoException("biometric public key", e);
        }
    }
}
