/*
 * Robolectric tests for the home screen, first-run setup, unlocking, and the home menu. Each test
 * starts locked, runs AsyncTask work on the calling thread, and reports external storage as
 * mounted, so password checks and file actions have finished by the time a click returns and the
 * looper is idled. The setup chain runs info, algorithm choice, then password, and must end with a
 * stored vault of six categories. Unlock tests cover returning to the screen that asked, the
 * shared retry count that ends in a wipe, and the dialogs for damaged, incompatible or missing
 * data files. The menu tests cover backup, CSV export, restore, password reset, algorithm change,
 * and the cloud promo dialog.
 */
package org.elbetra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.AppPreferences;
import app.auth.VaultManager;
import app.cipher.Algorithm;
import app.cipher.BlockMode;
import app.cipher.CipherAlgorithm;
import app.cipher.KeyLength;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import prefs.AlgorithmPrefs;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class HomeSetupUnlockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VaultManager manager = VaultManager.getInstance();

    @Before
    public void setUp() {
        // The app's singletons outlive a test in the sandbox: start each one locked.
        manager.lock(context);
        // Without this, the unlock's background task would not have run when the assertions read
        // the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Backup and CSV export write to external storage, which they need to see as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Throws a NullPointerException if the activity started nothing, which fails the test at this
     * point.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(latest()).getMessage().toString();
    }

    /**
     * Idles after the click so the button's handler and any dialog it raises have run before the
     * test continues.
     */
    private static void click(int button) {
        latest().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Enters both fields and presses OK; the returned screen lets a test read its message and
     * button state.
     */
    private ChoosePasswordActivity choosePassword(String password, String repeat) {
        ChoosePasswordActivity choose = start(ChoosePasswordActivity.class);
        type(choose, IdRes.password_edit, password);
        type(choose, IdRes.password_confirm_edit, repeat);
        choose.onBtnOkClick(null);
        return choose;
    }

    /**
     * Tapping categories before any vault exists leads into setup. The default algorithm and the
     * password "secret" then create the vault while this home screen stays open.
     */
    private HomeActivity homeWithVault() {
        HomeActivity home = start(HomeActivity.class);
        home.onCategoriesClick(null);
        start(ChooseAlgorithmBeginActivity.class).onChooseDefaultAlgorithmClick(null);
        choosePassword("secret", "secret");
        return home;
    }

    /**
     * Idling lets the result of the inline unlock reach the screen's callbacks.
     */
    private void unlock(UnlockActivity unlock, String password) {
        type(unlock, IdRes.password, password);
        unlock.onUnlockClick(null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartLeadsThroughSetupToNewVault() {
        HomeActivity home = start(HomeActivity.class);
        assertEquals(context.getString(StringRes.home_status_vault, context.getString(StringRes.home_status_no_entries)),
                ((TextView) home.findViewById(IdRes.home_status_text)).getText().toString());
        // Before setup, the status text reports no entries and the password list button is
        // disabled.
        assertFalse(home.findViewById(IdRes.home_fullscreen_button_password_list).isEnabled());

        home.onFavoriteCategoryClick(null);
        assertEquals(ChooseAlgorithmInfoActivity.class.getName(), next(home));
        ChooseAlgorithmInfoActivity info = start(ChooseAlgorithmInfoActivity.class);
        info.onBtnNextClick(null);
        assertEquals(ChooseAlgorithmBeginActivity.class.getName(), next(info));
        ChooseAlgorithmBeginActivity begin = start(ChooseAlgorithmBeginActivity.class);
        begin.onChooseDefaultAlgorithmClick(null);
        assertEquals(ChoosePasswordActivity.class.getName(), next(begin));
        // Choosing the default algorithm stores the default spec before the password screen opens.
        assertEquals(Algorithm.defaultSpec().toString(), AlgorithmPrefs.getInstance().getAlgorithm().toString());
        begin.onChooseCustomAlgorithmClick(null);
        assertEquals(ChooseCustomAlgorithmActivity.class.getName(), next(begin));

        ChooseCustomAlgorithmActivity custom = start(ChooseCustomAlgorithmActivity.class);
        // The custom screen starts on AES with a 256-bit key. The test switches to Blowfish, mode
        // option 1 of 4 (CFB) and 128 bits.
        assertTrue(((RadioButton) custom.findViewById(IdRes.aes_radio)).isChecked());
        assertTrue(((RadioButton) custom.findViewById(IdRes.length_256_radio)).isChecked());
        ((RadioButton) custom.findViewById(IdRes.blowfish_radio)).setChecked(true);
        Spinner mode = custom.findViewById(IdRes.mode_spinner);
        assertEquals(4, mode.getCount());
        mode.setSelection(1);
        // Lets the spinner's selection callback run before the key length is changed and Next is
        // pressed.
        ShadowLooper.idleMainLooper();
        ((RadioButton) custom.findViewById(IdRes.length_128_radio)).setChecked(true);
        custom.onBtnNextClick(null);
        assertEquals(ChoosePasswordActivity.class.getName(), next(custom));
        Algorithm chosen = AlgorithmPrefs.getInstance().getAlgorithm();
        assertEquals(CipherAlgorithm.Blowfish, chosen.getAlgorithm());
        assertEquals(BlockMode.CFB, chosen.getBlockMode());
        assertEquals(KeyLength.LENGTH_128, chosen.getKeyLength());

        // A four-character password is accepted. It creates the stored vault with the chosen key
        // derivation and six categories, and returns to home.
        ChoosePasswordActivity choose = choosePassword("abcd", "abcd");
        assertTrue(manager.hasStoredVault(context));
        assertEquals(chosen.toString(), manager.getKeyDerivation().toString());
        assertEquals(6, manager.getVault().getCategories().size());
        assertTrue(choose.isFinishing());
        assertEquals(HomeActivity.class.getName(), next(choose));
    }

    @Test
    public void passwordUnderFourCharactersOrMismatchedIsRefused() {
        start(HomeActivity.class).onCategoriesClick(null);
        start(ChooseAlgorithmBeginActivity.class).onChooseDefaultAlgorithmClick(null);
        ChoosePasswordActivity choose = choosePassword("abc", "abc");
        TextView message = choose.findViewById(IdRes.password_message);
        View ok = choose.findViewById(IdRes.ok_button);
        // Three characters fail the length check first and disable OK. Four characters with a
        // different repeat then fail the match check, and no vault is stored.
        assertEquals(context.getString(StringRes.password_too_short), message.getText().toString());
        assertFalse(ok.isEnabled());
        type(choose, IdRes.password_edit, "abcd");
        choose.onBtnOkClick(null);
        assertEquals(context.getString(StringRes.passwords_do_not_match), message.getText().toString());
        assertFalse(ok.isEnabled());
        assertFalse(manager.hasStoredVault(context));
        // Typing a matching repeat is enough to clear the message and enable OK; no further click
        // is needed.
        type(choose, IdRes.password_confirm_edit, "abcd");
        assertEquals("", message.getText().toString());
        assertTrue(ok.isEnabled());
    }

    @Test
    public void unlockReturnsToTheScreenThatAsked() {
        HomeActivity home = homeWithVault();
        manager.lock(context);
        home.onEditCategoriesClick(null);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The locked home screen asks for an unlock using request code 102. Forwarding an OK
        // result for it opens the category editor.
        assertEquals(102, request.requestCode);
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, request.intent).setup().get();
        unlock(unlock, "secret");
        assertTrue(manager.hasPassword());
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(CategoriesEditorActivity.class.getName(), next(home));
        // Request code 101 opens the category list.
        home.onActivityResult(101, Activity.RESULT_OK, null);
        assertEquals(CategoriesActivity.class.getName(), next(home));

        // The favourite category: a picker first when several categories exist, then it opens directly.
        home.onActivityResult(100, Activity.RESULT_OK, null);
        shadowOf(latest()).clickOnItem(2);
        Intent entries = shadowOf(home).getNextStartedActivity();
        int id = manager.getVault().getCategories().get(2).getId();
        assertEquals(id, entries.getIntExtra("categoryId", -1));
        home.onFavoriteCategoryClick(null);
        assertEquals(id, shadowOf(home).getNextStartedActivity().getIntExtra("categoryId", -1));
    }

    @Test
    public void wrongPasswordsShakeThenWarnThenWipe() {
        // Allows three attempts and sets lock on startup; commit() writes the preferences before
        // the screens read them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(StringRes.pref_maxRetries), "3")
                .putBoolean(context.getString(StringRes.pref_lock_on_startup_key), true).commit();
        homeWithVault();
        manager.lock(context);
        UnlockActivity unlock = start(UnlockActivity.class);
        EditText field = unlock.findViewById(IdRes.password);
        unlock(unlock, "wrong");
        // The first wrong password shakes the field. After two seconds the field is cleared, and
        // the vault stays locked with the screen open.
        assertFalse(shadowOf(field).getAnimations().isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("", field.getText().toString());
        assertFalse(manager.hasPassword());
        assertFalse(unlock.isFinishing());

        // A new unlock screen continues the same count, so the second failure warns before wiping.
        unlock = start(UnlockActivity.class); // the count outlives the screen
        unlock(unlock, "wrong");
        assertEquals(context.getString(StringRes.warn_before_wipe), message());
        assertTrue(manager.hasStoredVault(context));
        // The third failure deletes the stored vault, and the message names the 3 attempts and the
        // data file. Confirming it closes the screen.
        unlock(unlock, "wrong");
        assertFalse(manager.hasStoredVault(context));
        assertEquals(context.getString(StringRes.data_wipe_message, 3, "data.crypt"), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void damagedDataFilesShowTheirDialogs() throws Exception {
        homeWithVault();
        manager.lock(context);
        File data = context.getFileStreamPath("data.crypt");
        // Reads the valid file and raises its second byte by one, to be written back later. The
        // file is overwritten with zeros in between.
        byte[] newer = Files.readAllBytes(data.toPath());
        newer[1]++;
        UnlockActivity unlock = start(UnlockActivity.class);
        // A 96-byte file of zeros is reported as corrupted data.
        Files.write(data.toPath(), new byte[96]);
        unlock(unlock, "secret");
        assertEquals(context.getString(StringRes.data_corrupted_error, "data.crypt"), message());
        // The valid file with its second byte changed is reported as incompatible rather than
        // corrupted.
        Files.write(data.toPath(), newer);
        unlock(unlock, "secret");
        assertEquals(context.getString(StringRes.incompatible_data_error, "data.crypt"), message());
        data.delete();
        unlock(unlock, "secret");
        // For a missing file, the dialog embeds the same localized message that opening the file
        // throws here, so the text is compared against that exception.
        String cause = assertThrows(IOException.class, () -> new FileInputStream(data)).getLocalizedMessage();
        assertEquals(context.getString(StringRes.io_error, "data.crypt", cause), message());
        assertFalse(manager.hasPassword());
    }

    @Test
    public void homeMenuDialogsAndActions() {
        HomeActivity home = homeWithVault();
        ShadowActivity shadow = shadowOf(home);
        shadow.clickMenuItem(IdRes.home_menu_algorithm);
        // The algorithm dialog must show exactly the key derivation's description, built from the
        // three message strings.
        assertEquals(manager.getKeyDerivation().describe(context.getString(StringRes.kdf_dialog_algorithm_message),
                context.getString(StringRes.pref_dialog_kdf_message_details),
                context.getString(StringRes.pref_dialog_kdf_message_details_more)), message());

        shadow.clickMenuItem(IdRes.home_menu_backup);
        // Confirming a backup reports a message starting with the data path, and a file exists
        // there.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith(manager.getDataPath(context)));
        assertTrue(new File(manager.getDataPath(context)).exists());
        shadow.clickMenuItem(IdRes.home_menu_csv_export);
        click(DialogInterface.BUTTON_POSITIVE);
        // After CSV export is confirmed, the backup folder holds six files.
        assertEquals(6, new File(manager.getBackupPath(context)).list().length);
        shadow.clickMenuItem(IdRes.home_menu_restore_backup);
        // Confirming a restore locks the vault again.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(manager.hasPassword());

        shadow.clickMenuItem(IdRes.home_menu_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        home.onEulaButtonClick(null);
        assertEquals(context.getString(StringRes.eula_read_this), message());
        home.onGetCloudVersionClick(null);
        // The cloud dialog opened from the info screen hides its don't-show checkbox.
        assertEquals(View.GONE, latest().findViewById(IdRes.dont_show_checkbox).getVisibility());

        shadow.clickMenuItem(IdRes.home_menu_change_password);
        // Changing the password needs two confirmations: the first leads to the reset message, the
        // second deletes the stored vault.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(StringRes.msg_option_reset_master_password), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(manager.hasStoredVault(context));
    }

    @Test
    public void changeOfAlgorithmKeepsTheData() {
        HomeActivity home = homeWithVault();
        // Saves a vault with one category fewer, so that five categories after the change prove
        // the data was carried over.
        manager.getVault().getCategories().remove(0);
        manager.save(context);
        shadowOf(home).clickMenuItem(IdRes.home_menu_change_algorithm);
        assertEquals(ChooseAlgorithmBeginActivity.class.getName(), next(home));
        // Choosing "change algorithm" marks the change as in progress before setup begins again.
        assertTrue(AlgorithmPrefs.getInstance().isChangeInProgress());
        start(ChooseAlgorithmBeginActivity.class).onChooseCustomAlgorithmClick(null);
        start(ChooseCustomAlgorithmActivity.class).onBtnNextClick(null);
        // With an algorithm change in progress, the password screen returns to home. The vault
        // then unlocks with the new password and still has its five categories.
        assertEquals(HomeActivity.class.getName(), next(choosePassword("other", "other")));
        manager.lock(context);
        UnlockActivity unlock = start(UnlockActivity.class);
        unlock(unlock, "other");
        assertEquals(5, manager.getVault().getCategories().size());
    }

    @Test
    public void cloudPromoComesBackUntilDontShowAgain() {
        homeWithVault();
        AppPreferences prefs = AppPreferences.getInstance();
        // Setting the last-shown time back to 1 makes the promo due, so opening home shows it with
        // the don't-show checkbox visible.
        prefs.setCloudPromoShownTime(1);
        start(HomeActivity.class);
        CheckBox dontShow = latest().findViewById(IdRes.dont_show_checkbox);
        assertEquals(View.VISIBLE, dontShow.getVisibility());
        dontShow.setChecked(true);
        latest().dismiss();
        ShadowLooper.idleMainLooper();
        // Ticking the box and dismissing the dialog turns the promo off.
        assertFalse(prefs.isCloudPromoEnabled());
        prefs.setCloudPromoShownTime(1);
        AlertDialog before = latest();
        start(HomeActivity.class);
        // Although the promo is due again by time, opening home shows no new dialog; the latest is
        // still the one from before.
        assertSame(before, latest());
    }
}
