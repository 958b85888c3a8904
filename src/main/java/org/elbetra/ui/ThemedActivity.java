/*
 * Base activity that picks a theme from the saved app theme mode before the superclass onCreate
 * runs. It marks the window secure so its contents are kept out of screenshots and recent-app
 * previews. It enables the up arrow on every screen that is not the home screen. Resume is
 * reported to ActivityTracker, and permission results reach subclasses as a single granted flag.
 */
package org.elbetra.ui;

import android.app.UiModeManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;

import res.StyleRes;

import app.utils.PermissionUtils;

public abstract class ThemedActivity extends AppCompatActivity {
	private void applyDefaultTheme() {
		super.setTheme(StyleRes.AWT_Theme);
	}

	/**
	 * Subclasses choose black or white through usesNightTheme, which returns false by default and
	 * so gives the white theme.
	 */
	private void applyThemeSetting() {
		if (usesNightTheme()) {
			super.setTheme(StyleRes.AWT_Theme_Black);
		} else {
			super.setTheme(StyleRes.AWT_Theme_White);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		final AppPreferences.ThemeMode themeMode =
			AppPreferences.getInstance().getAppTheme();

		// The theme is set before super.onCreate so later-inflated views use it. Under system
		// default, a day-mode UI gets applyThemeSetting and any other night mode gets the default
		// theme. An unexpected mode throws.
		switch (themeMode) {
			case AWALLET_SYSTEM_DEFAULT:
				final UiModeManager uiModeManager =
					(UiModeManager) getSystemService(android.app.Activity.UI_MODE_SERVICE);

				if (uiModeManager.getNightMode() ==
						UiModeManager.MODE_NIGHT_NO) {
					applyThemeSetting();				
				} else {
					applyDefaultTheme();
				}
			break;
			case AWALLET_LIGHT:
				applyThemeSetting();
			break;
			case AWALLET_DARK:
				applyDefaultTheme();
			break;
			default:
				throw new IllegalArgumentException();
		}

		super.onCreate(savedInstanceState);
		// The up arrow appears unless a subclass reports itself as the home activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onPermissionResult(final int requestCode,
			final boolean isGranted) {
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
			grantResults);
		// All results are reduced to one flag, so subclasses cannot tell which permission was
		// refused.
		final boolean granted =
			PermissionUtils.INSTANCE.allGranted(permissions, grantResults);
		onPermissionResult(requestCode, granted);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle in) {
		super.onRestoreInstanceState(in);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.getInstance().onActivityResumed(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle out) {
		super.onSaveInstanceState(out);
	}

	protected boolean isHomeAsUpEnabled() {
		return !isHomeActivity();
	}

	protected boolean isHomeActivity() {
		return false;
	}

	public boolean checkLockTimeout() {
		return ActivityTracker.getInstance().isLocked(this);
	}

	protected boolean usesNightTheme() {
		return false;
	}
}
