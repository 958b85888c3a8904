package app.crypto;

/**
 * The data file was written in a format version this app does not know.
 */
public class VersionException extends CryptoException {
    public VersionException(String message) {
        super(message);
    }
}
