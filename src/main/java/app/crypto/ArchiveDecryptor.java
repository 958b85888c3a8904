package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;

import static app.crypto.ArchiveEncryptor.HEADER_SIZE;
import static app.crypto.ArchiveEncryptor.IV_SIZE;
import static app.crypto.ArchiveEncryptor.SALT_SIZE;

/**
 * Reads the data file that {@link ArchiveEncryptor} writes.
 */
public class ArchiveDecryptor {

    public byte[] extractSalt(byte[] fileBytes) {
        return Arrays.copyOfRange(fileBytes, HEADER_SIZE, HEADER_SIZE + SALT_SIZE);
    }

    /**
     * Decrypts with the registry's current algorithm. Data that is not whole gzip (a wrong key or
     * algorithm whose padding happened to look valid, e.g. CFB over OFB) fails like a bad padding.
     */
    public byte[] decryptArchive(byte[] fileBytes, CryptoRegistry registry) throws GeneralSecurityException {
        final short version = (short) (((fileBytes[0] & 0xff) << 8) | (fileBytes[1] & 0xff));
        if (version != registry.getVersion()) {
            throw new VersionException("Unknown data file version: " + version);
        }
        final int dataStart = HEADER_SIZE + SALT_SIZE + IV_SIZE;
        registry.setIv(Arrays.copyOfRange(fileBytes, HEADER_SIZE + SALT_SIZE, dataStart));
        final byte[] data = registry.decrypt(Arrays.copyOfRange(fileBytes, dataStart, fileBytes.length));
        try {
            final InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            final byte[] buffer = new byte[4096];
            while (in.read(buffer) >= 0) {
            }
        } catch (IOException e) {
            throw new BadPaddingException("Not the data of this key and algorithm");
        }
        return data;
    }
}
