/*
 * Receives authentication events: CipherAuthenticator reports key problems and a ready cipher
 * before prompting, and FingerprintBiometric forwards the prompt's outcome.
 */
package app.auth;

import androidx.annotation.NonNull;

import javax.crypto.Cipher;

/**
 * A set of callbacks for authentication events.
 */
public interface AuthCallback {
  void onKeyInvalidated();

  void onCipherReady(@NonNull Cipher cipher);

  /**
   * The cipher is null when the prompt ran without a crypto object.
   */
  void onSucceeded(Cipher cipher);

  void onException(@NonNull Throwable throwable);

  void onFailed();

  void onError(int error, CharSequence errString);

  void onHelp(int helpId, CharSequence helpString);
}
