/*
 * Robolectric tests of locking the vault: the lock button, the back key on the home screen, and
 * locking after an idle time. Each test first opens a vault through the real screens, home then
 * algorithm choice then password, and later checks the shared VaultManager's hasPassword.
 * Preferences are written straight into the default shared-preferences file before the screens
 * read them. Idle time is simulated by advancing the main looper's clock.
 */
package app.auth;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.elbetra.ui.CategoriesActivity;
import org.elbetra.ui.ChooseAlgorithmBeginActivity;
import org.elbetra.ui.ChoosePasswordActivity;
import org.elbetra.ui.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.auth") // the tracker's clock is then the looper's
public class LockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton is shared with the activities, so the test sees the lock state the screens
     * change.
     */
    private final VaultManager manager = VaultManager.getInstance();

    /** Home, then the setup it leads to with the default algorithm, leaving an open vault. */
    private ActivityController<HomeActivity> homeWithOpenVault() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The categories click on a home without a vault is the step that leads into setup.
        home.get().onCategoriesClick(null);
        Robolectric.buildActivity(ChooseAlgorithmBeginActivity.class).setup().get().onChooseDefaultAlgorithmClick(null);
        ChoosePasswordActivity choose = Robolectric.buildActivity(ChoosePasswordActivity.class).setup().get();
        ((EditText) choose.findViewById(IdRes.password_edit)).setText("secret");
        ((EditText) choose.findViewById(IdRes.password_confirm_edit)).setText("secret");
        choose.onBtnOkClick(null);
        // Pausing and resuming lets home pick up the vault that was just created.
        home.pause().resume();
        assertTrue(manager.hasPassword());
        return home;
    }

    private void setPreference(int key, Object value) {
        // Same file name and mode as the app's default preferences, so the screens read these
        // values.
        SharedPreferences.Editor editor =
                context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(context.getString(key), (Boolean) value);
        else editor.putString(context.getString(key), value.toString());
        // commit writes synchronously, so the value is in place before the next activity starts.
        editor.commit();
    }

    @Test
    public void lockButtonLocksAndClearsClipboard() {
        HomeActivity home = homeWithOpenVault().get();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        clipboard.setText("copied password");

        home.onLockClick(null);

        assertFalse(manager.hasPassword());
        // The clipboard is overwritten with a single space rather than emptied.
        assertEquals(" ", clipboard.getText().toString());
        assertEquals(context.getString(StringRes.msg_app_locked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnHomeClearsSessionOnlyWithLockOnBackground() {
        // With this set to false, back on home only finishes the activity and the vault stays
        // open.
        setPreference(StringRes.pref_lock_on_inactivity_key, false);
        HomeActivity home = homeWithOpenVault().get();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertTrue(manager.hasPassword());

        // The second half runs on the vault still open from the first half, since the manager is a
        // singleton; now back also clears it.
        setPreference(StringRes.pref_lock_on_inactivity_key, true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertFalse(manager.hasPassword());
    }

    @Test
    public void autoLockAfterIdleMinutesLeavesProtectedScreens() {
        // Stores 1 under this key; the test then expects a lock after a little more than a minute
        // idle.
        setPreference(StringRes.pref_sort_order, 1);
        ActivityController<HomeActivity> home = homeWithOpenVault();
        ActivityController<CategoriesActivity> categories =
                Robolectric.buildActivity(CategoriesActivity.class).setup();

        // 50 seconds idle is under a minute, so resuming still finds the vault open.
        ShadowLooper.idleMainLooper(50, SECONDS);
        categories.pause().resume();
        assertTrue(manager.hasPassword());
        assertFalse(categories.get().isFinishing());

        // A further 61 seconds makes 111 seconds in all, past the minute, so resuming locks and
        // closes the protected screen.
        ShadowLooper.idleMainLooper(61, SECONDS);
        categories.pause().resume();
        assertFalse(manager.hasPassword());
        assertTrue(categories.get().isFinishing());

        // Home is not closed by the lock; it shows the auto-lock toast instead.
        home.pause().resume();
        assertFalse(home.get().isFinishing());
        assertEquals(context.getString(StringRes.msg_auto_locked), ShadowToast.getTextOfLatestToast());
        // A protected screen opened while locked leaves at once.
        assertTrue(Robolectric.buildActivity(CategoriesActivity.class).setup().get().isFinishing());
    }

    @Test
    public void zeroMinutesNeverAutoLocks() {
        // A value of 0 turns auto-lock off, so even 600 seconds idle leaves the vault open.
        setPreference(StringRes.pref_sort_order, 0);
        ActivityController<HomeActivity> home = homeWithOpenVault();
        ShadowLooper.idleMainLooper(600, SECONDS);
        home.pause().resume();
        assertTrue(manager.hasPassword());
    }
}
