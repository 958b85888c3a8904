package org.elbetra.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import fingerprint.FingerprintDialog;

import res.IdRes;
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
    private boolean awaitingFingerprint;

    private void setupFingerprintPreference() {
        if (!BuildConfig.FINGERPRINT_SUPPORTED) {
            return;
        }

        fingerprintPref = (CheckBoxPreference) findPreference(V(StringRes.pref_key_fingerprint));
        fingerprintPref.w0("");
        final Activity activity = o();

        if (Authenticator.getInstance().hasHardware()) {
            if (Authenticator.getInstance().isAvailable(activity)) {
                fingerprintPref.l0(true);
                fingerprintPref.setOnPreferenceChangeListener(new FingerprintToggleListener(activity));

                if (!VaultManager.getInstance().canUseFingerprint()) {
                    fingerprintPref.v0(StringRes.fingerprint_unavailable_summary);
                }
            } else {
                resetCheckBoxPreference(fingerprintPref);
                fingerprintPref.v0(BiometricUtils.getErrorResId(activity));
            }
        } else {
            resetCheckBoxPreference(fingerprintPref);
            fingerprintPref.v0(BiometricUtils.getButtonResId(activity));
        }
    }

    private void removeUnlockPreference() {
        if (BuildConfig.FINGERPRINT_SUPPORTED) return;

        PreferenceScreen screen = (PreferenceScreen) findPreference("preferenceScreen");
        screen.O0(findPreference("unlock"));
    }

    private void populateCategories() {
        ActivityTracker tracker = ActivityTracker.getInstance();
        if (tracker.isLocked(o())) return;

        List<Category> categories = VaultManager.getInstance().getVault().getCategories();

        int listSize = categories.size();
        CharSequence[] names = new CharSequence[listSize];
        CharSequence[] ids = new CharSequence[listSize];

        int i = 0;
        for (Category c: categories) {
            names[i] = c.getName();
            ids[i] = Integer.toString(c.getId());
            i++;
        }

        String key = P().getString(StringRes.pref_key_category);
        ListPreference pref = (ListPreference) findPreference(key);

        pref.R0(names);
        pref.S0(ids);
    }

    private void resetCheckBoxPreference(Preference pref) {
        pref.l0(false);

        if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).G0(false);
        }
    }

    @Override
    public void I0() {
        super.I0();

        if (awaitingFingerprint) {
            awaitingFingerprint = false;
            fingerprintPref.G0(false);
        }
    }

    @Override
    public void N0() {
        super.N0();

        if (o().getIntent().getAction() == null) {
            setupFingerprintPreference();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int pref = PreferenceXml.preferences;
        setPreferencesFromResource(pref, rootKey);

        String dest = o().getIntent().getAction();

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
        if (prefs.getAppTheme() == ThemeMode.AWALLET_LIGHT) {
            Q1().i().setTheme(StyleRes.preference_light);
        }
    }

    class FingerprintCallback implements PromptDelegate {
        private FingerprintCallback() {}

        @Override
        public void onError(CharSequence title, BiometricPromptHandler.BiometricError error) {
            awaitingFingerprint = false;
            fingerprintPref.G0(false);

            if (error != BiometricPromptHandler.BiometricError.Cancelled) {
                fingerprintPref.l0(false);
                fingerprintPref.w0(title);
            }
        }

        @Override
        public void dismiss() {
            awaitingFingerprint = false;
            fingerprintPref.G0(false);
        }

        @Override
        public void authenticateWith(Cipher cipher) {
            awaitingFingerprint = false;

            try {
                Authenticator.getInstance().saveCipher(cipher, o());
                Dialogs.showDefaultMessage();
            } catch (GeneralSecurityException e) {
                fingerprintPref.G0(false);
                fingerprintPref.l0(false);

                String errorName = Authenticator.getErrorMessage(v(), e);
                fingerprintPref.w0(errorName);
            }
        }
    }

    public FingerprintCallback createFingerprintCallback() {
        return new FingerprintCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CharSequence title;

        if (o().getIntent().getAction() == null) {
            title = P().getString(StringRes.settings_title);
        } else {
            title = Q1().B();
        }

        TextView titleView = (TextView) o().findViewById(IdRes.toolbar_title);
        titleView.setText(title);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private final class FingerprintToggleListener implements Preference.OnPreferenceChangeListener {
        private final Activity activity;

        public FingerprintToggleListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (!Boolean.TRUE.equals(value)) {
                Authenticator.getInstance().clearStoredKeys(activity);
                return true;
            }

            if (!VaultManager.getInstance().canUseFingerprint()) {
                VaultManager.getInstance().bindActivity(activity);
                return false;
            }

            if (BuildConfig.BIOMETRIC_PROMPT_SUPPORTED) {
                final Context context = v();
                PromptDelegate delegate = ((PromptFactory) o()).createPrompt(context);
                BiometricPromptHandler handler = new UnlockActivity.ForwardingBiometricHandler(delegate, context, null, null);
                Authenticator.getInstance().authenticate(Cipher.ENCRYPT_MODE, handler.createCallback(), context);
            } else {
                FingerprintDialog dialog = new FingerprintDialog();
                dialog.a2(o().s(), "fingerprint_dialog");
            }

            awaitingFingerprint = true;
            return true;
        }
    }
}
