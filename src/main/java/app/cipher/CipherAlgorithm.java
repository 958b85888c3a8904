/*
 * Supported ciphers; blockSize gives the block length in bytes: 16 for AES, 8 for DESede and
 * Blowfish.
 */
package app.cipher;

public enum CipherAlgorithm {
    AES,
    Blowfish,
    DESede;

    public int blockSize() {
        switch (this) {
            case AES:
                return 16;
            case DESede:
            case Blowfish:
                return 8;
            default:
                throw new IllegalStateException();
        }
    }
}
