/*
 * Authenticates with a key-store cipher and keeps a password key encrypted under it in two data
 * files: the IV and the encrypted key. authenticate builds the cipher (decrypt mode reads the
 * saved IV), hands it to the callback, then starts the biometric backend. After success the caller
 * passes the authenticated cipher to saveCipher or decryptKey. Any failure building the cipher or
 * decrypting the key deletes both files and the key-store key and turns fingerprint unlocking off
 * in preferences.
 */
package app.auth;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

import app.utils.BuildConfig;
import app.crypto.CipherKeyStore;
import app.storage.DataFileWriter;
import app.storage.DataFiles;

/**
 * An implementation for authenticating a fingerprint based authentication method with the option of crypto.
 */
final class CipherAuthenticator extends Authenticator {

  private final DataFiles dataFiles;
  private final DataFileWriter fileWriter;
  private final CipherKeyStore keyManager;
  private final BiometricOperations biometric;

  CipherAuthenticator(@NonNull final BiometricOperations biometric) {
    super();
    dataFiles = new DataFiles();
    fileWriter = new DataFileWriter();
    keyManager = CipherKeyStore.INSTANCE;
    this.biometric = biometric;
  }

  private Cipher createCipher(int mode, @NonNull Context context)
          throws  InvalidAlgorithmParameterException, InvalidKeyException, UnrecoverableKeyException {
    // In decrypt mode the stored IV is read and passed on; in encrypt mode the IV stays null.
    // Every failure first clears the stored keys. Key-related exceptions are rethrown unchanged so
    // authenticate can tell them apart, and the others are wrapped unchecked.
    try {
      byte[] iv = null;
      if (mode == Cipher.DECRYPT_MODE) {
        iv = dataFiles.read("fingerprint_cipher_iv", context);
      }
      return keyManager.createCipher(mode, iv);
    } catch (InvalidKeyException | InvalidAlgorithmParameterException | UnrecoverableKeyException e) {
      clearStoredKeys(context);
      throw e;
    } catch (GeneralSecurityException | IOException e) {
      clearStoredKeys(context);
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean hasStoredKeys(@NonNull Context context) {
    try {
      // The IV file is checked against 16 bytes and the encrypted key file against 3 * 16 = 48
      // bytes, and the key-store entry must also exist.
      return dataFiles.hasLength("fingerprint_cipher_iv", 16, context)
              && dataFiles.hasLength("fingerprint_encrypted_key", 3 * 16, context)
              && keyManager.isKeyPresent();
    } catch (GeneralSecurityException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void clearStoredKeys(@NonNull Context context) {
    // The preference is turned off before anything is deleted, so it is already off if a deletion
    // throws.
    AppPreferences.getInstance().setFingerprintEnabled(false);
    dataFiles.delete("fingerprint_cipher_iv", context);

    dataFiles.delete("fingerprint_encrypted_key", context);
    try {
      keyManager.deleteKey();
    } catch (GeneralSecurityException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isAvailable(@NonNull Context context) {
    final boolean available = biometric.hasEnrolledBiometric();
    // When nothing is enrolled but fingerprint unlocking is still on, the stored keys are cleared
    // so the preference and the files agree.
    if (!available && AppPreferences.getInstance().isFingerprintEnabled()) {
      clearStoredKeys(context);
    }
    return available;
  }

  @Override
  public boolean hasHardware() {
    return biometric.isHardwareDetected();
  }

  @Override
  public void saveCipher(@NonNull Cipher cipher, @NonNull Context context)
          throws IllegalBlockSizeException {
    try {
      AlgorithmParameters parameters = cipher.getParameters();
      // The IV comes from the initialized cipher and is saved beside the encrypted key, so
      // createCipher can build a decrypt cipher later.
      final byte[] iv = parameters.getParameterSpec(IvParameterSpec.class).getIV();
      final byte[] bytes = keyManager.encryptPasswordKey(cipher);
      // The IV is written before the key file, and hasStoredKeys needs both at their expected
      // lengths.
      fileWriter.write(iv, "fingerprint_cipher_iv", context);
      fileWriter.write(bytes, "fingerprint_encrypted_key", context);
    } catch (Exception e) {
      // The calls above may throw checked exceptions they do not declare;
      // IllegalBlockSizeException passes through unchanged.
      if (e instanceof IllegalBlockSizeException) {
        throw CipherAuthenticator.<RuntimeException>rethrow(e);
      }
      if (e instanceof GeneralSecurityException || e instanceof IOException) {
        throw new RuntimeException(e);
      }
      // Unchecked exceptions and errors pass through unchanged.
      throw CipherAuthenticator.<RuntimeException>rethrow(e);
    }
  }

  @Override
  public void authenticate(int mode, AuthCallback callback, Context context) {
    // When nothing is enrolled it returns without calling the callback; that check may also clear
    // the stored keys.
    if (!this.isAvailable(context)) {
      return;
    }
    Cipher cipher;
    try {
      cipher = this.createCipher(mode, context);
    } catch (KeyPermanentlyInvalidatedException e) {
      callback.onKeyInvalidated();
      return;
    } catch (InvalidKeyException | InvalidAlgorithmParameterException | UnrecoverableKeyException e) {
      callback.onException(e);
      return;
    }
    // The callback gets the cipher before the prompt starts. With useCryptoObject off, the prompt
    // runs without it, and for FingerprintBiometric onSucceeded then receives null.
    callback.onCipherReady(cipher);
    if (BuildConfig.useCryptoObject) {
      this.biometric.authenticate(cipher, callback);
    } else {
      this.biometric.authenticate(null, callback );
    }
  }

  @Override
  public void cancelAuthentication() {
    this.biometric.cancel();
  }

  @Override
  public boolean decryptKey( @NonNull Context context, @NonNull Cipher cipher)
          throws BadPaddingException, IllegalBlockSizeException {
    // A padding or block-size failure clears the stored keys and is rethrown as is. Other security
    // or I/O failures also clear them and are wrapped.
    try {
      final byte[] bytes = dataFiles.read("fingerprint_encrypted_key", context);
      return keyManager.decryptKeyAndLoadVault( context, cipher, bytes);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      clearStoredKeys(context);
      throw e;
    } catch (GeneralSecurityException | IOException e) {
      clearStoredKeys(context);
      throw new RuntimeException(e);
    }
  }

  /**
   * Throws the given throwable without wrapping it, checked or not.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable is thrown as it is while callers see
    // only RuntimeException in the signature.
    throw (T) thrown;
  }
}
