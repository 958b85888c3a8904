/*
 * Immutable description of a cipher choice (algorithm, block mode, key length and key mode) that
 * can produce a JCE transformation string and a readable summary. getTransformation always appends
 * PKCS7Padding. describe shows DESede as 3DES and reports its effective key size rather than the
 * stored one.
 */
package app.cipher;

public class Algorithm {
    private final CipherAlgorithm algorithm;
    private final BlockMode mode;
    private final KeyLength keyLength;
    private final KeyMode keyMode;

    public Algorithm(CipherAlgorithm algorithm,
                     BlockMode mode,
                     KeyLength keyLength,
                     KeyMode keyMode) {
        this.algorithm = algorithm;
        this.mode = mode;
        this.keyLength = keyLength;
        this.keyMode = keyMode;
    }

    public static Algorithm defaultSpec() {
        return new Algorithm(CipherAlgorithm.AES, BlockMode.CBC, KeyLength.LENGTH_256, KeyMode.DYNAMIC);
    }

    public CipherAlgorithm getAlgorithm() {
        return algorithm;
    }

    public KeyMode getKeyMode() {
        return keyMode;
    }

    public KeyLength getKeyLength() {
        return keyLength;
    }

    public BlockMode getBlockMode() {
        return mode;
    }

    /**
     * Built from enum names, so AES with CBC gives "AES/CBC/PKCS7Padding"; key length and key mode
     * play no part in it.
     */
    public String getTransformation() {
        return algorithm + "/" + mode + "/" + Padding.PKCS7Padding;
    }

    public String describe(String heading, String keySizeLabel, String sizeUnit) {
        String algStr;
        switch (algorithm) {
            case AES:
                algStr = "AES";
                break;
            case Blowfish:
                algStr = "Blowfish";
                break;
            case DESede:
                algStr = "3DES";
                break;
            default:
                algStr = null;
        }
        // These are the stored key bits. For DESede only 7 of every 8 bits count, so LENGTH_168
        // (192 bits) reports 192*7/8 = 168 and LENGTH_112 (128 bits) reports 112.
        final int keySize = getKeyLength().getBits();

        int effectiveKeySize;
        if (getAlgorithm() == CipherAlgorithm.DESede) {
            effectiveKeySize = keySize * 7 / 8;
        } else {
            effectiveKeySize = keySize;
        }
        return heading + " "
                + algStr + "/" + mode + ".\n"
                + keySizeLabel + " " + effectiveKeySize + " " + sizeUnit + ".";
    }

    @Override
    public String toString() {
        // For defaultSpec this yields "Algorithm AES/CBC.\nKey Length 256 bits."
        return describe("Algorithm", "Key Length", "bits");
    }
}
