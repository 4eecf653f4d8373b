package branotia;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import branotia.core.data.CryptoException;

/**
 * Key generation, key splitting parts, AES-GCM encryption (base64 of 12-byte IV + cipher text),
 * RSA signing (SHA256withRSA) and the salted phone hash.
 */
public class CryptoUtil {

    public static final SecureRandom RANDOM = new SecureRandom();

    public static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    public static SecretKey generateSecretKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        return generator.generateKey();
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    public static PrivateKey loadPrivateKey(byte[] encoded) throws CryptoException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new CryptoException("private key", e);
        }
    }

    public static byte[] signWithPrivateKey(String text, PrivateKey key) throws CryptoException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            return signWithSignature(text, signature);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("sign", e);
        }
    }

    // signature: initialised for signing (e.g. the biometric one)
    public static byte[] signWithSignature(String text, Signature signature) throws CryptoException {
        try {
            signature.update(ConvUtil.toBytes(text));
            return signature.sign();
        } catch (GeneralSecurityException | NullPointerException e) {
            throw new CryptoException("sign", e);
        }
    }

    public static String decryptWithPrivateKey(String base64Value, PrivateKey key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(ConvUtil.fromBase64(base64Value)), "UTF-8");
        } catch (Exception e) {
            throw new CryptoException("decrypt", e);
        }
    }

    // hash of value + salt with the algorithm of the HashAlgorithm code, as hex
    public static String hashWithSalt(String value, String salt, String algorithmCode) throws CryptoException {
        try {
            String algorithm = HashAlgorithm.getValueForCode(Integer.parseInt(algorithmCode.trim()));
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return ConvUtil.toHex(digest.digest(ConvUtil.toBytes(value + salt)));
        } catch (Exception e) {
            throw new CryptoException("hash", e);
        }
    }

    // the AES key whose two XOR parts are given (base64)
    public static SecretKeySpec deriveSecretKey(String base64Part1, String base64Part2) {
        byte[] part1 = ConvUtil.fromBase64(base64Part1);
        byte[] part2 = ConvUtil.fromBase64(base64Part2);
        byte[] key = new byte[part2.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (part1[i] ^ part2[i]);
        }
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        Arrays.fill(key, (byte) 0);
        return spec;
    }

    public static SecretKeySpec deriveKey(String base64Key) {
        return new SecretKeySpec(ConvUtil.fromBase64(base64Key), "AES");
    }

    public static String encryptToString(byte[] data, SecretKeySpec key) throws CryptoException {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data);
            return ConvUtil.toBase64(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new CryptoException("encrypt", e);
        }
    }

    public static byte[] decryptToBytes(String base64Value, SecretKeySpec key) throws CryptoException {
        try {
            byte[] data = ConvUtil.fromBase64(base64Value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("decrypt", e);
        }
    }
}
