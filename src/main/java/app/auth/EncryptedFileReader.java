/*
 * Turns the raw bytes of an encrypted data file into a CategoryRepository. Each entry point first
 * checks the byte length. It then primes the shared CryptoRegistry with either a password or raw
 * key material, each combined with key data pulled from the file itself. Finally decryptAndParse
 * tries each algorithm the registry offers until one decrypts to gzip-compressed XML that
 * DataXmlReader can read.
 */
package app.auth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParserException;

import app.cipher.Algorithm;
import app.crypto.ArchiveDecryptor;
import app.crypto.CryptoException;
import app.crypto.CryptoRegistry;
import app.crypto.KeyUnavailableException;
import model.CategoryRepository;
import app.xml.DataXmlReader;

class EncryptedFileReader {

    private final ArchiveDecryptor decryptor = new ArchiveDecryptor();

    private void checkFileSize(byte[] fileBytes) throws KeyUnavailableException {

        if (!VaultStore.isValidFileSize(fileBytes.length))
            throw new KeyUnavailableException("Invalid file size of data.crypt");
    }

    private CategoryRepository decryptAndParse(CryptoRegistry registry, byte[] fileBytes) {

        // Only a GeneralSecurityException moves on to the next algorithm. CryptoException is
        // rethrown as is, and I/O or XML errors abort the whole load as a RuntimeException.
        for (Algorithm algo : registry.getAllSpecs()) {
            try {
                registry.setSpec(algo);
                byte[] xmlData = decryptor.decryptArchive(fileBytes, registry);
                ByteArrayInputStream bais = new ByteArrayInputStream(xmlData);
                GZIPInputStream gzInput = new GZIPInputStream(bais);
                return new DataXmlReader().readData(gzInput);
            } catch (CryptoException e) {
                throw e;
            } catch (GeneralSecurityException ignored) {
                // try next algorithm
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached when every algorithm fails or the registry lists none, so callers get null
        // rather than an exception.
        return null;
    }

    CategoryRepository loadFile(String password, CryptoRegistry registry, byte[] fileBytes) throws KeyUnavailableException {

        checkFileSize(fileBytes);
        // A null password skips key setup entirely and decrypts with the registry as it already
        // stands.
        if (null != password) {
            byte[] salt = decryptor.extractSalt(fileBytes);
            registry.setPassword(password, salt);
        }
        return decryptAndParse(registry, fileBytes);
    }

    CategoryRepository loadFromBytes(byte[] keyData, CryptoRegistry registry, byte[] fileBytes) throws KeyUnavailableException {

        checkFileSize(fileBytes);
        registry.setKey(keyData, decryptor.extractSalt(fileBytes));
        return decryptAndParse(registry, fileBytes);
    }
}
