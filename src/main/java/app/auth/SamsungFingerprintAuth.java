/*
 * Adapts the Spass fingerprint SDK to BiometricOperations as a shared singleton. init must run
 * before any other call, because it creates the Spass and SpassFingerprint objects that the rest
 * dereference. Runtime errors from the SDK are swallowed: cancel fails quietly, authenticate
 * reports a failure and the availability checks report false.
 */
package app.auth;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import javax.crypto.Cipher;

final class SamsungFingerprintAuth implements BiometricOperations {

    static final BiometricOperations instance = new SamsungFingerprintAuth();

    private Spass spass;
    private SpassFingerprint spassFingerprint;

    private SamsungFingerprintAuth() {}

    @Override
    public void cancel() {
        try {
            spassFingerprint.cancelIdentify();
        } catch (RuntimeException x) {
            // ignore
        }
    }

    @Override
    public void init(Context ctx) {

        spass = new Spass();
        spassFingerprint = new SpassFingerprint(ctx);
        try {
            spass.initialize(ctx);
        } catch (SsdkUnsupportedException e) {
            // An unsupported device becomes an unchecked exception, so callers of init see
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean hasEnrolledBiometric() {
        try {
            return spassFingerprint.hasRegisteredFinger();
        } catch (RuntimeException x) {
            // treated as no registered fingerprint
        }
        return false;
    }

    @Override
    public void authenticate(Cipher cipher, final AuthCallback callback) {

        // The cipher argument is not passed on: identification runs without a crypto object, and
        // success reports a null cipher.
        try {
            spassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {
                @Override
                public void onFinished(int eventStatus) {

                    // Every status other than success reaches onFailed, including a cancelled
                    // identify.
                    boolean success = (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS);
                    if (success) {
                        callback.onSucceeded(null);
                    } else {
                        callback.onFailed();
                    }
                }

                @Override
                public void onReady() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onCompleted() {

                }
            });
        } catch (RuntimeException x) {
            callback.onFailed();
        }
    }

    @Override
    public boolean isHardwareDetected() {
        try {
            // Usability checks the device fingerprint feature, separately from whether any finger
            // is enrolled.
            return spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (RuntimeException x) {
            return false;
        }
    }
}
