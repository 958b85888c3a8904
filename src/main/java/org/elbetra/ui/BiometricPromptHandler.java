/*
 * Turns authentication callbacks into updates of an optional status text and icon, plus two
 * abstract outcomes, authenticated or error, for subclasses to handle. createCallback builds an
 * inner callback that shares the handler's context and views. Every view update is skipped when
 * either view was null at construction. A cipher delivered earlier through onCipherReady is kept
 * as a fallback for a success that reports none. Non-error messages arm a delayed reset, and any
 * newer message or a success cancels it first.
 */
package org.elbetra.ui;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Authenticator;

import res.ColorRes;
import res.DrawableRes;
import res.StringRes;

import app.utils.BuildConfig;
import app.utils.ThemeHelper;

import javax.crypto.Cipher;

public abstract class BiometricPromptHandler {
	/**
	 * Kind of failure passed to onAuthError; UnlockActivity's listeners treat Cancelled
	 * differently from the other two.
	 */
	public enum BiometricError {
		Common, Cancelled, KeyPermanentlyInvalidatedException
	}

	/**
	 * One instance per createCallback call, so its cached cipher and reset runnable belong to that
	 * callback alone.
	 */
	private class BiometricCallback implements AuthCallback {
		private void showMessageRes(final int resId, final boolean error) {
			showMessage(context.getResources().getString(resId), error);
		}

		private void showMessage(final CharSequence message,
				final boolean error) {
			if (hasViews) {
				textView.setText(message);
				int color = textView.getResources().getColor(ColorRes.red,
					null);
				textView.setTextColor(color);

				if (error) {
					imageView.setImageResource(
						BiometricUtils.getIconResId(context));
				} else {
					imageView.setImageResource(DrawableRes.ic_fp_error);
				}

				// Cancelling first means only the latest message's reset can fire; an error
				// message stays on screen because no reset is posted again.
				textView.removeCallbacks(resetRunnable);

				if (!error) {
					// After 1.6 s resetRunnable restores the hint colour, the idle text and the
					// sensor icon.
					textView.postDelayed(resetRunnable, 1600L);
				}
			}
		}

		@Override
		public void onKeyInvalidated() {
			final Resources res = context.getResources();
			final int resId = BiometricUtils.getDescriptionResId(context);
			final String s = res.getString(resId);
			showMessage(s, true);
			// The sensor-specific description is shown and then reported with
			// KeyPermanentlyInvalidatedException.
			onAuthError(s, BiometricPromptHandler.BiometricError.
				KeyPermanentlyInvalidatedException);
		}

		@Override
		public void onCipherReady(final Cipher cipher) {
			this.cipher = cipher;
		}

		@Override
		public final void onSucceeded(final Cipher result) {
			if (hasViews) {
				textView.removeCallbacks(resetRunnable);
				imageView.setImageResource(DrawableRes.ic_fp_success);
				int color = textView.getResources().
					getColor(ColorRes.success_color, null);
				textView.setTextColor(color);
				final Resources res = textView.getResources();
				final String s = res.getString(StringRes.fingerprint_success);
				textView.setText(s);
			}

			// Prefers the cipher given with success and falls back to the one from onCipherReady,
			// which is still null if that never ran.
			onAuthenticated((result != null) ? result : this.cipher);
		}

		@Override
		public void onException(final Throwable throwable) {
			final String message =
				Authenticator.getErrorMessage(context, throwable);
			showMessage(message, true);
			onAuthError(message, BiometricError.Common);
		}

		@Override
		public void onFailed() {
			showMessageRes(StringRes.fingerprint_not_recognized, false);
		}

		@Override
		public void onError(final int errMsgId,
				final CharSequence errString) {
			BiometricError error = BiometricError.Common;

			// Cancel codes become Cancelled and put no message on the views; any other code is
			// shown. Both kinds reach onAuthError with the raw error string.
			if ((BuildConfig.biometricPrompt &&
					(errMsgId == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
					errMsgId == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)) ||
					(BuildConfig.fingerprintCancelCodes &&
					(errMsgId == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
					errMsgId == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED))) {
				error = BiometricError.Cancelled;
			} else {
				showMessage(errString, true);
			}

			onAuthError(errString, error);
		}

		@Override 
		public void onHelp(final int helpMsgId,
				final CharSequence helpString) {
			showMessage(helpString, false);
		}

		/**
		 * The idle text is empty under the system biometric prompt and the logo string otherwise.
		 */
		private final Runnable resetRunnable = new Runnable() {
			@Override
			public void run() {
				if (hasViews) {
					final int color = ThemeHelper.resolveColor(
						context, android.R.attr.textColorHint);
					BiometricPromptHandler.this.textView.setTextColor(
						color);

					if (BuildConfig.biometricPrompt) {
						BiometricPromptHandler.this.textView.setText(null);
					} else {
						BiometricPromptHandler.this.textView.
							setText(StringRes.biometric_logo);
					}

					BiometricPromptHandler.this.imageView.
						setImageResource(BiometricUtils.getIconResId(context));
				}
			}
		};

		private Cipher cipher;
	}

	public BiometricPromptHandler(final Context context,
			final TextView textView, final ImageView imageView) {
		// Views are all-or-nothing: if either is null, no message or icon is touched, yet
		// onAuthError and onAuthenticated still run.
		this.hasViews = (textView != null) && (imageView != null);
		this.context = context;
		this.textView = textView;
		this.imageView = imageView;
	}

	public AuthCallback createCallback() {
		return new BiometricCallback();
	}

	public abstract void onAuthError(final CharSequence errString,
		final BiometricError error);

	public abstract void onAuthenticated(final Cipher cipher);

	private final Context context;
	private final TextView textView;
	private final ImageView imageView;
	private final boolean hasViews;
}
