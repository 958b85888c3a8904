package app.crypto;

/**
 * The data file could not be read.
 */
public class KeyFailureException extends Exception {
    public KeyFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
