/*
 * Receives a prompt's outcome: an error message with its kind, a cancellation, or success with a
 * cipher that may be null.
 */
package app.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.crypto.Cipher;

import org.elbetra.ui.BiometricPromptHandler;

public interface PromptDelegate {

  void showError(@NonNull CharSequence message, @NonNull BiometricPromptHandler.BiometricError error);

  void onCancelled();

  void onAuthenticated(@Nullable Cipher cipher);
}
