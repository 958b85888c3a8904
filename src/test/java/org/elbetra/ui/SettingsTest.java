/*
 * Exercises the settings screen, the fingerprint preference, the password generator and the
 * paid-feature gate on Robolectric. Before each test, setUp walks the app's first-run flow: it
 * chooses the default algorithm, sets and confirms the password "secret", and unlocks with it.
 * Every test therefore starts with an unlocked vault held by the shared VaultManager singleton.
 * Small helpers start activities, fill text fields and fetch the preference fragment. The tests
 * change shared state that later steps read, such as the installer package name, a granted
 * permission, an added security provider, stored biometric keys and AppPreferences.
 */
package org.elbetra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.auth.AppPreferences;
import app.auth.Authenticator;
import app.auth.VaultManager;
import app.utils.PasswordGenerator;

import java.security.Security;
import java.util.List;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreStandIn;
import model.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VaultManager manager = VaultManager.getInstance();

    @Before
    public void setUp() {
        // Locks before anything else, so the password setup and unlock below always begin from a
        // locked manager.
        manager.lock(app);
        // Runs AsyncTask work inline on the calling thread, so the unlock below finishes within
        // the calls instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The click handlers here are called directly with a null view, so they must not use their
        // argument.
        start(ChooseAlgorithmBeginActivity.class).onChooseDefaultAlgorithmClick(null);
        ChoosePasswordActivity choose = start(ChoosePasswordActivity.class);
        // Both fields get the same text so the confirmation matches and onBtnOkClick can accept
        // it.
        type(choose, IdRes.password_edit, "secret");
        type(choose, IdRes.password_confirm_edit, "secret");
        choose.onBtnOkClick(null);
        UnlockActivity unlock = start(UnlockActivity.class);
        type(unlock, IdRes.password, "secret");
        unlock.onUnlockClick(null);
        // Runs the main-looper tasks posted during unlock, so that hasPassword sees their result.
        ShadowLooper.idleMainLooper();
        assertTrue(manager.hasPassword());
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup() drives the activity through create, start and resume, so its views and fragments
        // exist when it is returned.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static PreferenceFragmentCompat fragment(Activity settings) {
        // The preference fragment sits in android.R.id.content; the cast fails with
        // ClassCastException if the activity is not a SettingsActivity.
        return (PreferenceFragmentCompat) ((SettingsActivity) settings).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private CheckBoxPreference fingerprint() {
        // Starts a new SettingsActivity on each call, so the preference reflects the conditions at
        // that moment; tests call it again after changing them.
        return fragment(start(SettingsActivity.class)).findPreference(app.getString(StringRes.pref_key_fingerprint));
    }

    private EntryDetailsEditorActivity editor() {
        return Robolectric.buildActivity(EntryDetailsEditorActivity.class, new Intent(app, EntryDetailsEditorActivity.class)
                .putExtra("isNew", true).putExtra("categoryIndex", 0)).setup().get();
    }

    private void store(String installer) {
        // A null installer counts as no store install; "com.android.vending" is the Play Store
        // installer, which the gate test shows is required.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    /** A device with a fingerprint enrolled, an app installed from the store, and its keystore. */
    private void storeInstallWithFingerprint() {
        // Security.addProvider returns -1 and adds nothing when a provider of the same name is
        // already installed, so calling this helper twice does no harm.
        Security.addProvider(new AndroidKeyStoreStandIn());
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        store("com.android.vending");
        // Runs last, after the provider, the permission and the installer name are all in place.
        manager.initialize(app);
    }

    @Test
    public void settingsFromHomeShowsAndWritesPreferences() {
        HomeActivity home = start(HomeActivity.class);
        shadowOf(home).clickMenuItem(IdRes.home_menu_settings);
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PreferenceFragmentCompat settings = fragment(controller.get());
        ListPreference favourite = settings.findPreference(app.getString(StringRes.pref_key_category));
        List<Category> categories = manager.getVault().getCategories();
        // The favourite-category list has one entry per vault category.
        assertEquals(categories.size(), favourite.getEntries().length);
        // Index 2 selects the third category, so the vault needs at least three categories.
        favourite.setValue(favourite.getEntryValues()[2].toString());
        ListPreference theme = settings.findPreference(app.getString(StringRes.pref_theme));
        theme.setValue(app.getString(StringRes.theme_light));
        // The theme change sets a static flag, so HomeActivity learns of it without being
        // recreated.
        assertTrue(HomeActivity.restartPending);
        controller.pause();
        // Pausing stores the favourite, and the chosen category's id then reads back as the
        // vault's sync level.
        assertEquals(categories.get(2).getId(), manager.getVault().getSyncLevel().getLevel());

        // The screen's second preference is a group whose first two children each open a
        // sub-screen; each sub-screen is built from its recorded intent and must show the expected
        // key.
        PreferenceGroup security = (PreferenceGroup) settings.getPreferenceScreen().getPreference(1);
        String[] keys = {app.getString(StringRes.pref_sort_order), app.getString(StringRes.pref_maxRetries)};
        for (int i = 0; i < 2; i++) {
            security.getPreference(i).performClick();
            Intent screen = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull(fragment(Robolectric.buildActivity(SettingsActivity.class, screen).setup().get())
                    .findPreference(keys[i]));
        }
    }

    @Test
    public void fingerprintWithoutHardwareOrEnrolmentIsDisabled() {
        CheckBoxPreference preference = fingerprint();
        assertFalse(preference.isEnabled());
        // With no permission, store install or initialization, the preference is disabled and
        // shows the generic biometric summary.
        assertEquals(app.getString(StringRes.biometric_button), preference.getSummary());

        storeInstallWithFingerprint();
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        preference = fingerprint();
        assertFalse(preference.isEnabled());
        assertEquals(app.getString(StringRes.biometric_error_requires_biometric), preference.getSummary());
        // 0 is BIOMETRIC_SUCCESS, which sets the shadow back to reporting usable biometrics.
        biometric.setAuthenticatorType(0);
    }

    @Test
    public void outsideGateFingerprintAndGeneratorStartPurchase() {
        // Passes a null ComponentName; the call has to tolerate it.
        new org.elbetra.billing.BillingService().onServiceDisconnected(null);
        storeInstallWithFingerprint();
        // The installer is cleared after initialize, so the preference is built for a non-store
        // install.
        store(null);
        CheckBoxPreference preference = fingerprint();
        assertEquals(app.getString(StringRes.fingerprint_unavailable_summary), preference.getSummary());
        preference.performClick();
        assertFalse(preference.isChecked());
        // Instead of checking the box, the click binds exactly one service connection, the billing
        // one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Clears earlier intents, so the null check below sees only what the generator click
        // started.
        shadowOf(app).clearNextStartedActivities();
        editor().findViewById(IdRes.GeneratorView).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fingerprintEnablesUnlocksAndTurnsOff() {
        storeInstallWithFingerprint();
        CheckBoxPreference preference = fingerprint();
        preference.performClick();
        // Completes the prompt opened by the click; idling then delivers the callback that checks
        // the box and stores the keys.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(preference.isChecked());
        assertTrue(Authenticator.getInstance().hasStoredKeys(app));

        manager.lock(app);
        UnlockActivity unlock = start(UnlockActivity.class);
        // Starting UnlockActivity opens a biometric prompt by itself, and success unlocks the
        // vault without typing the password.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Advances the looper by one second, so tasks posted with delays up to then also run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(manager.hasPassword());
        assertTrue(unlock.isFinishing());

        // A second click on the checked preference turns it off and deletes the stored keys.
        preference.performClick();
        assertFalse(Authenticator.getInstance().hasStoredKeys(app));
    }

    @Test
    public void failedOrCancelledScanShowsItsMessage() {
        storeInstallWithFingerprint();
        CheckBoxPreference preference = fingerprint();
        preference.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled");
        ShadowLooper.idleMainLooper();
        assertFalse(preference.isChecked());
        // A cancelled scan leaves the preference enabled so the user can retry; a lockout below
        // disables it and shows the error text as its summary.
        assertTrue(preference.isEnabled());
        preference.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        ShadowLooper.idleMainLooper();
        assertFalse(preference.isChecked());
        assertFalse(preference.isEnabled());
        assertEquals("Too many attempts", preference.getSummary());
    }

    @Test
    public void generatorFromEditorReturnsPasswordAndKeepsSettings() {
        // A store install is what lets the generator open here, unlike the non-store case, where
        // no activity starts.
        store("com.android.vending");
        EntryDetailsEditorActivity editor = editor();
        View key = editor.findViewById(IdRes.GeneratorView);
        key.performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityController<PasswordGeneratorActivity> controller =
                Robolectric.buildActivity(PasswordGeneratorActivity.class, request).setup();
        PasswordGeneratorActivity generator = controller.get();
        ((SeekBar) generator.findViewById(IdRes.seekBarAdvancedPasswordLength)).setProgress(8);
        int[] classes = {IdRes.toggleButtonBigChar, IdRes.toggleButtonSmallChar, IdRes.toggleButtonNumeric,
                IdRes.toggleButtonSpecial};
        // Even with all four classes unchecked, the result is digits only, and numeric is stored
        // as on.
        for (int id : classes) {
            ((ToggleButton) generator.findViewById(id)).setChecked(false);
        }
        // The generated password is read from the passwordStrength view.
        String password = ((TextView) generator.findViewById(IdRes.passwordStrength)).getText().toString();
        assertTrue(password, password.matches("[0-9]{12}"));
        generator.onUseClick(null);
        // Hands the generator's result intent to the editor as if that activity had returned it.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(generator).getResultIntent());
        // The generator button's tag holds the EditText that receives the password.
        assertEquals(password, ((EditText) key.getTag()).getText().toString());
        // Pausing saves the generator's length and class choices to AppPreferences.
        controller.pause();
        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals(12, prefs.getPasswordGeneratorLength());
        assertTrue(prefs.getPasswordGeneratorNumeric() && !prefs.getPasswordGeneratorBigChars());
    }

    @Test
    public void generatorKeepsLengthClassesExclusionsAndGrouping() {
        PasswordGenerator generator = new PasswordGenerator();
        // The arguments are length, then upper, lower, digits, special and grouping flags, then
        // the characters to exclude; both "" and null are accepted as exclusions.
        assertTrue(generator.generate(20, true, false, false, false, false, "").toString().matches("[A-Z]{20}"));
        generator.reset();
        String mixed = generator.generate(4, true, true, true, true, false, null).toString();
        // With length 4 and four classes, the lookaheads require one of each, so every class
        // appears exactly once.
        assertTrue(mixed, mixed.matches("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*[^A-Za-z0-9]).{4}"));
        generator.reset();
        // Excluding 0, 1 and 8 from the digits leaves only 2 to 7 and 9.
        assertTrue(generator.generate(40, false, false, true, false, false, "018OoIl|'`\":;").toString()
                .matches("[2-79]{40}"));
        generator.reset();
        // Excluding A to C and 0 to 3 leaves D to Z and 4 to 9.
        assertTrue(generator.generate(40, true, false, true, false, false, "ABC0123").toString()
                .matches("[D-Z4-9]{40}"));
        generator.reset();
        String grouped = generator.generate(40, true, true, true, true, true, "").toString();
        // Each run of one class collapses to one marker, and specials are replaced last, after
        // letters and digits have become A, a and 0. For example, "ABcd12!?" becomes "Aa0!", of
        // length 4. A length of 4 means each class forms one unbroken run.
        assertEquals(grouped, 4, grouped.replaceAll("[A-Z]+", "A").replaceAll("[a-z]+", "a")
                .replaceAll("[0-9]+", "0").replaceAll("[^Aa0]+", "!").length());
    }

    @Test
    public void proGateNeedsStoreInstallAndTrialOrPurchase() {
        // The setUp state has no installer set, so the gate is closed.
        assertFalse(manager.canUseFingerprint());
        store("com.android.vending");
        assertTrue(manager.canUseFingerprint());
        // This is the default SharedPreferences file; commit writes it synchronously, so the next
        // check reads an install time eight days back.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putLong("installTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit();
        // Eight days after install the trial has run out and the gate closes.
        assertFalse(manager.canUseFingerprint());
        AppPreferences.getInstance().setProKey("paid");
        assertTrue(manager.canUseFingerprint());
        store("org.example.sideload");
        // Even with a pro key, a non-store installer closes the gate.
        assertFalse(manager.canUseFingerprint());
    }
}
