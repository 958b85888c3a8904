/*
 * Shows the settings screen in a FingerprintPreferenceFragment and hands PromptFactory requests to
 * that fragment. While the screen is resumed, a listener reacts to theme changes. On pause, the
 * sync level saved in AppPreferences is written into the open vault. onCreate returns early when
 * the tracker requires a lock, and then the listener and fragment are never created.
 */
package org.elbetra.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.PromptDelegate;
import app.auth.PromptFactory;
import app.auth.VaultManager;

import app.utils.ThemeHelper;

import res.StringRes;

import model.SyncLevel;

public class SettingsActivity extends SearchableActivity implements PromptFactory {

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private FingerprintPreferenceFragment settingsFragment;

    /**
     * This only runs when the vault has a password, and it saves only when the stored level
     * differs from the preference, so an unchanged level causes no write.
     */
    private void applyPendingSyncLevel() {

        final VaultManager vaultManager = VaultManager.getInstance();
        if (vaultManager.hasPassword()) {
            final SyncLevel syncLevel = vaultManager.getVault().getSyncLevel();
            final int currSync = syncLevel.getLevel();
            final int pendSync = AppPreferences.getInstance().getSyncedLevel();
            if (currSync != pendSync) {
                syncLevel.setLevel(pendSync);
                vaultManager.save(this);
            }
        }
    }


    @Override
    public PromptDelegate createPrompt(final Context context) {
        return settingsFragment.createFingerprintCallback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActivityTracker tracker = ActivityTracker.getInstance();
        // A required lock stops setup here, before the listener and the fragment exist.
        if (tracker.checkLockRequired(this))
            return;

        prefListener = new PreferenceChangeListener();
        settingsFragment = new FingerprintPreferenceFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered in onResume and removed here, so changes are only handled
        // while the screen is in front; the sync level is then applied once per pause.
        AppPreferences.getInstance().unregisterChangeListener(prefListener);
        applyPendingSyncLevel();
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.getInstance().registerChangeListener(prefListener);

    }

    private final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // A theme change is applied to this screen at once, and HomeActivity is flagged to
            // restart.
            if (getString(StringRes.pref_theme).equals(key)) {
                ThemeHelper.updateTheme(SettingsActivity.this);
                HomeActivity.restartPending = true;
            }
        }
    }
}
