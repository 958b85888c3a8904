/*
 * Runs the platform BiometricPrompt through one shared instance. init stores the context and
 * BiometricManager. authenticate checks readiness, shows a prompt and remembers the caller's
 * callback, and an inner adapter forwards prompt results to that callback while it is set. cancel
 * drops the callback and cancels the running prompt, so later events from it are ignored. init
 * must run before the other methods, which read the stored manager and context.
 */
package app.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;

import javax.crypto.Cipher;

import res.StringRes;

/**
 * {@link BiometricOperations} backed by {@link BiometricPrompt}.
 */
@TargetApi(Build.VERSION_CODES.Q)
final class FingerprintBiometric implements BiometricOperations {
  static final FingerprintBiometric INSTANCE = new FingerprintBiometric();
  private CancellationSignal cancellationSignal;
  private Context context;
  private BiometricManager biometricManager;
  private AuthCallback callback;

  private BiometricPrompt.AuthenticationCallback authCallback;

  /**
   * Prompting also needs VaultManager to allow fingerprint use, so its instance must be set and
   * initialized first.
   */
  private boolean isReady() {
    if (!VaultManager.getInstance().canUseFingerprint()) {
      return false;
    }
    return hasEnrolledBiometric();
  }

  @Override
  public void cancel() {
    // The callback is cleared before cancelling, so any result the cancelled prompt still delivers
    // is dropped by the adapter.
    callback = null;
    if (cancellationSignal != null) {
      cancellationSignal.cancel();
      cancellationSignal = null;
    }
  }

  @Override
  public void init(@NonNull Context context) {
    this.context = context;
    this.biometricManager = context.getSystemService(BiometricManager.class);
    this.authCallback = new AuthCallbackAdapter();
  }

  @Override
  public boolean hasEnrolledBiometric() {
    // Only a success code counts as enrolled; any error code, including missing hardware, counts
    // as not enrolled.
    return this.biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
  }

  @Override
  public void authenticate(Cipher cipher, @NonNull AuthCallback callback) {
    // When not ready, it returns without notifying the callback.
    if (!isReady()) {
      return;
    }
    this.callback = callback;
    // A new signal is made for each prompt; cancel() uses it and then forgets it.
    this.cancellationSignal = new CancellationSignal();

    BiometricPrompt.CryptoObject cryptoObject = null;
    if (cipher != null) {
      cryptoObject = new BiometricPrompt.CryptoObject(cipher);
    }
    final BiometricPrompt prompt =
            new BiometricPrompt.Builder(context)
                    .setTitle(context.getText(StringRes.fingerprintTitle))
                    .setConfirmationRequired(false)
                    .setNegativeButton(
                            context.getText(StringRes.cancel),
                            context.getMainExecutor(),
                            new DialogInterface.OnClickListener() {
                              // The negative button uses the callback passed to this call rather
                              // than the field, and reports a user cancel with a null message.
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                callback
                                        .onError(
                                                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, null);
                              }
                            })
                    .build();
    // With a cipher, the prompt authenticates it as a crypto object; without one, it only verifies
    // the user.
    if (cryptoObject != null) {
      prompt.authenticate(cryptoObject, cancellationSignal, context.getMainExecutor(), authCallback);
    } else {
      prompt.authenticate(cancellationSignal, context.getMainExecutor(), authCallback);
    }
  }

  @Override
  public boolean isHardwareDetected() {
    // Only the two hardware error codes mean no hardware; other codes, such as no enrollment,
    // still count as detected.
    final int code = biometricManager.canAuthenticate();
    return code != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
            && code != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;

  }

  /**
   * Each event is forwarded only while a callback is set, so after cancel() they are ignored.
   */
  private class AuthCallbackAdapter extends BiometricPrompt.AuthenticationCallback {
    @Override
    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
      if (FingerprintBiometric.this.callback != null) {
        FingerprintBiometric.this.callback.onError(errorCode, errString);
      }
    }

    @Override
    public void onAuthenticationFailed() {

      if (FingerprintBiometric.this.callback != null) {
        FingerprintBiometric.this.callback.onFailed();
      }
    }

    @Override
    public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
      if (FingerprintBiometric.this.callback != null) {
        FingerprintBiometric.this.callback.onHelp(helpCode, helpString);
      }
    }

    @Override
    public void onAuthenticationSucceeded(
            final BiometricPrompt.AuthenticationResult result) {
      if (FingerprintBiometric.this.callback != null) {
        final BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
        Cipher cipher = null;
        if (cryptoObject != null) {
          cipher = cryptoObject.getCipher();
        }
        FingerprintBiometric.this.callback.onSucceeded(cipher);
      }
    }
  }


}
