/*
 * A singleton, plus any copies, holding cipher state: a spec, a JCE Cipher built from it, a
 * 64-byte salt, an IV and a 32-byte key made from a password by salted, repeated SHA-256. Callers
 * set the spec with setSpec and a key with setPassword or setKey before calling encrypt or
 * decrypt. In dynamic key mode they also provide an IV through setIv or generateIv. Each cipher
 * call rebuilds the IV parameters, derives a SecretKey cut to the spec's key length and runs the
 * cipher once. getAllSpecs and getSpecsByAlgorithm try each enum combination with isSupported to
 * list what the installed providers accept.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.cipher.Algorithm;
import app.cipher.BlockMode;
import app.cipher.CipherAlgorithm;
import app.cipher.KeyLength;
import app.cipher.KeyMode;

public final class CryptoRegistry {
    /**
     * Created before the key-length lists at the bottom are initialized; this works because the
     * constructor touches neither list.
     */
    private static final CryptoRegistry instance = new CryptoRegistry();
    private static final byte[] fixedIv8 = new byte[]{85, 99, -112, 10, -113, 102, -11, 37};
    private static final byte[] fixedIv16 = new byte[]{66, 42, 83, -56, -127, -81, -72, 96, -22, 94, 32, 35, 16, 75, -117, -26};
    private static final byte[] zeroKey = new byte[32];
    private static final byte[] zeroIv = new byte[16];
    /**
     * The same SecureRandom feeds both generateSalt and generateIv.
     */
    private Random random = new SecureRandom();
    private Algorithm spec;
    private Cipher cipher;
    private byte[] salt;
    private byte[] iv;
    private byte[] passwordKey;
    /**
     * Stays zero until setVersion is called; getVersion rejects any value below 1.
     */
    private short version;

    private CryptoRegistry() {
    }

    public static CryptoRegistry getInstance() {
        return instance;
    }

    /**
     * Rethrows a checked exception without declaring it: the cast to T is unchecked and erased, so
     * callers need no throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private SecretKey buildKey() {
        // Fails fast so encrypt and decrypt report a missing password instead of deriving from a
        // null key.
        if (!isPasswordSet()) throw new IllegalStateException("Password not set.");
        return deriveKey(this.passwordKey, spec);
    }

    public void setPassword(String password, byte[] salt) {
        // The salt must be in place before hashing, because hashPassword reads this.salt; a null
        // argument gets a fresh random 64-byte salt.
        if (salt == null) setSalt(generateSalt());
        else setSalt(salt);
        try {
            // With 1000, hashPassword does one salted digest plus 999 re-hashes and returns 32
            // bytes.
            this.passwordKey = hashPassword(password, 1000);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setKey(byte[] passwordKey, byte[] salt) {
        // 32 bytes matches the SHA-256 output of hashPassword, so both key sources hand deriveKey
        // the same length.
        if (passwordKey == null || passwordKey.length != 32)
            throw new IllegalArgumentException("" + passwordKey);
        this.setSalt(salt);
        this.passwordKey = passwordKey;
    }

    void setSalt(byte[] saltBytes) {
        // 64 bytes is the size generateSalt produces; a null array fails here with
        // NullPointerException.
        if (saltBytes.length != 64) throw new IllegalArgumentException("Salt must have length: 64");
        this.salt = saltBytes;
    }

    boolean isDynamic() {
        return spec.getKeyMode() == KeyMode.DYNAMIC;
    }

    /**
     * spec, cipher, salt and iv are assigned by reference, so both registries share one Cipher
     * object and the same arrays; only passwordKey goes through ByteUtils.copyOf.
     */
    public void copyFrom(CryptoRegistry other) {
        this.spec = other.spec;
        this.cipher = other.cipher;
        this.version = other.version;
        this.passwordKey = ByteUtils.copyOf(other.passwordKey);
        this.salt = other.salt;
        this.iv = other.iv;
    }

    public void clear() {
        this.salt = null;
        this.iv = null;
        this.cipher = null;
        this.spec = null;
        // Overwrites the key bytes in place before dropping the reference; salt and iv are only
        // dropped, and version is kept.
        if (this.passwordKey != null) Arrays.fill(this.passwordKey, (byte) 0);
        this.passwordKey = null;
    }

    // Salted SHA-256 of the password, hashed again until count rounds are done.
    byte[] hashPassword(String password, int count) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] bytes;

        sha.reset();
        sha.update(this.salt);
        bytes = sha.digest(ByteUtils.encodeUtf8(password));

        // Runs count - 1 times, so count is the total number of digests; a count of 1 or less
        // gives just the salted digest.
        for (int i = 0; i < count - 1; i++) {
            sha.reset();
            bytes = sha.digest(bytes);
        }

        return bytes;
    }

    synchronized byte[] generateSalt() {
        byte[] array = new byte[64];
        this.random.nextBytes(array);
        return array;
    }

    public CryptoRegistry copy() {
        CryptoRegistry copy = new CryptoRegistry();
        copy.spec = this.spec;
        copy.cipher = this.cipher;
        copy.version = this.version;
        copy.passwordKey = ByteUtils.copyOf(this.passwordKey);
        copy.salt = this.salt;
        copy.iv = this.iv;
        return copy;
    }

    SecretKey deriveKey(byte[] passwordKey, Algorithm spec) {
        String algorithm;
        byte[] bytes;
        algorithm = spec.getAlgorithm().name();
        // Asks ByteUtils.truncate for bits/8 bytes: LENGTH_256 needs 32, LENGTH_168 (192 bits) 24
        // and LENGTH_112 (128 bits) 16.
        bytes = ByteUtils.truncate(passwordKey, spec.getKeyLength().getBits() / Byte.SIZE);
        return new SecretKeySpec(bytes, algorithm);
    }

    /**
     * Synchronized together with encrypt because both re-init the single shared Cipher.
     */
    synchronized byte[] decrypt(byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return doCipher(encrypted, Cipher.DECRYPT_MODE);
    }

    synchronized byte[] encrypt(byte[] unencrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return doCipher(unencrypted, Cipher.ENCRYPT_MODE);
    }

    /**
     * Needs setSpec first (cipher and spec non-null) and a password. The cipher is re-initialised
     * on every call, so the current key and IV apply.
     */
    private byte[] doCipher(byte[] source, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        AlgorithmParameterSpec params;
        params = createParameterSpec(this.cipher, spec);
        this.cipher.init(mode, buildKey(), params);
        return this.cipher.doFinal(source);
    }

    /**
     * Stores the 16 random bytes as this.iv and returns that same array.
     */
    byte[] generateIv() {
        byte[] array = new byte[16];
        this.random.nextBytes(array);
        return this.iv = array;
    }

    private AlgorithmParameterSpec createParameterSpec(Cipher cipher, Algorithm spec) {
        AlgorithmParameterSpec parameterSpec;
        parameterSpec = null;
        switch (spec.getBlockMode()) {
            case CBC:
            case CFB:
            case OFB:
                // The block size comes from the live Cipher: 16 for AES, 8 for Blowfish and
                // DESede.
                byte[] iv = getIv(cipher.getBlockSize(), spec.getKeyMode() == KeyMode.DYNAMIC);
                parameterSpec = new IvParameterSpec(iv);
                break;
            case ECB:
                // ECB takes no IV, and Cipher.init accepts null parameters.
                parameterSpec = null;
                break;
        }
        return parameterSpec;
    }

    public Algorithm getCipherSpec() {
        return spec;
    }

    public Collection<Algorithm> getAllSpecs() {
        // Key mode is outermost, then algorithm, block mode and key length. That gives at most 2 x
        // 4 x (3+3+2) = 64 specs, kept in that order.
        Collection<Algorithm> algorithms = new ArrayList<Algorithm>();
        for (KeyMode keyMode : KeyMode.values()) {
            for (CipherAlgorithm cipher : CipherAlgorithm.values()) {
                for (BlockMode blockMode : BlockMode.values()) {
                    for (KeyLength keyLength : getKeyLengths(cipher)) {
                        Algorithm algorithm = new Algorithm(cipher, blockMode, keyLength, keyMode);
                        if (isSupported(algorithm)) {
                            algorithms.add(algorithm);
                        }
                    }
                }
            }
        }
        return algorithms;
    }

    public Map<BlockMode, Map<KeyLength, Algorithm>> getSpecsByAlgorithm(CipherAlgorithm cipher) {
        Map<BlockMode, Map<KeyLength, Algorithm>> map = new HashMap<BlockMode, Map<KeyLength, Algorithm>>();
        for (BlockMode blockMode : BlockMode.values()) {
            Map<KeyLength, Algorithm> keyLengths = new HashMap<KeyLength, Algorithm>();
            for (KeyLength keyLength : getKeyLengths(cipher)) {
                Algorithm algorithm;
                // Only DYNAMIC specs are listed. A block mode with no supported key length is left
                // out of the map, so an absent key means no length works.
                algorithm = new Algorithm(cipher, blockMode, keyLength, KeyMode.DYNAMIC);
                if (isSupported(algorithm)) {
                    keyLengths.put(keyLength, algorithm);
                }
            }
            if (!keyLengths.isEmpty()) map.put(blockMode, keyLengths);
        }
        return map;
    }

    short getVersion() {
        // A version of 0 means setVersion was never called with a positive value.
        if (this.version < 1) throw new IllegalStateException();
        return this.version;
    }

    List<KeyLength> getKeyLengths(CipherAlgorithm cipherAlgorithm) {
        final List<KeyLength> result;
        switch (cipherAlgorithm) {
            case Blowfish:
                // Blowfish is offered the same 128/192/256 list as AES.
                result = aesKeyLengths;
                break;
            case AES:
                result = aesKeyLengths;
                break;
            case DESede:
                result = desKeyLengths;
                break;
            default:
                // Unreachable with the current constants; a null here would make the callers'
                // for-each loops throw.
                result = null;
                break;
        }
        return result;
    }

    byte[] getPasswordKey() {
        return passwordKey;
    }


    byte[] getSalt() {
        // Throws instead of returning null until setSalt, setPassword or setKey has run.
        if (salt == null) throw new IllegalStateException("Salt not yet initialized.");
        return salt;
    }

    // Dynamic key mode uses the stored IV (zeros if none); otherwise a fixed IV per block size.
    private byte[] getIv(int blockSize, boolean withRandomness) {
        // Falls back to a shared 16-byte array of zeros when no IV is stored.
        byte[] iv = this.iv == null ? zeroIv : this.iv;
        byte[] result;
        switch (blockSize) {
            case 8: {
                if (withRandomness) {
                    result = new byte[8];
                    // Takes the first 8 bytes of the stored IV, which must therefore hold at least
                    // 8.
                    System.arraycopy(iv, 0, result, 0, result.length);
                } else {
                    result = fixedIv8;
                }
                break;
            }
            case 16: {
                if (withRandomness) {
                    // Used as is, with no length check here.
                    result = iv;
                } else {
                    result = fixedIv16;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid block size: " + blockSize);
        }
        return result;
    }

    public boolean isSupported(Algorithm algorithm) {
        boolean supported = false;
        try {
            Cipher cipher = Cipher.getInstance(algorithm.getTransformation());
            // init is the real test. It uses a key of the spec's length cut from a fixed 32-byte
            // array, plus the spec's IV parameters. A missing provider, padding, key size or bad
            // IV therefore surfaces as a GeneralSecurityException and returns false.
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(zeroKey, algorithm), createParameterSpec(cipher, algorithm));
            supported = true;
        } catch (GeneralSecurityException e) {
        }
        return supported;
    }

    public boolean isPasswordSet() {
        return this.passwordKey != null;
    }

    public void setSpec(Algorithm spec) {
        try {
            // spec is set before the lookup; sneakyThrow lets the checked lookup exceptions escape
            // without a throws clause.
            this.spec = spec;
            this.cipher = Cipher.getInstance(spec.getTransformation());
        } catch (NoSuchPaddingException e) {
            throw sneakyThrow(e);
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }


    public void setVersion(short version) {
        this.version = version;
    }

    void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Unmodifiable, so callers can't change the lists returned by getKeyLengths.
     */
    private static final List<KeyLength> aesKeyLengths;

    static {
        List<KeyLength> list = new ArrayList<KeyLength>();
        list.add(KeyLength.LENGTH_128);
        list.add(KeyLength.LENGTH_192);
        list.add(KeyLength.LENGTH_256);
        aesKeyLengths = Collections.unmodifiableList(list);
    }

    private static final List<KeyLength> desKeyLengths;

    static {
        List<KeyLength> list = new ArrayList<KeyLength>();
        list.add(KeyLength.LENGTH_112);
        list.add(KeyLength.LENGTH_168);
        desKeyLengths = Collections.unmodifiableList(list);
    }

}
