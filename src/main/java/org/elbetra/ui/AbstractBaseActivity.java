/*
 * Base activity that applies the configured theme and window protection when Flags.secure is set.
 * Every resume and pause is reported to the lock manager and the shared activity listener
 * registry.
 */
package org.elbetra.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.external.lib.util.Helper;

import org.elbetra.config.Flags;
import org.elbetra.core.security.LockManager;
import org.elbetra.core.security.Settings;
import org.elbetra.core.security.ThemeMode;
import org.elbetra.resources.StyleResources;
import org.elbetra.ui.common.ActivityListeners;

/**
 * Base class for activities.
 */
public abstract class AbstractBaseActivity extends SherlockFragmentActivity {

    protected final static Helper unusedHelper = null;

    public AbstractBaseActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate because a theme set after the views are
        // created does not apply to them. Any theme mode other than the two handled throws
        // IllegalArgumentException.
        if (Flags.secure) {
            ThemeMode themeMode = Settings.getInstance().getThemeMode();
            if (themeMode == ThemeMode.AWALLET_DARK) {
                super.setTheme(StyleResources.Theme_aWallet);
            } else if (themeMode == ThemeMode.AWALLET_LIGHT_DARKACTIONBAR) {
                super.setTheme(StyleResources.Theme_aWallet_Light_DarkActionBar);
            } else {
                throw new IllegalArgumentException();
            }
        }

        super.onCreate(savedInstanceState);

        if (Flags.secure) {
            // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs after the framework's resume handling, and the activity is registered as
        // current until onPause removes it.
        LockManager.getInstance().onAppResumed();
        ActivityListeners.getInstance().addActivity(this);
    }
    
    @Override
    protected void onPause() {
        // The lock manager is notified and the activity deregistered before super.onPause, the
        // reverse of the order in onResume.
        LockManager.getInstance().onAppPaused();
        ActivityListeners.getInstance().removeActivity(this);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
