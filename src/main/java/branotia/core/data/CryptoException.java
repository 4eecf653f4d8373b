package branotia.core.data;

/**
 * A failure of a cryptographic operation (key load, encryption, decryption, signing).
 */
public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(String message) {
        super(message);
    }
}
