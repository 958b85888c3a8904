/*
 * Unlocks the vault either with a typed password, checked by VaultManager on a background task, or
 * with a biometric cipher decrypted by Authenticator. Both paths end in finishUnlock. On resume
 * the biometric UI is rebuilt. With biometrics enabled and stored keys it shows an unlock panel
 * and starts authentication; otherwise it offers a checkbox that enrolls an encryption cipher. An
 * enrolled cipher waits in pendingCipher and is saved only after the next successful password
 * unlock. Failed passwords are counted persistently and can lead to a warning and then a vault
 * reset.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.Authenticator;
import app.auth.PromptDelegate;
import app.auth.PromptFactory;
import app.auth.RateAppHelper;
import app.auth.VaultManager;

import app.crypto.CryptoException;
import app.crypto.KeyFailureException;
import app.crypto.KeyUnavailableException;
import app.crypto.VersionException;

import res.AnimRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import helper.AppExitHelper;

import dialog.ErrorDialogFragment;
import dialog.FingerprintDialog;

import app.utils.BuildConfig;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class UnlockActivity extends ThemedActivity implements PromptFactory {
	/**
	 * Outcome of UnlockTask; each non-success value selects one error dialog in
	 * handleUnlockResult.
	 */
	private enum UnlockResult {
		UNLOCKED, UNLOCK_FAIL, DATA_FORMAT_EXCEPTION, DATA_IO_EXCEPTION,
		DATA_SIZE_EXCEPTION
	}

	private class EnterKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(final View v, final int keyCode, final KeyEvent
				event) {
			// Only the key-up of Enter submits, so one press starts a single attempt rather than
			// one for down and one for up.
			if (keyCode == KeyEvent.KEYCODE_ENTER &&
					event.getAction() == KeyEvent.ACTION_UP) {
				attemptPasswordUnlock();
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Receives results of the checkbox enrollment prompt, not of unlocking; a success only parks
	 * the cipher until a password unlock.
	 */
	private class UnlockPromptListener implements PromptDelegate {
		private Context context;

		@Override
		public void onAuthenticated(final Cipher cipher) {
			UnlockActivity.this.pendingCipher = cipher;
		}

		@Override
		public void onCancelled() {
			if (UnlockActivity.this.biometricCheckBox != null) {
				UnlockActivity.this.biometricCheckBox.setChecked(false);
			}
		}

		@Override
		public void showError(final CharSequence message,
				final BiometricPromptHandler.BiometricError error) {
			if (UnlockActivity.this.biometricCheckBox != null) {
				UnlockActivity.this.biometricCheckBox.setChecked(false);

				// A plain cancel only unticks the box. Any other error also disables it and sets
				// its text to the title, a newline, then the error message.
				if (error != BiometricPromptHandler.BiometricError.Cancelled) {
					UnlockActivity.this.biometricCheckBox.setEnabled(false);
					final int titleResId =
						BiometricUtils.getTitleResId(this.context);
					UnlockActivity.this.biometricCheckBox.
						setText(getString(titleResId) + "\n" + message);
				}
			}
		}

		private UnlockPromptListener(final Context context) {
			this.context = context;
		}
	}

	/**
	 * Forwards handler outcomes to a PromptDelegate; it is built with null views here, so no
	 * status updates run.
	 */
	static final class ForwardingBiometricHandler
			extends BiometricPromptHandler {
		public ForwardingBiometricHandler(final PromptDelegate callback,
				final Context context, final TextView textView,
				final ImageView imageView) {
			super(context, textView, imageView);
			this.callback = callback;
		}

		@Override
		public void onAuthenticated(final Cipher cipher) {
			this.callback.onAuthenticated(cipher);
		}

		@Override
		public void onAuthError(final CharSequence errString,
				final BiometricError error) {
			this.callback.showError(errString, error);
		}

		private PromptDelegate callback;
	}

	/**
	 * Unlocks through biometrics: the authenticated cipher decrypts the stored key, and on success
	 * finishUnlock runs 600 ms later, after the success icon and text were set.
	 */
	public final class UnlockBiometricHandler extends BiometricPromptHandler {
		public UnlockBiometricHandler(final Context context,
				final TextView textView, final ImageView imageView) {
			super(context, textView, imageView);
		}

		@Override
		public void onAuthenticated(final Cipher cipher) {
			final boolean result;
			try {
				result = Authenticator.getInstance().decryptKey(
					UnlockActivity.this, cipher);
			} catch (final GeneralSecurityException e) {
				// A decryption that throws or returns false rebuilds the biometric UI instead of
				// finishing.
				refreshBiometricState();
				return;
			}
			
			if (result) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finishUnlock();
					}
				}, 600L);
			} else {
				refreshBiometricState();
			}
		}

		@Override
		public void onAuthError(final CharSequence errString,
				final BiometricError error) {
			// Cleared so that onPause does not cancel, and onResume does not restart, an
			// authentication that has already ended.
			UnlockActivity.this.biometricShown = false;

			if (error ==
					BiometricPromptHandler.BiometricError.
					KeyPermanentlyInvalidatedException) {
				// With the key invalidated, the enrollment checkbox is set up again.
				setupBiometricCheckBox();
			}
		}
	}

	private final class ExitDialogListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog,
				final int whichButton) {
			// Finishes this screen, then asks AppExitHelper to exit; every dialog with an exit
			// listener uses this, while the wipe warning has none.
			UnlockActivity.this.finish();
			AppExitHelper.getInstance().exit(UnlockActivity.this);
		}
	}

	private final class PasswordTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(final Editable s) {
			// Keeps the unlock button disabled while the field is empty.
			UnlockActivity.this.unlockButton.setEnabled(
				UnlockActivity.this.passwordField.getText().toString().
				length() > 0);
		}

		@Override       
		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}

		@Override       
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
		}
	}

	private class UnlockTask extends AsyncTask<String, Integer, UnlockResult> {
		private ProgressDialog progressDialog;

		@Override
		protected UnlockResult doInBackground(final String... passwords) {
			UnlockResult result;
			
			try {
				if (VaultManager.getInstance().loadData(
						getActivityContext(), passwords[0])) {
					result = UnlockResult.UNLOCKED;
				} else {
					result = UnlockResult.UNLOCK_FAIL;
				}
			} catch (final KeyUnavailableException e) {
				result = UnlockResult.DATA_SIZE_EXCEPTION;
			} catch (final VersionException e) {
				result = UnlockResult.DATA_FORMAT_EXCEPTION;
			} catch (final KeyFailureException e) {
				result = UnlockResult.DATA_IO_EXCEPTION;
				UnlockActivity.this.lastException = e.getCause();
			} catch (final CryptoException e) {
				result = UnlockResult.DATA_IO_EXCEPTION;
			}

			SystemClock.sleep(500);	
			return result;
		}

		void dismissProgressDialog() {
			// The field is nulled before dismissing, so a second call, as from onDestroy followed
			// by onCancelled, does nothing.
			final ProgressDialog d = this.progressDialog;
			this.progressDialog = null;
			if ((d != null) && d.isShowing()) {
				d.dismiss();
			}
		}

		@Override
		protected void onPostExecute(final UnlockResult result) {
			dismissProgressDialog();
			handleUnlockResult(result);
		}

		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			final String progressMessage = getActivityContext().getResources().
				getString(StringRes.unlock_progress);
			this.progressDialog = ProgressDialog.show(getActivityContext(),
				"", progressMessage, true /* indeterminate */);
		}

		private Context getActivityContext() {
			return UnlockActivity.this;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_unlock);
		this.unlockButton = (Button) findViewById(IdRes.unlock_button);
		this.passwordField = (EditText) findViewById(IdRes.password);
		this.passwordField.setOnKeyListener(new EnterKeyListener());
		this.passwordField.addTextChangedListener(new PasswordTextWatcher());
		final AppPreferences prefs = AppPreferences.getInstance();
		this.maxAttempts = prefs.getMaxRetries();
		this.failedAttempts = prefs.getFailedUnlocks();
		this.wipeOnFail = prefs.isWipeOnFail();
		this.warnBeforeWipe = prefs.isWarnBeforeWipe();

		final TextView heading = (TextView) findViewById(
			IdRes.title_bar_heading);
		heading.setText(StringRes.unlock_title);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			// Shown once failures reach the limit; the message is formatted with the attempt limit
			// and the data file name.
			case 11:
			{
				final String msg = getResources().getString(
					StringRes.data_wipe_message, this.maxAttempts,
					"data.crypt");
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setMessage(msg).
					setPositiveButton(StringRes.exit_button,
					new ExitDialogListener()).setCancelable(true);
				dialog = builder.create();
			}
			break;
			case 12:
			{
				final String msg = getResources().getString(
					StringRes.incompatible_data_error, "data.crypt");
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setTitle(StringRes.error_title).setMessage(msg).
					setPositiveButton(StringRes.exit_button,
					new ExitDialogListener()).setCancelable(false);
				dialog = builder.create();
			}
			break;
			case 13:
			{
				// lastException is set only for KeyFailureException; without it the message shows
				// N/A.
				final String errorMessage = (this.lastException != null) ?
					this.lastException.getLocalizedMessage() : "N/A";
				final String msg = getResources().getString(
					StringRes.io_error, "data.crypt", errorMessage);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setTitle(StringRes.error_title).setMessage(msg).setPositiveButton(
					StringRes.exit_button, new ExitDialogListener()).
					setCancelable(false);
				dialog = builder.create();
			}
			break;
			case 14:
			{
				final String msg = getResources().getString(
					StringRes.data_corrupted_error, "data.crypt");
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setTitle(StringRes.error_title).setMessage(msg).
					setPositiveButton(StringRes.exit_button,
					new ExitDialogListener()).setCancelable(false);
				dialog = builder.create();
			}
			break;
			case 15:
			{
				// Warning one attempt before the limit; its button has no listener, so it only
				// closes the dialog.
				final String msg = getResources().getString(
					StringRes.warn_before_wipe);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setMessage(msg).setPositiveButton(StringRes.exit_button, null).
					setCancelable(true);
				dialog = builder.create();
			}
			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancel(false) lets a running load finish but routes it to onCancelled instead of
		// onPostExecute, so no result is handled after destruction.
		if ((this.unlockTask != null) && !this.unlockTask.isCancelled()) {
			this.unlockTask.cancel(false);
			this.unlockTask.dismissProgressDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops a running biometric prompt when leaving; onResume starts it again if
		// refreshBiometricState sets biometricShown.
		if (this.biometricShown) {
			final Authenticator auth = Authenticator.getInstance();
			auth.cancelAuthentication();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so changes to hardware, enrollment or settings made while away
		// count before deciding whether to prompt.
		refreshBiometricState();

		if (this.biometricShown) {
			startBiometricAuth();
		}

		focusAndShowKeyboard(this.passwordField);
	}

	private void attemptPasswordUnlock() {
		final String password = this.passwordField.getText().toString();
		// Empty input is ignored; the button is also disabled then, but the Enter key still
		// reaches this method.
		if (password.length() == 0) {
			return;	
		}

		final UnlockTask task = new UnlockTask();
		this.unlockTask = task;
		task.execute(password);
	}

	@Override
	public PromptDelegate createPrompt(final Context context) {
		return new UnlockPromptListener(context);
	}

	/**
	 * Shared end of both unlock paths; resetting failures to 0 means the next wrong password
	 * counts from 1 toward maxAttempts.
	 */
	private void finishUnlock() {
		AppPreferences.getInstance().incrementNumUnlocks();
		AppPreferences.getInstance().setFailedUnlocks(0);
		ActivityTracker.getInstance().setForegroundActivity(null);
		setResult(RESULT_OK);
		finish();
	}

	private void focusAndShowKeyboard(final View v) {
		// The keyboard is requested only if the view actually took focus.
		if (v.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void handleUnlockResult(final UnlockResult result) {
		if (result == UnlockResult.UNLOCKED) {
			// A cipher enrolled through the checkbox is saved only now, after the password proved
			// correct. It is cleared whether saving succeeds or fails, and a failure shows a toast
			// without stopping the unlock.
			if (this.pendingCipher != null) {
				try {
					Authenticator.getInstance().saveCipher(this.pendingCipher,
						this);
					AppPreferences.getInstance().setFingerprintEnabled(true);
					RateAppHelper.instance.skipNextReview();
					ActivityTracker.getInstance().pendingAction =
						() -> showFingerprintEnabledMessage();
				} catch (final GeneralSecurityException e) {
					Toast.makeText(UnlockActivity.this,
						Authenticator.getErrorMessage(UnlockActivity.this, e),
						Toast.LENGTH_LONG).show();
				}

				this.pendingCipher = null;
			}
			
			finishUnlock();
		} else if (result == UnlockResult.DATA_FORMAT_EXCEPTION) {
			showDialog(12);
		} else if (result == UnlockResult.DATA_IO_EXCEPTION) {
			showDialog(13);
		} else if (result == UnlockResult.DATA_SIZE_EXCEPTION) {
			showDialog(14);
		} else {
			// Wrong password: shake the field, clear it once the animation's hinted duration has
			// passed, and store the new failure count.
			final Animation shake = AnimationUtils.loadAnimation(this,
				AnimRes.shake);
			final long duration = shake.computeDurationHint();
			this.passwordField.startAnimation(shake);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (UnlockActivity.this.passwordField != null) {
						UnlockActivity.this.passwordField.setText("");	
					}
				}
			}, duration);
			++this.failedAttempts;
			AppPreferences.getInstance().setFailedUnlocks(this.failedAttempts);
			
			// A limit of 0 or less turns off both checks. With maxAttempts 5 and the warning on,
			// the 4th failure shows the warning and returns. The 5th and every later failure call
			// VaultManager.reset with wipeOnFail and show the exit dialog.
			if (this.maxAttempts > 0) {
				if (this.warnBeforeWipe &&
						this.failedAttempts == this.maxAttempts - 1) {
					showDialog(15);
					return;
				}

				if (this.failedAttempts >= this.maxAttempts) {
					VaultManager.getInstance().reset(this,
						this.wipeOnFail);
					showDialog(11);
					return;
				}
			}

			focusAndShowKeyboard(this.passwordField);
		}
	}

	/**
	 * Hides both panel variants and drops the handler, so refreshBiometricState starts from a
	 * blank state before showing either the panel or the checkbox.
	 */
	private void hideBiometricUi() {
		if (this.biometricCheckBox != null) {
			this.biometricCheckBox.setVisibility(View.GONE);
			this.biometricCheckBox = null;
		}

		View view = findViewById(IdRes.button_panel10);
		view.setVisibility(View.GONE);
		view = findViewById(IdRes.button_panel);
		view.setVisibility(View.GONE);
		this.biometricHandler = null;
		this.biometricShown = false;
	}

	private void refreshBiometricState() {
		final Authenticator auth = Authenticator.getInstance();
		
		// Without hardware nothing is changed. Otherwise the unlock panel needs all four
		// conditions to hold; if any fails, the enrollment checkbox is offered instead.
		if (auth.hasHardware()) {
			hideBiometricUi();
			if (AppPreferences.getInstance().isFingerprintEnabled() &&
					VaultManager.getInstance().canUseFingerprint() &&
					auth.isAvailable(this) && auth.hasStoredKeys(this)) {
				showBiometricUi();
			} else {
				setupBiometricCheckBox();
			}
		}
	}

	private static void showFingerprintEnabledMessage() {
		Dialogs.showDefaultMessage();
	}

	private void setupBiometricCheckBox() {
		final CompoundButton.OnCheckedChangeListener listener =
				new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				// Any toggle discards an earlier enrolled cipher, so unticking means nothing is
				// saved on unlock.
				UnlockActivity.this.pendingCipher = null;

				if (isChecked) {
					final Context context = UnlockActivity.this;
					final Authenticator auth = Authenticator.getInstance();
					
					// The checks run in order. Unavailable biometrics show an error dialog; a
					// vault that cannot use fingerprint binds this activity to VaultManager.
					// Otherwise enrollment runs through the system prompt or the older fingerprint
					// dialog. The first two cases untick the box.
					if (!auth.isAvailable(context)) {
						buttonView.setChecked(false);
						final int msgResId =
							BiometricUtils.getErrorResId(context);

						final ErrorDialogFragment dlg =
							ErrorDialogFragment.newInstance(msgResId);
						dlg.show(getSupportFragmentManager(),
							"message_dialog");
					} else if (!VaultManager.getInstance().
							canUseFingerprint()) {
						buttonView.setChecked(false);
						VaultManager.getInstance().bindActivity(UnlockActivity.this);
					} else if (BuildConfig.biometricPrompt) {
						final PromptDelegate callback =
							createPrompt(context);
						final BiometricPromptHandler handler =
							new ForwardingBiometricHandler(callback,
							context, null, null);
						// ENCRYPT_MODE here versus DECRYPT_MODE in startBiometricAuth: enrollment
						// yields the cipher later passed to saveCipher, while unlock passes its
						// cipher to decryptKey.
						auth.authenticate(Cipher.ENCRYPT_MODE, handler.createCallback(),
							context);
					} else {
						final FingerprintDialog dialog =
							new FingerprintDialog();
						dialog.show(getSupportFragmentManager(),
							"fingerprint_dialog");
					}
				}
			}
		};
		this.biometricCheckBox =
			(CheckBox) findViewById(IdRes.fingerprint_allow_fingerprint);
		this.biometricCheckBox.setOnCheckedChangeListener(listener);
		this.biometricCheckBox.setText(BiometricUtils.getTitleResId(this));
		this.biometricCheckBox.setVisibility(View.VISIBLE);
	}

	private void showBiometricUi() {
		// Two layouts: the system-prompt build uses the button_panel10 views with a clickable
		// icon, and the older build uses the button_panel status views. Both get an
		// UnlockBiometricHandler bound to them.
		if (BuildConfig.biometricPrompt) {
			View v = findViewById(IdRes.button_panel10);
			final TextView message = (TextView) findViewById(IdRes.message);
			final ImageButton fingerprintIcon =
				(ImageButton) findViewById(IdRes.fingerprint_icon);
			final int resId = BiometricUtils.getIconResId(this);
			fingerprintIcon.setImageResource(resId);
			this.biometricHandler = new UnlockBiometricHandler(this, message,
				fingerprintIcon);
			v.setVisibility(View.VISIBLE);
		} else {
			View v = findViewById(IdRes.button_panel);
			final TextView message = (TextView) findViewById(IdRes.fingerprint_status);
			final ImageView fingerprintIcon = (ImageView)
				findViewById(IdRes.fingerprint_status_icon);
			this.biometricHandler = new UnlockBiometricHandler(this, message,
				fingerprintIcon);
			v.setVisibility(View.VISIBLE);
		}

		// Read by onResume to start authentication and by onPause to cancel it.
		this.biometricShown = true;
	}

	private void startBiometricAuth() {
		if (BuildConfig.hideKeyboardOnBiometric) {
			// keep the soft keyboard hidden while the prompt is shown
			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		final Authenticator auth = Authenticator.getInstance();
		// Requires biometricHandler to have been set by showBiometricUi; hideBiometricUi sets it
		// back to null.
		auth.authenticate(Cipher.DECRYPT_MODE, this.biometricHandler.
			createCallback(), this);
	}

	public void onBiometricButtonClick(final View v) {
		startBiometricAuth();
	}

	public void onUnlockClick(final View v) {
		attemptPasswordUnlock();
	}

	private CheckBox biometricCheckBox;
	/**
	 * Retry limit from preferences; 0 or less means no limit.
	 */
	private int maxAttempts;
	/**
	 * Loaded in onCreate and written back after each failure, so the count survives restarts.
	 */
	private int failedAttempts;
	private boolean wipeOnFail;
	private Button unlockButton;
	private EditText passwordField;
	private UnlockTask unlockTask;
	private boolean biometricShown;
	private BiometricPromptHandler biometricHandler;
	/**
	 * Cipher from checkbox enrollment awaiting a successful password unlock; cleared on each
	 * checkbox toggle and after a save attempt.
	 */
	private Cipher pendingCipher;
	private boolean warnBeforeWipe;
	private Throwable lastException;
}
