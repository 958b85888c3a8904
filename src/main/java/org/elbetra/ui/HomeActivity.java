/*
 * Drives the home screen. onCreate binds the status text and the two category buttons, may show
 * the cloud promo, and runs TelemetryHelper when the stored icons-cache time is due. onResume
 * reapplies a pending theme and calls refreshViews, which redraws the status, the buttons and the
 * options menu from VaultManager state. Click handlers pass request codes 100 to 103 to
 * VaultManager.requireUnlock, and onActivityResult maps the same codes back to the action when a
 * result comes back OK. Backup, export, restore, algorithm and password actions run as numbered
 * managed dialogs built in onCreateDialog, and most state changes end with refreshViews.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.RateAppHelper;
import app.auth.VaultManager;

import res.AttrRes;
import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import helper.TelemetryHelper;

import app.utils.BuildConfig;
import app.utils.ThemeHelper;

import model.Category;

import java.util.List;

/**
 * Home activity that shows the main options (unlock, lock, categories, backups, settings, etc.).
 */
public class HomeActivity extends SearchableActivity
{
	/**
	 * When set, the theme is applied again on the next resume.
	 */
	static boolean restartPending = false;

	private TextView statusText;
	private Button editCategoriesButton; 
	private Button favoriteCategoryButton;
	/**
	 * Holds only the info dialog from onOptionsItemSelected; onPause dismisses it and clears the
	 * reference.
	 */
	private Dialog currentDialog;

	private AppPreferences prefs;
	protected VaultManager vaultManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.main);

		// These views must be bound here because refreshViews, first run from onResume, writes to
		// all three.
		favoriteCategoryButton = (Button)findViewById(IdRes.home_button_favorite_category);
		editCategoriesButton = (Button) findViewById(IdRes.home_fullscreen_button_password_list);
		statusText = (TextView)findViewById(IdRes.home_status_text);

		// Both singletons are cached before shouldShowCloudPromo and refreshViews read them.
		vaultManager = VaultManager.getInstance();
		prefs = AppPreferences.getInstance();

		// shouldShowCloudPromo can itself write the promo time on its first run, so this check
		// changes stored state even when it returns false.
		if (shouldShowCloudPromo())
		{
			// Cancels any pending review on the shared tracker, then stamps the current time so
			// the next promo interval is measured from this showing.
			ActivityTracker.getInstance().cancelPendingReview();
			Dialogs.showCloudDialog(this, true);
			prefs.setCloudPromoShownTime(System.currentTimeMillis());
		}

		if (isIconsCacheCleanDue())
		{
			// The time is stored before TelemetryHelper runs, so the next due check counts from
			// this call even if the run throws.
			prefs.setIconsCacheLastCleanTime(System.currentTimeMillis());
			TelemetryHelper.INSTANCE.run(this);
		}
	}

	/**
	 * A stored time of -1 means none yet: the first call stores now + 172800000 and declines.
	 * Later calls show the promo only with a stored vault, the promo preference on, and more than
	 * 432000000 ms since the stored time. Example: a first call at time T stores T+172800000, so
	 * the promo first qualifies after T+604800000.
	 */
	protected boolean shouldShowCloudPromo()
	{
		if (!canOfferCloudVersion())
		{
			return false;
		}

		long currentTime = System.currentTimeMillis();
		long promoShownTime = prefs.getCloudPromoShownTime();

		if (promoShownTime == -1)
		{
			prefs.setCloudPromoShownTime(currentTime + 172800000L);
			return false;
		}

		boolean setupComplete = VaultManager.getInstance().hasStoredVault(this);
		boolean promoEnabled = prefs.isCloudPromoEnabled();
		boolean promoAllowed = setupComplete && promoEnabled;

		return promoAllowed && (currentTime - promoShownTime > 432000000L);
	}

	/**
	 * Due only when a positive time is stored and more than 889032704 ms have passed. A stored
	 * value of zero or below never counts, and this method never stores a value itself.
	 */
	private boolean isIconsCacheCleanDue()
	{
		long currentTime = System.currentTimeMillis();
		long lastCleanTime = prefs.getIconsCacheLastCleanTime();

		return lastCleanTime > 0 && currentTime - lastCleanTime > 889032704L;
	}

	@Override
	protected boolean isHomeActivity()
	{
		return true;
	}

	@Override
	public boolean isProtected()
	{
		return false;
	}

	/**
	 * Returns false in every case. When consumeAutoLocked returns true, a toast appears and
	 * refreshViews redraws the screen for the locked state.
	 */
	@Override
	public boolean checkLockTimeout()
	{
		if (ActivityTracker.getInstance().consumeAutoLocked())
		{
			Toast.makeText(this, StringRes.msg_auto_locked, Toast.LENGTH_SHORT).show();
			refreshViews();
		}

		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The theme is reapplied before refreshViews because refreshViews resolves theme
		// attributes for its icon and text color.
		refreshThemeIfPending();
		refreshViews();
	}

	/**
	 * Clears the static flag before calling updateTheme, so each setting of restartPending leads
	 * to one update.
	 */
	private void refreshThemeIfPending()
	{
		if (!restartPending)
		{
			return;
		}

		restartPending = false;
		ThemeHelper.updateTheme(this);
	}

	/**
	 * Builds the dialogs requested through showDialog: 2 algorithm description, 3 encrypted
	 * backup, 4 and then 7 master password reset, 5 EULA, 6 CSV export, 8 restore. Activity calls
	 * this the first time an id is shown and reuses that dialog afterwards, so the isLocked checks
	 * act when a dialog is first built. A null return makes showDialog show nothing, and unknown
	 * ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			if (isLocked())
			{
				return null;
			}

			// The key derivation builds the message from these three resource strings; the dialog
			// shows whatever describe returns.
			String message = vaultManager.getKeyDerivation().describe(
				getResources().getString(StringRes.kdf_dialog_algorithm_message),
				getResources().getString(StringRes.pref_dialog_kdf_message_details), 
				getResources().getString(StringRes.pref_dialog_kdf_message_details_more));

			return new AlertDialog.Builder(this)
				.setTitle(StringRes.dialog_algorithm_title)
				.setMessage(message)
				.setPositiveButton(StringRes.button_ok, null)
				.setCancelable(true)
				.create();

		case 3:
			if (isLocked())
			{
				return null;
			}

			return new AlertDialog.Builder(this)
				.setTitle(StringRes.dialog_backup_title)
				.setMessage(StringRes.msg_backup_export)
				.setPositiveButton(StringRes.button_continue, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						exportEncrypted();
					}
				})
				.setNegativeButton(StringRes.button_cancel, null)
				.setCancelable(true)
				.create();

		case 4:
			// Continuing here resets nothing yet; it opens dialog 7, and only that dialog's delete
			// button calls resetLockAndRefresh.
			return new AlertDialog.Builder(this)
				.setTitle(StringRes.dialog_action_master_password)
				.setMessage(StringRes.msg_option_master_password)
				.setPositiveButton(StringRes.button_continue, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showDialog(7);
					}
				})
				.setNegativeButton(StringRes.button_cancel, null)
				.setCancelable(true)
				.create();

		case 7:
			return new AlertDialog.Builder(this)
				.setMessage(StringRes.msg_option_reset_master_password)
				.setPositiveButton(StringRes.button_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						resetLockAndRefresh();
					}
				})
				.setNegativeButton(StringRes.button_no, null)
				.setCancelable(true)
				.create();

		case 5:
			return new AlertDialog.Builder(this)
				.setTitle(StringRes.button_eula)
				.setMessage(StringRes.eula_read_this)
				.setPositiveButton(StringRes.button_ok, null)
				.setCancelable(true)
				.create();

		case 6:
			if (isLocked())
			{
				return null;
			}

			return new AlertDialog.Builder(this)
				.setTitle(StringRes.dialog_backup_csv_title)
				.setMessage(StringRes.msg_backup_export_csv)
				.setPositiveButton(StringRes.button_continue, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						exportCsv();
					}
				})
				.setNegativeButton(StringRes.button_cancel, null)
				.setCancelable(true)
				.create();

		case 8:
			return new AlertDialog.Builder(this)
				.setTitle(StringRes.dialog_restore_backup_title)
				.setMessage(StringRes.msg_restore_backup)
				.setPositiveButton(StringRes.button_continue, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						restoreFromBackup();
					}
				})
				.setNegativeButton(StringRes.button_cancel, null)
				.setCancelable(true)
				.create();
		}

		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the deferred action runs only after an OK
		// result.
		if (resultCode != RESULT_OK)
		{
			return;
		}

		switch (requestCode)
		{
		// These codes match the click handlers' requireUnlock calls: 100 favorite category, 101
		// categories, 102 categories editor, 103 search.
		case 100:
			// The shared tracker's suppressNext flag is set before the next activity starts.
			ActivityTracker.getInstance().suppressNext = true;
			// After successfully unlocking show the entries activity.
			openFavoriteCategory();
			break;

		case 101:
			ActivityTracker.getInstance().suppressNext = true;
			// After successfully unlocking show the categories activity.
			openCategories();
			break;

		// With sync enabled, the tracker's pendingAction is cleared instead of setting
		// suppressNext; the editor opens either way.
		case 102:
			if(AppPreferences.getInstance().isSyncEnabled())
				ActivityTracker.getInstance().pendingAction = null;
			else
				ActivityTracker.getInstance().suppressNext = true;
			
			// After successfully unlocking show the categories editor.
			openCategoriesEditor();
			break;

		case 103:
			// After successfully unlocking start the search.
			onSearchRequested();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.home_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs whenever the menu is prepared, and refreshViews calls invalidateOptionsMenu, so
		// enabled states follow vault changes. The pro item is enabled only without a password,
		// the opposite of the algorithm, change-algorithm and settings items.
		boolean hasPassword = vaultManager.hasPassword();

		MenuItem algorithmItem = menu.findItem(IdRes.home_menu_algorithm);
		MenuItem backupItem = menu.findItem(IdRes.home_menu_backup);
		MenuItem changeAlgorithmItem = menu.findItem(IdRes.home_menu_change_algorithm);
		MenuItem changePasswordItem = menu.findItem(IdRes.home_menu_change_password);
		MenuItem csvExportItem = menu.findItem(IdRes.home_menu_csv_export);
		MenuItem importItem = menu.findItem(IdRes.home_menu_fingerprint_encrypt_vault);
		MenuItem settingsItem  = menu.findItem(IdRes.home_menu_settings);
		MenuItem unlockItem = menu.findItem(IdRes.home_menu_pro);

		algorithmItem.setEnabled(hasPassword);
		backupItem.setEnabled(vaultManager.isUnlocked(this));
		changeAlgorithmItem.setEnabled(hasPassword);
		changePasswordItem.setEnabled(vaultManager.hasStoredVault(this));
		csvExportItem.setEnabled(vaultManager.canWriteFile());
		importItem.setEnabled(vaultManager.canStore());
		settingsItem.setEnabled(hasPassword);
		unlockItem.setEnabled(!hasPassword);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each known item returns true once handled; other ids fall through to the superclass.
		int id = item.getItemId();

		if (id == IdRes.home_menu_search)
		{
			onSearchRequested();
			return true;
		}

		if (id == IdRes.home_menu_info)
		{
			// The info dialog is shown directly rather than through showDialog, so it is kept in
			// currentDialog for onPause to dismiss.
			currentDialog = Dialogs.createInfoDialog(this, vaultManager.canUseFingerprint(), this.canOfferCloudVersion(), BuildConfig.isCloudBuild(this));
			currentDialog.show();
			return true;
		}

		if (id == IdRes.home_menu_algorithm)
		{
			showDialog(2);
			return true;
		}

		if (id == IdRes.home_menu_change_algorithm)
		{
			vaultManager.chooseAlgorithm(this);
			return true;
		}

		if (id == IdRes.home_menu_change_password)
		{
			showDialog(4);
			return true;
		}

		if (id == IdRes.home_menu_backup)
		{
			showDialog(3);
			return true;
		}

		if (id == IdRes.home_menu_restore_backup)
		{
			promptRestoreBackup();
			return true;
		}

		if (id == IdRes.home_menu_csv_export)
		{
			showDialog(6);
			return true;
		}

		if (id == IdRes.home_menu_fingerprint_encrypt_vault)
		{
			exportBackupOrUpgrade();
			return true;
		}

		if (id == IdRes.home_menu_settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}

		if (id == IdRes.home_menu_pro)
		{
			// UnlockActivity starts only when ensureSetup returns true, but the item counts as
			// handled either way.
			if(vaultManager.ensureSetup(this))
				startActivityForResult(new Intent(this, UnlockActivity.class), 0);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Dismisses the info dialog before super.onPause, so it is not left showing while the
		// activity is paused, then drops the reference.
		if (currentDialog != null)
		{
			if (currentDialog.isShowing())
			{
				currentDialog.dismiss();
			}

			currentDialog = null;
		}

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// The session is cleared only when lock-on-background is set. finish is then called
		// directly in place of the default back handling.
		if (prefs.isLockOnBackground())
		{
			vaultManager.clearSession(this, false);
		}

		finish();
	}

	/**
	 * Opens the CategoriesActivity, asking to unlock first if needed.
	 */
	public void onCategoriesClick(View view)
	{
		// When requireUnlock returns false, the action is left to onActivityResult under the same
		// code 101.
		if (vaultManager.requireUnlock(this, 101))
		{
			openCategories();
		}
	}
	
	public void onEditCategoriesClick(View view)
	{
		if (vaultManager.requireUnlock(this, 102))
		{
			openCategoriesEditor();
		}
	}
	

	/**
	 * Opens the EntriesActivity of the favorite category, asking to unlock first if needed.
	 */
	public void onFavoriteCategoryClick(View view)
	{
		if (vaultManager.requireUnlock(this, 100))
		{
			openFavoriteCategory();
		}
	}

	public void onUpgradeClick(View view)
	{
		// Binds only when fingerprint use is unavailable; otherwise the click does nothing.
		if (!vaultManager.canUseFingerprint())
		{
			vaultManager.bindActivity(this);
		}
	}

	public void onLockClick(View view)
	{
		// Locks the vault and clears the clipboard before refreshViews, so the redrawn status and
		// menu show the locked state.
		vaultManager.lock(this);
		vaultManager.clearClipboard(this);
		refreshViews();

		Toast.makeText(this, StringRes.msg_app_locked, Toast.LENGTH_LONG).show();
	}

	public void onEulaButtonClick(View view)
	{
		showDialog(5);
	}

	public void onGetCloudVersionClick(View view)
	{
		Dialogs.showCloudDialog(this, false);
	}

	public void onRateInAboutDialogClick(View view)
	{
		// Sets the tracker's suppress-next-timeout flag before leaving for the store listing.
		ActivityTracker.getInstance().setSuppressNextTimeout(true);
		RateAppHelper.instance.openStoreListing(this);
	}

	@Override
	public boolean onSearchRequested()
	{
		// Returns false without searching until requireUnlock passes; code 103 brings the call
		// back here from onActivityResult.
		if (vaultManager.requireUnlock(this, 103))
		{
			return super.onSearchRequested();
		}

		return false;
	}

	protected void resetLockAndRefresh()
	{
		vaultManager.reset(this, false);
		refreshViews();
	}

	protected void refreshViews()
	{
		// Notice cases: no password with a stored vault gives the password-preference notice; no
		// stored vault gives the no-entries notice; a password with a vault leaves the notice
		// empty. The notice is then formatted into home_status_vault.
		boolean hasPassword = vaultManager.hasPassword();
		boolean hasVault = vaultManager.hasStoredVault(this);

		String notice = "";
		Resources resources = this.getResources();
		if (!hasPassword && hasVault)
		{
			notice = resources.getString(StringRes.home_status_password_preference);
		}
		else if (!hasVault)
		{
			notice = resources.getString(StringRes.home_status_no_entries);
		}

		String status = resources.getString(StringRes.home_status_vault, notice);
		statusText.setText(status);
		statusText.requestLayout();

		// Shorten here a category name if too long because too long names mess up the view layout.
		int favoriteCategoryId = prefs.getSyncedLevel();
		String favoriteCategoryName = "";
		// The name is looked up only when a password is set and a favorite id is stored (not -1);
		// otherwise the button gets an empty name.
		if (hasPassword && favoriteCategoryId != -1)
		{
			favoriteCategoryName = Category.findById(favoriteCategoryId, vaultManager.getVault().getCategories()).getName();

			// Names over 20 characters keep the first 20 plus "...", so a 26-character name
			// becomes 23 characters.
			if (favoriteCategoryName.length() > 20)
			{
				favoriteCategoryName = favoriteCategoryName.substring(0, 20) + "...";
			}
		}

		String categoryText = resources.getString(StringRes.home_left_button_category, favoriteCategoryName);
		favoriteCategoryButton.setText(categoryText);

		// Set icon and text color of the home activity buttons depending
		// on whether the user defined a password.
		int unlockResource = ThemeHelper.resolveAttribute(this, hasPassword ?
			AttrRes.unlockHomeButtonIcon : AttrRes.lockHomeButtonIcon);

		// With a password the text color comes from the theme attribute, otherwise from the fixed
		// appActiveColor; either value is passed to getColor as a resource id.
		int color = hasPassword ?
			ThemeHelper.resolveAttribute(this, AttrRes.homeButtonTextEnabledColor) : ColorRes.appActiveColor;

		editCategoriesButton.setEnabled(hasPassword);
		editCategoriesButton.setCompoundDrawablesWithIntrinsicBounds(
			0, unlockResource, 0, 0);

		editCategoriesButton.setTextColor(getResources().getColor(color));

		// Makes onPrepareOptionsMenu run again so the menu items match the new state.
		invalidateOptionsMenu();
	}

	private boolean canOfferCloudVersion()
	{
		// The cloud version is offered only outside a cloud build and while the tracker has no
		// pending action.
		return !BuildConfig.isCloudBuild(this) && ActivityTracker.getInstance().pendingAction == null;
	}

	private void showMessageDialog(String path, int title, String format)
	{
		// The message is the path, a blank line, then the detail string with the format filled in,
		// such as "CSV" or "data.crypt".
		String message = path + "\n\n" + getString(StringRes.dialog_backup_detail, format);

		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(StringRes.button_ok, null)
			.show();
	}

	private void exportCsv()
	{
		boolean success = vaultManager.exportFile(this);
		// The CSV path gets a trailing slash and is shown on both success and failure.
		String path = vaultManager.getBackupPath(this) + "/";

		if (success)
		{
			showMessageDialog(path, StringRes.msg_backup_success_csv_title, "CSV");
		}
		else
		{
			Dialogs.showMessage(this, StringRes.msg_backup_failure_csv_title, path, null);
		}
	}

	private void exportEncrypted()
	{
		// Same flow as exportCsv, but uses the encrypted backup, the data path without a trailing
		// slash, and the "data.crypt" format.
		boolean success = vaultManager.exportBackup(this);
		String path = vaultManager.getDataPath(this);

		if (success)
		{
			showMessageDialog(path, StringRes.msg_backup_success_title, "data.crypt");
		}
		else
		{
			Dialogs.showMessage(this, StringRes.msg_backup_failure_title, path, null);
		}
	}

	private void exportBackupOrUpgrade()
	{
		// With fingerprint use unavailable the activity is bound as in onUpgradeClick; otherwise
		// ImportDialogs asks for confirmation.
		if (!vaultManager.canUseFingerprint())
		{
			vaultManager.bindActivity(this);
		}
		else
		{
			ImportDialogs importer = new ImportDialogs(vaultManager);
			importer.confirmImport(this);
		}
	}

	private void promptRestoreBackup()
	{
		// Confirmation dialog 8 appears only when a backup exists; otherwise an error shows the
		// data path. The restore itself runs from that dialog's continue button.
		if (vaultManager.hasBackup(this))
		{
			showDialog(8);
		}
		else
		{
			Dialogs.showError(this, vaultManager.getDataPath(this), null);
		}
	}

	private void restoreFromBackup()
	{
		// refreshViews runs after the result dialog because a restore can change the vault state
		// shown on this screen.
		boolean success = vaultManager.restoreBackup(this);
		String path = vaultManager.getDataPath(this);

		Dialogs.showConditional(this, success, path, null);
		refreshViews();
	}

	private void showCategoryPicker(final List<Category> categories)
	{
		// -1 preselects no row. Picking a row stores that category's id as the synced level, so
		// later calls to openFavoriteCategory skip the picker, and then opens that category's
		// entries.
		String[] names = Category.getNames(categories);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringRes.entries_dialog_disambiguation_message);
		builder.setPositiveButton(null, null);

		builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int categoryId = categories.get(which).getId();

				prefs.setSyncedLevel(categoryId);
				dialog.dismiss();

				openEntries(categoryId);
			}
		});

		builder.show();
	}

	private void openCategories()
	{
		Intent intent = new Intent(this, CategoriesActivity.class);
		startActivity(intent);
	}
	
	private void openCategoriesEditor()
	{
		Intent intent = new Intent(this, CategoriesEditorActivity.class);
		startActivity(intent);
	}

	private void openFavoriteCategory()
	{
		// With no stored favorite (-1), more than one category shows the picker and returns, and
		// exactly one category is used without being stored. With no categories, -1 is passed on
		// to EntriesActivity. A stored id opens directly.
		int level = prefs.getSyncedLevel();

		if (level == -1)
		{
			List<Category> categories = vaultManager.getVault().getCategories();
			if(categories.size() > 1)
			{
				showCategoryPicker(categories);
				return;
			}
			else if(categories.size() == 1)
				level = categories.get(0).getId();
		}

		openEntries(level);
	}

	private void openEntries(int categoryId)
	{
		Intent intent = new Intent(this, EntriesActivity.class);
		// The id travels under the extra key "categoryId".
		intent.putExtra("categoryId", categoryId);
		startActivity(intent);
	}
}
