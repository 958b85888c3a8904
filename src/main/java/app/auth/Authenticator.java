/*
 * Chooses one authentication backend at startup and exposes it as a process-wide instance that
 * callers use to store, check, clear and unlock a fingerprint-protected key. initialize prefers
 * the biometric prompt, then the platform fingerprint backend, then a no-op. If the chosen one
 * reports no hardware, it tries a fallback backend. getInstance returns null until initialize has
 * run.
 */
package app.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import app.utils.BuildConfig;
import res.StringRes;

/**
 * Selects and holds the fingerprint based authentication for the device.
 */
public abstract class Authenticator {
  private static Authenticator instance;

  /**
   * Builds "<error title>: <localized message>\n<simple class name>"; an IOException with message
   * "disk full" ends in "disk full\nIOException". A null message is appended as the text "null".
   */
  public static String getErrorMessage(Context context, Throwable err) {
    final String name = err.getClass().getSimpleName();
    final String desc = err.getLocalizedMessage();
    final StringBuilder sb = new StringBuilder();
    sb.append(context.getString(StringRes.errorTitle)).append(": ");
    sb.append(desc).append('\n').append(name);
    return sb.toString();
  }

  public static Authenticator getInstance() {
    return instance;
  }

  static void initialize(@NonNull Context context) {
    // Each branch needs its build flag and the matching granted permission. The hardware check
    // below runs after every branch, so a NoOpAuthenticator, which reports no hardware, also leads
    // to the fallback attempt.
    if (BuildConfig.biometricPrompt && ContextCompat
            .checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC)
            == PackageManager.PERMISSION_GRANTED) {
      final BiometricOperations helper = FingerprintBiometric.INSTANCE;

      helper.init(context);
      instance = new CipherAuthenticator(helper);
    }else if (BuildConfig.fingerprintSupported && ContextCompat.checkSelfPermission(context,
            Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
      final BiometricOperations helper = AndroidFingerprintAuth.instance;

      helper.init(context);
      instance = new CipherAuthenticator(helper);
    } else {
      instance = new NoOpAuthenticator();
    }

    if (!instance.hasHardware()) {
      if (BuildConfig.fallbackSupported && BuildConfig.fingerprintSupported) {
        final BiometricOperations helper = SamsungFingerprintAuth.instance;

        try {
          helper.init(context);
          instance = new CipherAuthenticator(helper);
        } catch (RuntimeException e) {
          // A fallback whose init fails with an unchecked exception leaves a no-op authenticator
          // in place.
          instance = new NoOpAuthenticator();
        }
      }
    }
  }

  public abstract boolean hasStoredKeys(@NonNull Context context);

  public abstract void clearStoredKeys(@NonNull Context context);

  public abstract boolean isAvailable(@NonNull Context context);

  public abstract boolean hasHardware();

  public abstract void saveCipher(@NonNull Cipher cipher, @NonNull Context context)
          throws IllegalBlockSizeException;

  public abstract void authenticate(int mode, @NonNull AuthCallback callback, @NonNull Context context);

  public abstract void cancelAuthentication();

  public abstract boolean decryptKey( @NonNull Context context, @NonNull Cipher cipher)
          throws BadPaddingException, IllegalBlockSizeException;
}
