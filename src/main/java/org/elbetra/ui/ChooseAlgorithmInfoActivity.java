/*
 * Shows a fixed informational screen and opens ChooseAlgorithmBeginActivity when the next button
 * is pressed, with isHomeAsUpEnabled returning false for this screen.
 */
package org.elbetra.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

public class ChooseAlgorithmInfoActivity extends ThemedActivity {

    /**
     * Starts the next screen without finishing this one, so pressing back returns here.
     */
    public void onBtnNextClick(View view) {
        startActivity(new Intent(this, ChooseAlgorithmBeginActivity.class));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.choose_algorithm_info);

        ((TextView) findViewById(IdRes.title)).setText(StringRes.title_choose_algorithm_info);
    }

    @Override protected boolean isHomeAsUpEnabled() {
        return false;
    }

}
