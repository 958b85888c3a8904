package app.crypto;

/**
 * A problem with the encrypted data that trying another algorithm cannot solve.
 */
public class CryptoException extends RuntimeException {
    public CryptoException(String message) {
        super(message);
    }
}
