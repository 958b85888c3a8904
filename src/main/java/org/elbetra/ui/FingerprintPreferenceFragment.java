/*
 * Settings screen built from preference XML, with special handling of a fingerprint unlock
 * checkbox. The intent action picks which preference set loads. With no action the full screen
 * also gets category choices from the unlocked vault, and the unlock entry is removed when the
 * build lacks fingerprint support. Turning the checkbox on starts authentication, through a system
 * biometric prompt or FingerprintDialog, and sets awaitingFingerprint. FingerprintCallback, or
 * onPause if the user leaves first, clears that flag and unchecks the box unless a cipher was
 * saved. The hardware and availability state is re-read on every resume.
 */
package org.elbetra.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.AppPreferences.ThemeMode;
import app.auth.Authenticator;
import app.auth.PromptDelegate;
import app.auth.PromptFactory;
import app.auth.VaultManager;

import dialog.FingerprintDialog;

import res.PreferenceXml;
import res.StringRes;
import res.StyleRes;

import app.utils.BuildConfig;

import model.Category;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Cipher;

public class FingerprintPreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
    private CheckBoxPreference fingerprintPref;
    /**
     * True from the moment a fingerprint enrolment starts until a callback reports a result.
     * onPause uses it to undo a checkbox tick that never completed.
     */
    private boolean awaitingFingerprint;

    /**
     * Runs on every resume of the main screen, so the hardware and enrolment state is read fresh
     * each time. The summary is cleared first so that an earlier error does not linger once things
     * work again.
     */
    private void setupFingerprintPreference() {
        if (!BuildConfig.fingerprintSupported) {
            return;
        }

        fingerprintPref = (CheckBoxPreference) findPreference(getString(StringRes.pref_key_fingerprint));
        fingerprintPref.setSummary("");
        final Activity activity = getActivity();

        if (Authenticator.getInstance().hasHardware()) {
            if (Authenticator.getInstance().isAvailable(activity)) {
                fingerprintPref.setEnabled(true);
                fingerprintPref.setOnPreferenceChangeListener(new FingerprintToggleListener(activity));

                // The switch stays usable even when the vault cannot use fingerprint yet; the
                // summary explains, and the toggle listener handles that case.
                if (!VaultManager.getInstance().canUseFingerprint()) {
                    fingerprintPref.setSummary(StringRes.fingerprint_unavailable_summary);
                }
            } else {
                // The sensor exists but is not usable, so the box is forced off and the summary
                // shows the reason from BiometricUtils.
                resetCheckBoxPreference(fingerprintPref);
                fingerprintPref.setSummary(BiometricUtils.getErrorResId(activity));
            }
        } else {
            resetCheckBoxPreference(fingerprintPref);
            fingerprintPref.setSummary(BiometricUtils.getNoSensorResId(activity));
        }
    }

    private void removeUnlockPreference() {
        // The opposite of setupFingerprintPreference: the unlock entry is removed only when the
        // build has no fingerprint support.
        if (BuildConfig.fingerprintSupported) return;

        PreferenceScreen screen = (PreferenceScreen) findPreference("preferenceScreen");
        screen.removePreference(findPreference("unlock"));
    }

    private void populateCategories() {
        ActivityTracker tracker = ActivityTracker.getInstance();
        // While the tracker reports the activity as locked the list is left as it was, so the
        // vault is read only when unlocked.
        if (tracker.isLocked(getActivity())) return;

        List<Category> categories = VaultManager.getInstance().getVault().getCategories();

        int listSize = categories.size();
        CharSequence[] names = new CharSequence[listSize];
        CharSequence[] ids = new CharSequence[listSize];

        // Index i keeps the two arrays aligned, so entry i shows a category name and value i
        // stores its id as text. For example, category 7 named "Work" gives entry "Work" with
        // value "7".
        int i = 0;
        for (Category c: categories) {
            names[i] = c.getName();
            ids[i] = Integer.toString(c.getId());
            i++;
        }

        String key = getResources().getString(StringRes.pref_key_category);
        ListPreference pref = (ListPreference) findPreference(key);

        pref.setEntries(names);
        pref.setEntryValues(ids);
    }

    /**
     * Also accepts a plain Preference; only a checkbox is unchecked as well as disabled.
     */
    private void resetCheckBoxPreference(Preference pref) {
        pref.setEnabled(false);

        if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).setChecked(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen while authentication is pending counts as a failed enrolment, so the
        // tick is undone.
        if (awaitingFingerprint) {
            awaitingFingerprint = false;
            fingerprintPref.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sub-screens opened with an action are not set up for fingerprint; only the main screen
        // is.
        if (getActivity().getIntent().getAction() == null) {
            setupFingerprintPreference();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int pref = PreferenceXml.preferences;
        setPreferencesFromResource(pref, rootKey);

        // A null action, or one other than the two sub-screen names, falls through to the full
        // screen.
        String dest = getActivity().getIntent().getAction();

        if ("auto_locking".equals(dest)) {
            setPreferencesFromResource(PreferenceXml.auto_locking, rootKey);
        } else if ("auto_reset".equals(dest)) {
            setPreferencesFromResource(PreferenceXml.auto_reset, rootKey);
        } else {
            setPreferencesFromResource(pref, rootKey);
            populateCategories();
            removeUnlockPreference();
        }

        AppPreferences prefs = AppPreferences.getInstance();
        // Only the light app theme changes the preference screen's context theme; other modes keep
        // the default.
        if (prefs.getAppTheme() == ThemeMode.AWALLET_LIGHT) {
            getPreferenceScreen().getContext().setTheme(StyleRes.preference_light);
        }
    }

    /**
     * Receives the enrolment result. Every path clears awaitingFingerprint, so onPause will not
     * uncheck the box again afterwards.
     */
    class FingerprintCallback implements PromptDelegate {
        private FingerprintCallback() {}

        @Override
        public void showError(CharSequence message, BiometricPromptHandler.BiometricError error) {
            awaitingFingerprint = false;
            fingerprintPref.setChecked(false);

            // A user cancel only unchecks the box. Other errors also disable it and show the
            // message as the summary until the next resume calls setup again.
            if (error != BiometricPromptHandler.BiometricError.Cancelled) {
                fingerprintPref.setEnabled(false);
                fingerprintPref.setSummary(message);
            }
        }

        @Override
        public void onCancelled() {
            awaitingFingerprint = false;
            fingerprintPref.setChecked(false);
        }

        @Override
        public void onAuthenticated(Cipher cipher) {
            awaitingFingerprint = false;

            try {
                // Once the cipher is saved the box stays checked. A security failure undoes the
                // tick and disables the box with a readable error.
                Authenticator.getInstance().saveCipher(cipher, getActivity());
                Dialogs.showDefaultMessage();
            } catch (GeneralSecurityException e) {
                fingerprintPref.setChecked(false);
                fingerprintPref.setEnabled(false);

                String errorMessage = Authenticator.getErrorMessage(getContext(), e);
                fingerprintPref.setSummary(errorMessage);
            }
        }
    }

    public FingerprintCallback createFingerprintCallback() {
        return new FingerprintCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CharSequence title;

        if (getActivity().getIntent().getAction() == null) {
            title = getResources().getString(StringRes.settings_title);
        } else {
            title = getPreferenceScreen().getTitle();
        }

        getActivity().setTitle(title);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private final class FingerprintToggleListener implements Preference.OnPreferenceChangeListener {
        private final Activity activity;

        public FingerprintToggleListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Unchecking clears the stored keys and accepts the change.
            if (!Boolean.TRUE.equals(value)) {
                Authenticator.getInstance().clearStoredKeys(activity);
                return true;
            }

            // Returning false rejects the tick, so the box stays off while the vault is bound to
            // this activity.
            if (!VaultManager.getInstance().canUseFingerprint()) {
                VaultManager.getInstance().bindActivity(activity);
                return false;
            }

            if (BuildConfig.biometricPrompt) {
                final Context context = getContext();
                // The host activity must implement PromptFactory, or this cast fails.
                PromptDelegate delegate = ((PromptFactory) getActivity()).createPrompt(context);
                BiometricPromptHandler handler = new UnlockActivity.ForwardingBiometricHandler(delegate, context, null, null);
                Authenticator.getInstance().authenticate(Cipher.ENCRYPT_MODE, handler.createCallback(), context);
            } else {
                FingerprintDialog dialog = new FingerprintDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "fingerprint_dialog");
            }

            // Set after authentication starts, and true is returned so the box shows checked while
            // the result is pending.
            awaitingFingerprint = true;
            return true;
        }
    }
}
