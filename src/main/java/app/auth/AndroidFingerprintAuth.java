/*
 * Adapts the platform FingerprintManager to BiometricOperations as a shared singleton. init
 * fetches the manager and builds one reusable callback. authenticate stores the caller's listener
 * and a fresh CancellationSignal, and the callback forwards each system event to whichever
 * listener is current. cancel clears that listener before signalling, so events that arrive after
 * cancellation are dropped.
 */
package app.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import javax.crypto.Cipher;

final class AndroidFingerprintAuth implements BiometricOperations {

    static final BiometricOperations instance = new AndroidFingerprintAuth();

    private CancellationSignal cancellationSignal;
    private FingerprintManager fingerprintManager;
    private AuthCallback listener;
    private FingerprintManager.AuthenticationCallback callback;

    private AndroidFingerprintAuth() {}

    /**
     * Each forward checks the listener first, because cancel may have cleared it while the system
     * is still delivering events.
     */
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            if (listener != null)
                listener.onError(errorCode, errString);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            if (listener != null)
                listener.onHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (listener != null) {
                FingerprintManager.CryptoObject crypto = result.getCryptoObject();
                // Without a crypto object the reported cipher is null, which matches an
                // authenticate call made with a null cipher.
                Cipher cipher = (crypto != null) ? crypto.getCipher() : null;
                listener.onSucceeded(cipher);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (listener != null)
                listener.onFailed();
        }
    }

    private boolean isFingerprintUsable() {

        // Requires both the VaultManager permission and an enrolled fingerprint.
        VaultManager mgr = VaultManager.getInstance();
        return mgr.canUseFingerprint() && hasEnrolledBiometric();
    }

    @Override
    public void cancel() {
        listener = null;
        if (null != cancellationSignal) {
            cancellationSignal.cancel();
            // Nulling the signal makes a second cancel a no-op.
            cancellationSignal = null;
        }
    }

    @Override
    public void init(Context ctx) {
        fingerprintManager = ctx.getSystemService(FingerprintManager.class);
        callback = new FingerprintCallback();
    }

    @Override
    public boolean hasEnrolledBiometric() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void authenticate(Cipher cipher, AuthCallback listener) {

        // When fingerprint is not usable, the call returns without ever invoking the listener, so
        // callers receive no failure event.
        if (!isFingerprintUsable())
            return;

        this.listener = listener;
        cancellationSignal = new CancellationSignal();
        FingerprintManager.CryptoObject cryptoObject = null;
        if (null != cipher) {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        }
        // Flags are 0 and the handler is null, so the framework delivers callbacks on the main
        // thread.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, callback, null);
    }

    @Override
    public boolean isHardwareDetected() {
        // Before init the manager is null, and this yields false instead of throwing.
        return (null != fingerprintManager) && fingerprintManager.isHardwareDetected();
    }
}
