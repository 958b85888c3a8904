/*
 * Starts the cipher choice: the custom button opens ChooseCustomAlgorithmActivity, and the default
 * button stores Algorithm.defaultSpec in AlgorithmPrefs and then opens ChoosePasswordActivity.
 */
package org.elbetra.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.crypto.CryptoRegistry;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;


import prefs.AlgorithmPrefs;

import app.cipher.Algorithm;

public class ChooseAlgorithmBeginActivity extends SearchableActivity {
    @Override
    public boolean isProtected() {
        AlgorithmPrefs algorithmPrefs = AlgorithmPrefs.getInstance();
        // Protection applies only while an algorithm change is in progress and the superclass also
        // asks for it; otherwise the screen counts as unprotected.
        return algorithmPrefs.isChangeInProgress() && super.isProtected();
    }

    public void onChooseCustomAlgorithmClick(View v) {
        Intent intent = new Intent(this, ChooseCustomAlgorithmActivity.class);
        startActivity(intent);
    }

    public void onChooseDefaultAlgorithmClick(View v) {
        Algorithm algorithm = Algorithm.defaultSpec();

        // An unsupported default throws IllegalStateException before anything is stored, so the
        // preferences never receive it.
        if (!CryptoRegistry.getInstance().isSupported(algorithm)) {
            throw new IllegalStateException("Default algorithm is not supported: " + algorithm);
        }

        AlgorithmPrefs algorithmPrefs = AlgorithmPrefs.getInstance();
        algorithmPrefs.setAlgorithm(algorithm);

        Intent intent = new Intent(this, ChoosePasswordActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_choose_algorithm_begin);

        TextView title = (TextView) findViewById(IdRes.title);
        title.setText(StringRes.title_choose_algorithm);
    }
}
