package app.crypto;

/**
 * The data file does not hold a key and data of a valid size.
 */
public class KeyUnavailableException extends Exception {
    public KeyUnavailableException(String message) {
        super(message);
    }
}
