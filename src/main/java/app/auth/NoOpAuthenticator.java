/*
 * Stands in when no backend can be used. It reports no stored keys, no availability and no
 * hardware, and ignores clear, authenticate and cancel without calling back. The two cipher
 * operations throw UnsupportedOperationException, so callers must check isAvailable before
 * reaching them.
 */
package app.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.crypto.Cipher;

/**
 * A no-op implementation for a fingerprint manager always reporting as "not enrolled".
 */
final class NoOpAuthenticator extends Authenticator {
  NoOpAuthenticator() {
    super();
  }

  @Override
  public void saveCipher(@NonNull Cipher cipher, @NonNull Context context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean decryptKey( @NonNull Context context, @NonNull Cipher cipher) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasStoredKeys(@NonNull Context context) {
    return false;
  }

  @Override
  public void clearStoredKeys(@NonNull Context context) {

  }

  @Override
  public boolean isAvailable(@NonNull Context context) {
    return false;
  }

  @Override
  public boolean hasHardware() {
    return false;
  }

  @Override
  public void authenticate(int mode, @NonNull AuthCallback callback, @NonNull Context context) {

  }

  @Override
  public void cancelAuthentication() {

  }
}
