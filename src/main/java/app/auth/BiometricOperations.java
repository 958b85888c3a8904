/*
 * Abstracts one biometric backend. init must come first, because FingerprintBiometric's checks
 * read the manager it stores; authenticate takes a null cipher to prompt without crypto.
 */
package app.auth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.crypto.Cipher;

/**
 * Biometric backend used for fingerprint authentication.
 */
public interface BiometricOperations {

  void cancel();

  void init(@NonNull Context context);

  boolean hasEnrolledBiometric();

  void authenticate(@Nullable Cipher cipher, @NonNull AuthCallback callback);


  boolean isHardwareDetected();
}
