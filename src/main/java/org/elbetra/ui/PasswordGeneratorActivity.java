/*
 * Lets the user tune and preview a generated password, then returns it to the caller. onResume
 * copies saved settings from AppPreferences into the controls, regenerates, and only then attaches
 * listeners. onPause detaches them and writes every control back, so restoring values never fires
 * the change handlers. Each listener leads to updatePasswordView, which reads the controls, asks
 * the shared PasswordGenerator for a password, and enables the use and refresh buttons only for a
 * non-empty result. onUseClick sends the shown text back as the "PASSWORD" extra with RESULT_OK.
 */
package org.elbetra.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.auth.AppPreferences;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import app.utils.PasswordGenerator;

/**
 * Generates a strong (or at least random) password and returns it to the caller.
 */
public class PasswordGeneratorActivity extends SearchableActivity
{
	/**
	 * Shows the current password; onUseClick returns exactly this text.
	 */
	private TextView passwordText;
	private TextView lengthLabel;
	private SeekBar lengthSeekBar;

	private ToggleButton upperToggle;
	private ToggleButton lowerToggle;
	private ToggleButton digitToggle;
	private ToggleButton symbolToggle;

	private CheckBox groupSimilarCheckBox;

	private CheckBox excludeCharsCheckBox;
	private RadioButton similarCharsRadio;
	private RadioButton customRadio;

	private EditText excludedCharsInput;
	private View useButton;
	private View refreshButton;

	private PasswordGenerator generator;

	/**
	 * Listeners are created once and kept as fields, so attachListeners and detachListeners
	 * install and remove the same instances; removeTextChangedListener needs the same TextWatcher
	 * object that was added.
	 */
	private final CompoundButton.OnCheckedChangeListener toggleListener = new ToggleListener();
	private final SeekBar.OnSeekBarChangeListener lengthListener = new SeekBarListener();
	private final CompoundButton.OnCheckedChangeListener radioListener = new RadioListener();
	private final CustomToggleListener customToggleListener = new CustomToggleListener();
	private final TextWatcher textWatcher = new TextInputWatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Returning before setContentView leaves every view field null, which is why onPause and
		// onResume repeat the isLocked check before touching them.
		if (isLocked())
		{
			return;
		}

		super.setContentView(LayoutRes.activity_generator);

		TextView text = (TextView)findViewById(IdRes.home_status_text);
		text.setText(StringRes.entries_editor_feature_enforced);

		lengthSeekBar = (SeekBar)findViewById(IdRes.seekBarAdvancedPasswordLength);
		lengthLabel = (TextView)findViewById(IdRes.passwordLength);
		passwordText = (TextView)findViewById(IdRes.passwordStrength);

		upperToggle = (ToggleButton)findViewById(IdRes.toggleButtonBigChar);
		lowerToggle = (ToggleButton)findViewById(IdRes.toggleButtonSmallChar);
		digitToggle = (ToggleButton)findViewById(IdRes.toggleButtonNumeric);
		symbolToggle = (ToggleButton)findViewById(IdRes.toggleButtonSpecial);
		groupSimilarCheckBox = (CheckBox)findViewById(IdRes.cbGroupSimilarChars);

		excludeCharsCheckBox = (CheckBox)findViewById(IdRes.cbExcludeChars);
		similarCharsRadio = (RadioButton)findViewById(IdRes.radioExcludeSimilar);
		customRadio = (RadioButton)findViewById(IdRes.radioExcludeCustom);
		excludedCharsInput = (EditText)findViewById(IdRes.etExcludeCharacters);

		useButton = findViewById(IdRes.buttonAdvancedCopy);
		refreshButton = findViewById(IdRes.buttonAdvancedShare);
		// One generator per activity; reset is called whenever the settings change.
		generator = new PasswordGenerator();
	}

	/**
	 * Persists all user settings for the password generator.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (isLocked())
		{
			return;
		}

		// Listeners are removed before saving and stay off until onResume has restored all the
		// controls.
		detachListeners();

		AppPreferences prefs = AppPreferences.getInstance();
		// The real length is stored, which is seek bar progress plus 4.
		prefs.setPasswordGeneratorLength(getLength());
		prefs.setPasswordGeneratorBigChars(upperToggle.isChecked());
		prefs.setPasswordGeneratorSmallChars(lowerToggle.isChecked());
		prefs.setPasswordGeneratorNumeric(digitToggle.isChecked());
		prefs.setPasswordGeneratorSpecial(symbolToggle.isChecked());
		prefs.setPasswordGeneratorGroupSimilar(groupSimilarCheckBox.isChecked());
		prefs.setPasswordGeneratorExclude(excludeCharsCheckBox.isChecked());
		prefs.setPasswordGeneratorExcludeSimilar(similarCharsRadio.isChecked());
		prefs.setPasswordGeneratorExcludeCustom(customRadio.isChecked());
		prefs.setPasswordGeneratorExcludeCharacters(excludedCharsInput.getText().toString());
	}

	/**
	 * Makes sure the seekbar is set to the correct value, that all GUI controls show the correct
	 * values and that listeners attached forward onto this class.
	 *
	 * This also generates a new password.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (isLocked())
		{
			return;
		}

		AppPreferences prefs = AppPreferences.getInstance();
		// The seek bar counts from 0 for length 4, so a stored length of 16 becomes progress 12.
		lengthSeekBar.setProgress(prefs.getPasswordGeneratorLength() - 4);
		upperToggle.setChecked(prefs.getPasswordGeneratorBigChars());
		lowerToggle.setChecked(prefs.getPasswordGeneratorSmallChars());
		digitToggle.setChecked(prefs.getPasswordGeneratorNumeric());
		symbolToggle.setChecked(prefs.getPasswordGeneratorSpecial());
		groupSimilarCheckBox.setChecked(prefs.getPasswordGeneratorGroupSimilar());
		excludeCharsCheckBox.setChecked(prefs.getPasswordGeneratorExclude());
		similarCharsRadio.setChecked(prefs.getPasswordGeneratorExcludeSimilar());
		customRadio.setChecked(prefs.getPasswordGeneratorExcludeCustom());
		excludedCharsInput.setText(prefs.getPasswordGeneratorExcludeCharacters());

		// refreshControls fixes enabled states and radio exclusion from the restored values and
		// regenerates. Listeners go on last, so none of the setChecked or setText calls above
		// fired them.
		refreshControls();
		updatePasswordView();
		attachListeners();
	}

	public void onRefreshClick(View view)
	{
		updatePasswordView();
	}

	public void onUseClick(View view)
	{
		Intent intent = new Intent();
		intent.putExtra("PASSWORD", passwordText.getText());

		setResult(RESULT_OK, intent);
		finish();
	}

	private void attachListeners()
	{
		lengthSeekBar.setOnSeekBarChangeListener(lengthListener);
		upperToggle.setOnCheckedChangeListener(toggleListener);
		lowerToggle.setOnCheckedChangeListener(toggleListener);
		digitToggle.setOnCheckedChangeListener(toggleListener);
		symbolToggle.setOnCheckedChangeListener(toggleListener);
		groupSimilarCheckBox.setOnCheckedChangeListener(toggleListener);
		excludeCharsCheckBox.setOnCheckedChangeListener(customToggleListener);
		similarCharsRadio.setOnCheckedChangeListener(radioListener);
		customRadio.setOnCheckedChangeListener(radioListener);
		excludedCharsInput.addTextChangedListener(textWatcher);
	}

	private void detachListeners()
	{
		lengthSeekBar.setOnSeekBarChangeListener(null);
		upperToggle.setOnCheckedChangeListener(null);
		lowerToggle.setOnCheckedChangeListener(null);
		digitToggle.setOnCheckedChangeListener(null);
		symbolToggle.setOnCheckedChangeListener(null);
		groupSimilarCheckBox.setOnCheckedChangeListener(null);
		excludeCharsCheckBox.setOnCheckedChangeListener(null);
		similarCharsRadio.setOnCheckedChangeListener(null);
		customRadio.setOnCheckedChangeListener(null);
		excludedCharsInput.removeTextChangedListener(textWatcher);
	}

	/**
	 * Radios are enabled only while the exclude box is checked, and a checked radio goes through
	 * onRadioSelected so the other one is unchecked. The input is then enabled from the box and
	 * the custom radio together, so a checked custom radio with the box off still leaves it
	 * disabled.
	 */
	private void refreshControls()
	{
		boolean enableExclude = excludeCharsCheckBox.isChecked();
		similarCharsRadio.setEnabled(enableExclude);
		customRadio.setEnabled(enableExclude);

		if (similarCharsRadio.isChecked())
		{
			onRadioSelected(similarCharsRadio);
		}
		else if (customRadio.isChecked())
		{
			onRadioSelected(customRadio);
		}

		int length = getLength();
		lengthLabel.setText(Integer.toString(length));
		excludedCharsInput.setEnabled(enableExclude && customRadio.isChecked());
		generator.reset();

		updatePasswordView();
	}

	/**
	 * Progress 0 maps to length 4; the seek bar's maximum sets the upper bound.
	 */
	private int getLength()
	{
		return lengthSeekBar.getProgress() + 4;
	}

	/**
	 * An empty result clears the text and disables both the use and refresh buttons, so an empty
	 * password cannot be returned.
	 */
	private void updatePasswordView()
	{
		CharSequence password = generatePassword();

		if (password.length() > 0)
		{
			passwordText.setText(password);
			useButton.setEnabled(true);
			refreshButton.setEnabled(true);
		}
		else
		{
			passwordText.setText("");
			useButton.setEnabled(false);
			refreshButton.setEnabled(false);
		}
	}

	private CharSequence generatePassword()
	{
		int length = getLength();
		boolean bigLetters = upperToggle.isChecked();
		boolean smallLetters = lowerToggle.isChecked();
		boolean digits = digitToggle.isChecked();
		boolean special = symbolToggle.isChecked();
		boolean simpleGrouping = groupSimilarCheckBox.isChecked();

		// At least one character class must be selected; fall back to digits.
		if (!bigLetters && !smallLetters && !digits && !special)
		{
			digits = true;
			// With listeners attached, this setChecked fires ToggleListener, which resets the
			// generator and regenerates once. That nested call sees digits checked and does not
			// repeat it.
			digitToggle.setChecked(true);
		}

		String excludedCharacters = currentExcludedChars();
		return generator.generate(length, bigLetters, smallLetters, digits, special, simpleGrouping, excludedCharacters);
	}

	/**
	 * Each radio counts only while enabled, and both are disabled while the exclude box is off, so
	 * then "" is returned and nothing is excluded. The similar radio uses the fixed literal set;
	 * the custom radio uses the input text as typed, which may be empty.
	 */
	private String currentExcludedChars()
	{
		if (similarCharsRadio.isEnabled() && similarCharsRadio.isChecked())
		{
			return "018OoIl|'`\":;";
		}

		if (customRadio.isEnabled() && customRadio.isChecked())
		{
			return excludedCharsInput.getText().toString();
		}

		return "";
	}

	/**
	 * Keeps the two radios exclusive by hand, since selecting one unchecks the other. That
	 * setChecked(false) fires RadioListener with isChecked false, which it ignores.
	 */
	private void onRadioSelected(CompoundButton button)
	{
		if (button == similarCharsRadio)
		{
			customRadio.setChecked(false);
			excludedCharsInput.setEnabled(false);
		}
		else if (button == customRadio)
		{
			similarCharsRadio.setChecked(false);
			excludedCharsInput.setEnabled(customRadio.isChecked());
		}
	}

	private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Uses the same +4 offset as getLength, so the label matches the length passed to the
			// generator.
			lengthLabel.setText(Integer.toString(progress + 4));
			updatePasswordView();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	/**
	 * Shared by the four character-class toggles and the group-similar box; any change resets the
	 * generator and regenerates.
	 */
	private final class ToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			generator.reset();
			updatePasswordView();
		}
	}

	/**
	 * Attached to the exclude box, whose change alters which radios and input are enabled, so the
	 * full refreshControls runs instead of a plain regenerate.
	 */
	private final class CustomToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			refreshControls();
		}
	}

	private final class RadioListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Only the radio turning on acts, so the paired call for the other radio turning off
			// is skipped.
			if (isChecked)
			{
				onRadioSelected(buttonView);
				generator.reset();
				updatePasswordView();
			}
		}
	}

	/**
	 * Every edit of the excluded characters resets and regenerates, even when the custom radio is
	 * not selected and the text is ignored.
	 */
	private final class TextInputWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			generator.reset();
			updatePasswordView();
		}
	}
}
