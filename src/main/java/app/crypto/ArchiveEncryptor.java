package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Writes the data file: an 8-byte header (format version, then zeros), the 64-byte salt,
 * the 16-byte IV and the encrypted data.
 */
public class ArchiveEncryptor {
    static final int HEADER_SIZE = 8;
    static final int SALT_SIZE = 64;
    static final int IV_SIZE = 16;

    public byte[] encryptArchive(byte[] data, CryptoRegistry registry) throws IOException, GeneralSecurityException {
        final byte[] iv = registry.generateIv();
        final byte[] encrypted = registry.encrypt(data);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(registry.getVersion());
        out.write(new byte[HEADER_SIZE - 2]);
        out.write(registry.getSalt());
        out.write(iv);
        out.write(encrypted);
        out.flush();
        return bytes.toByteArray();
    }
}
