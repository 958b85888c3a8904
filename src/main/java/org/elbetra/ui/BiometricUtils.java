/*
 * Picks string, icon and title resources to match the device's biometric sensors. Every public
 * getter calls getBiometricType afresh. That method queries PackageManager features when the
 * system biometric prompt build flag is on, and otherwise assumes the older fingerprint path. Both
 * fingerprint kinds get fingerprint-specific text, and every other kind gets generic text.
 */
package org.elbetra.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import res.AttrRes;
import res.DrawableRes;
import res.StringRes;

import app.utils.BuildConfig;
import app.utils.ThemeHelper;

public final class BiometricUtils {
	/**
	 * IRIS and BIOMETRIC have no case of their own in any getter and fall through to the generic
	 * defaults.
	 */
	private enum BiometricType {
		BIOMETRIC, FINGERPRINT, FINGERPRINT_OLD, FACE, IRIS
	}

	public static int getNoSensorResId(final Context context) {
		final int resId;
		switch (getBiometricType(context)) {
			case FINGERPRINT:
			case FINGERPRINT_OLD:
				resId = StringRes.biometric_button_fingerprint;
			break;
			default:
				resId = StringRes.biometric_button;
		}

		return resId;
	}

	public static int getDescriptionResId(final Context context) {
		final int resId;
		switch (getBiometricType(context)) {
			case FINGERPRINT:
			case FINGERPRINT_OLD:
				resId = StringRes.biometric_description_fingerprint;
			break;
			default:
				resId = StringRes.biometric_description;
		}

		return resId;
	}

	public static int getErrorResId(final Context context) {
		final int resId;
		switch (getBiometricType(context)) {
			case FINGERPRINT:
			case FINGERPRINT_OLD:
				resId = StringRes.biometric_error_requires_fingerprint;
			break;
			default:
				resId = StringRes.biometric_error_requires_biometric;
		}

		return resId;
	}

	public static int getHintResId(final Context context) {
		final int resId;
		switch (getBiometricType(context)) {
			case FINGERPRINT:
			case FINGERPRINT_OLD:
				resId = StringRes.biometric_hint_fingerprint;
			break;
			default:
				resId = StringRes.biometric_hint;
		}

		return resId;
	}

	/**
	 * Icons split differently from text. Face gets a themed face icon and the older fingerprint
	 * path a fixed drawable. Fingerprint, iris and mixed sensors share the generic themed icon,
	 * resolved from the context's theme attributes.
	 */
	public static int getIconResId(final Context context) {
		final int resId;
		switch (getBiometricType(context)) {
			case FACE:
				resId = ThemeHelper.resolveAttribute(context,
					AttrRes.ic_biometric_face);
			break;
			case FINGERPRINT_OLD:
				resId = DrawableRes.ic_fp_40px;
			break;
			default:
				resId = ThemeHelper.resolveAttribute(context,
					AttrRes.ic_biometric_generic);
		}

		return resId;
	}

	public static int getTitleResId(final Context context) {
		final int resId;
		switch (getBiometricType(context)) {
			case FINGERPRINT:
			case FINGERPRINT_OLD:
				resId = StringRes.biometric_title_fingerprint;
			break;
			default:
				resId = StringRes.biometric_title;
		}

		return resId;
	}

	/**
	 * Exactly one of fingerprint, face or iris gives that type; none or several give BIOMETRIC.
	 * For example, fingerprint plus face maps to BIOMETRIC, so it gets generic text and the
	 * generic icon.
	 */
	private static BiometricType getBiometricType(final Context context) {
		BiometricType type;
		
		if (BuildConfig.biometricPrompt) {
			final PackageManager pm = context.getPackageManager();
			final boolean fp =
				pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
			final boolean face =
				pm.hasSystemFeature(PackageManager.FEATURE_FACE);
			final boolean iris =
				pm.hasSystemFeature(PackageManager.FEATURE_IRIS);

			if (fp && !face && !iris) {
				type = BiometricType.FINGERPRINT;
			} else if (!fp && face && !iris) {
				type = BiometricType.FACE;
			} else if (!fp && !face && iris) {
				type = BiometricType.IRIS;
			} else {
				type = BiometricType.BIOMETRIC;
			}
		} else {
			type = BiometricType.FINGERPRINT_OLD;
		}

		return type;
	}
}
