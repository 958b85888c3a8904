/*
 * Collects and confirms a new master password, then stores the vault under it with the algorithm
 * chosen on the previous screen and kept in AlgorithmPrefs. PasswordTextWatcher revalidates on
 * every edit, keeping the OK button enabled only for a matching password of at least four
 * characters. After storing, the app restarts when an algorithm change is in progress and closes
 * otherwise.
 */
package org.elbetra.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.ActivityTracker;
import app.auth.Authenticator;
import app.auth.VaultManager;
import app.cipher.Algorithm;
import app.crypto.CryptoRegistry;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import helper.AppExitHelper;

import prefs.AlgorithmPrefs;

public class ChoosePasswordActivity extends SearchableActivity {

    private Button okButton;
    private EditText passwordField;
    private EditText confirmField;
    private TextView messageView;

    /**
     * Shows one message at a time, length first: "abc"/"abc" reports too short, "abcd"/"abce"
     * reports a mismatch, and only "abcd"/"abcd" clears the message and enables OK.
     */
    private boolean validateInput() {
        String p1 = passwordField.getText().toString(), p2 = confirmField.getText().toString();
        boolean validLength = p1.length() >= 4, validRepeat = p1.equals(p2);

        if(!validLength)
            messageView.setText(StringRes.password_too_short);
        else if(!validRepeat)
            messageView.setText(StringRes.passwords_do_not_match);
        else
            messageView.setText("");

        boolean valid = validLength && validRepeat;
        okButton.setEnabled(valid);
        return valid;
    }

    @Override public boolean isProtected() {
        return AlgorithmPrefs.getInstance().isChangeInProgress() && super.isProtected();
    }

    public void onBtnOkClick(View view) {
        // Validation is repeated here so nothing is written for invalid input even if the click
        // arrives.
        if(!validateInput())
            return;

        AlgorithmPrefs prefs = AlgorithmPrefs.getInstance();
        Algorithm algorithm = prefs.getAlgorithm();
        // Without an algorithm from the earlier screen there is no spec to store with, so the app
        // is restarted instead.
        if(algorithm == null) {
            AppExitHelper.getInstance().restartApp(this);
            return;
        }

        String newPassword = passwordField.getText().toString();

        VaultManager manager = VaultManager.getInstance();
        CryptoRegistry registry = manager.getPassword();
            try {
            // Prepare to encrypt with the new password
            registry.clear();
            registry.setPassword(newPassword, null);
            registry.setSpec(algorithm);

            manager.seedDefaults(this);

            // The registry now holding the new password and spec is what storeData receives to
            // write the vault.
            manager.storeData(this, registry, false);

            manager.setPasswordValue(registry);

            Authenticator authenticator = Authenticator.getInstance();
            // Keys kept by Authenticator are cleared once the new password has been stored.
            authenticator.clearStoredKeys(this);
        } finally {
            // Runs whether storing succeeds or throws, so the new password is not left in the
            // shared registry after this method.
            registry.clear();
        }

        if(prefs.isChangeInProgress())
            AppExitHelper.getInstance().restartApp(this);
        else
            AppExitHelper.getInstance().closeApp(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.choose_password);

        ((TextView) findViewById(IdRes.title)).setText(StringRes.title_choose_password);

        okButton = (Button) findViewById(IdRes.ok_button);
        passwordField = (EditText) findViewById(IdRes.password_edit);
        confirmField = (EditText) findViewById(IdRes.password_confirm_edit);
        messageView = (TextView) findViewById(IdRes.password_message);

        PasswordTextWatcher watcher = new PasswordTextWatcher();
        passwordField.addTextChangedListener(watcher);
        confirmField.addTextChangedListener(watcher);

        VaultManager manager = VaultManager.getInstance();
        // The search text watcher from SearchableActivity is added to both fields only when
        // VaultManager reports secure support.
        if(manager.isSecureSupported()) {
            TextWatcher searchTextWatcher = super.getSearchTextWatcher();
            passwordField.addTextChangedListener(searchTextWatcher);
            confirmField.addTextChangedListener(searchTextWatcher);
        }

        // Runs once at creation so OK starts disabled and the too-short message shows for the
        // empty fields.
        validateInput();
    }

    private final class PasswordTextWatcher implements TextWatcher {

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Each edit also records this screen as the foreground activity with ActivityTracker.
         */
        @Override public void afterTextChanged(Editable s) {
            validateInput();
            ActivityTracker.getInstance().setForegroundActivity(ChoosePasswordActivity.this);
        }

    }

}
