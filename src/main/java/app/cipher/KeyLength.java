/*
 * Key sizes whose bits field is the stored size, so LENGTH_112 and LENGTH_168 hold 128 and 192.
 */
package app.cipher;

public enum KeyLength {
    LENGTH_112(128),
    LENGTH_128(128),
    LENGTH_168(192),
    LENGTH_192(192),
    LENGTH_256(256);

    private final int bits;

    private KeyLength(int length) {
        this.bits = length;
    }

    public int getBits() {
        return bits;
    }
}
