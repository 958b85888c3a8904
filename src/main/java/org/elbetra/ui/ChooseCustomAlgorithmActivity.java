/*
 * Lets the user pick a cipher type, block mode and key length from the specs VaultManager reports,
 * then saves the resulting Algorithm to AlgorithmPrefs and opens the password screen. The three
 * choices cascade: checking a type radio fires AlgorithmSelectionListener, which refills the mode
 * spinner with only the modes that type offers, and the spinner's selection fires
 * ModeSelectionListener, which enables only the key lengths that mode offers. Disabled radios are
 * unchecked, and each update falls back to the first enabled choice when nothing is checked. The
 * chosen type survives recreation through the saved instance state.
 */
package org.elbetra.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.VaultManager;
import app.cipher.Algorithm;
import app.cipher.BlockMode;
import app.cipher.CipherAlgorithm;
import app.cipher.KeyLength;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;


import prefs.AlgorithmPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseCustomAlgorithmActivity extends SearchableActivity {

    private RadioButton aesRadio;
    private RadioButton blowfishRadio;
    private RadioButton length128Radio;
    private RadioButton length192Radio;
    private RadioButton length256Radio;
    private Spinner modeSpinner;

    /**
     * Specs keyed by block mode and then by key length for each cipher type, loaded in onCreate;
     * an empty map makes that type unavailable.
     */
    private Map<BlockMode, Map<KeyLength, Algorithm>> aesAlgorithms;
    private Map<BlockMode, Map<KeyLength, Algorithm>> blowfishAlgorithms;

    /**
     * Leaves an existing check alone; otherwise checks the first enabled radio in argument order,
     * so the caller's order sets the preferred default. If no radio is enabled, nothing ends up
     * checked.
     */
    private void ensureOneChecked(RadioButton... radios) {
        for(RadioButton radio : radios) {
            if(radio.isChecked())
                return;
        }

        for(RadioButton radio : radios) {
            if(radio.isEnabled()) {
                radio.setChecked(true);
                return;
            }
        }
    }

    /**
     * Unchecking a button as it is disabled keeps isButtonChecked and ensureOneChecked from
     * treating a choice that is no longer offered as the current one.
     */
    private void setButtonAvailable(RadioButton button, boolean available) {
        button.setEnabled(available);
        if(!available)
            button.setChecked(false);
    }

    /**
     * Reads the key length from the radio that is both enabled and checked and looks it up in the
     * current mode's map; with no such radio it falls back to the 256-bit entry. The lookup yields
     * null if the map lacks that length.
     */
    private Algorithm getSelectedAlgorithm() {
        Map<KeyLength, Algorithm> algorithms = getModeAlgorithms();

        if(isButtonChecked(length128Radio))
            return algorithms.get(KeyLength.LENGTH_128);
        else if(isButtonChecked(length192Radio))
            return algorithms.get(KeyLength.LENGTH_192);
        else if(isButtonChecked(length256Radio))
            return algorithms.get(KeyLength.LENGTH_256);
        else
            return algorithms.get(KeyLength.LENGTH_256);
    }

    /**
     * Returns null when neither type radio is checked.
     */
    private Map<BlockMode, Map<KeyLength, Algorithm>> getAlgorithmsForSelectedType() {
        if(aesRadio.isChecked())
            return aesAlgorithms;
        else if(blowfishRadio.isChecked())
            return blowfishAlgorithms;
        else
            return null;
    }

    private Map<KeyLength, Algorithm> getModeAlgorithms() {
        Map<BlockMode, Map<KeyLength, Algorithm>> algorithms = getAlgorithmsForSelectedType();

        Map<KeyLength, Algorithm> cbcAlgorithms = algorithms.get(BlockMode.CBC);
        Map<KeyLength, Algorithm> cfbAlgorithms = algorithms.get(BlockMode.CFB);
        Map<KeyLength, Algorithm> ofbAlgorithms = algorithms.get(BlockMode.OFB);
        Map<KeyLength, Algorithm> ecbAlgorithms = algorithms.get(BlockMode.ECB);

        // The spinner position counts only listed modes, so it is shifted up once for each
        // unlisted mode at or before it in BlockMode.values(), giving the fixed index the switch
        // uses; this relies on the enum declaring CBC, CFB, OFB, ECB in that order. Example: with
        // no CFB specs and OFB shown as item 1, CBC keeps it at 1, CFB bumps it to 2, OFB keeps 2,
        // and the OFB map is returned.
        int modePos = modeSpinner.getSelectedItemPosition();
        // the spinner lists only the modes that have algorithms
        for(int i = 0; i <= modePos && i < BlockMode.values().length; i++)
            if(!hasModeAlgorithms(BlockMode.values()[i], algorithms)) modePos++;
        switch(modePos) {
            case 0: return cbcAlgorithms;
            case 1: return cfbAlgorithms;
            case 2: return ofbAlgorithms;
            case 3: return ecbAlgorithms;
            // INVALID_POSITION (-1) skips the loop and lands here, as does any index past ECB, so
            // a missing selection throws rather than returning a map.
            case Spinner.INVALID_POSITION:
            default:
                throw new IllegalStateException("Invalid Mode of operation is selected.");
        }
    }

    /**
     * A mode counts as available only if its map exists and holds at least one key length;
     * updateModeSpinner and the index shift in getModeAlgorithms both use this same test.
     */
    private boolean hasModeAlgorithms(BlockMode mode, Map<BlockMode, Map<KeyLength, Algorithm>> algorithms) {
        Map<KeyLength, Algorithm> modeAlgorithms = algorithms.get(mode);
        return modeAlgorithms != null && !modeAlgorithms.isEmpty();
    }

    private boolean isButtonChecked(RadioButton button) {
        return button.isEnabled() && button.isChecked();
    }

    /**
     * Re-checks the type radio from the CipherAlgorithm saved by onSaveInstanceState; any value
     * other than AES or Blowfish throws.
     */
    private void restoreAlgorithmSelection(Bundle savedInstanceState) {
        CipherAlgorithm algorithm = (CipherAlgorithm) savedInstanceState.getSerializable("key_algorithm");
        switch(algorithm) {
            case AES:
                aesRadio.setChecked(true);
                break;
            case Blowfish:
                blowfishRadio.setChecked(true);
                break;
            default:
                throw new IllegalArgumentException("" + algorithm);
        }
    }

    /**
     * The screen is treated as protected only while AlgorithmPrefs reports an algorithm change in
     * progress and the base class also considers it protected.
     */
    @Override public boolean isProtected() {
        return AlgorithmPrefs.getInstance().isChangeInProgress() && super.isProtected();
    }

    /**
     * Throws when neither type has specs, since there would be nothing to choose; otherwise
     * disables empty types and makes sure one type is checked, and any resulting check change
     * reaches the group listener and refreshes the spinner.
     */
    private void updateAlgorithmButtons() {
        if(aesAlgorithms.isEmpty() && blowfishAlgorithms.isEmpty())
            throw new IllegalStateException("No encryption algorithm available.");

        setButtonAvailable(aesRadio, !aesAlgorithms.isEmpty());
        setButtonAvailable(blowfishRadio, !blowfishAlgorithms.isEmpty());
        ensureOneChecked(aesRadio, blowfishRadio);
    }

    /**
     * Listing 256 first makes the longest available key the default when the previously checked
     * length is no longer offered.
     */
    private void updateKeyLengthButtons() {
        Map<KeyLength, Algorithm> algorithms = getModeAlgorithms();
        setButtonAvailable(length128Radio, algorithms.containsKey(KeyLength.LENGTH_128));
        setButtonAvailable(length192Radio, algorithms.containsKey(KeyLength.LENGTH_192));
        setButtonAvailable(length256Radio, algorithms.containsKey(KeyLength.LENGTH_256));
        ensureOneChecked(length256Radio, length192Radio, length128Radio);
    }

    /**
     * Items are added in CBC, CFB, OFB, ECB order, the order getModeAlgorithms assumes when it
     * maps a spinner position back to a mode. Setting a new adapter gives the spinner a new
     * selection, which reaches ModeSelectionListener and refreshes the key lengths.
     */
    private void updateModeSpinner() {
        Map<BlockMode, Map<KeyLength, Algorithm>> algorithms = getAlgorithmsForSelectedType();

        Resources resources = getResources();
        List<String> items = new ArrayList<String>();
        if(hasModeAlgorithms(BlockMode.CBC, algorithms))
            items.add(resources.getString(StringRes.mode_cbc));
        if(hasModeAlgorithms(BlockMode.CFB, algorithms))
            items.add(resources.getString(StringRes.mode_cfb));
        if(hasModeAlgorithms(BlockMode.OFB, algorithms))
            items.add(resources.getString(StringRes.mode_ofb));
        if(hasModeAlgorithms(BlockMode.ECB, algorithms))
            items.add(resources.getString(StringRes.mode_ecb));
        if(items.isEmpty())
            throw new IllegalStateException("No Mode of operation is available.");

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, LayoutRes.spinner_item, items);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
    }

    /**
     * The choice is stored in AlgorithmPrefs before the password screen starts, because
     * ChoosePasswordActivity reads it back from there.
     */
    public void onBtnNextClick(View view) {
        Algorithm algorithm = getSelectedAlgorithm();
        AlgorithmPrefs.getInstance().setAlgorithm(algorithm);
        startActivity(new Intent(this, ChoosePasswordActivity.class));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.choose_custom_algorithm);

        ((TextView) findViewById(IdRes.title)).setText(StringRes.title_choose_custom_algorithm);

        RadioGroup groupRadio = (RadioGroup) findViewById(IdRes.algorithm_group);
        // The listener is attached before any radio is checked below, so both the restore and
        // updateAlgorithmButtons drive the spinner refresh.
        groupRadio.setOnCheckedChangeListener(new AlgorithmSelectionListener());

        aesRadio = (RadioButton) findViewById(IdRes.aes_radio);
        blowfishRadio = (RadioButton) findViewById(IdRes.blowfish_radio);
        length128Radio = (RadioButton) findViewById(IdRes.length_128_radio);
        length192Radio = (RadioButton) findViewById(IdRes.length_192_radio);
        length256Radio = (RadioButton) findViewById(IdRes.length_256_radio);

        modeSpinner = (Spinner) findViewById(IdRes.mode_spinner);
        modeSpinner.setOnItemSelectedListener(new ModeSelectionListener());

        // The spec maps must be loaded before any radio is checked, because the group listener
        // calls updateModeSpinner, which reads them at once.
        VaultManager manager = VaultManager.getInstance();
        aesAlgorithms = manager.getSpecsByAlgorithm(CipherAlgorithm.AES);
        blowfishAlgorithms = manager.getSpecsByAlgorithm(CipherAlgorithm.Blowfish);

        // Restoring first means ensureOneChecked in updateAlgorithmButtons finds a checked radio
        // and keeps the saved type instead of picking the default.
        if(savedInstanceState != null)
            restoreAlgorithmSelection(savedInstanceState);

        updateAlgorithmButtons();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the cipher type is saved; mode and key length are rebuilt by the listeners once the
        // type is restored.
        outState.putSerializable("key_algorithm", getSelectedAlgorithm().getAlgorithm());
    }

    private final class AlgorithmSelectionListener implements RadioGroup.OnCheckedChangeListener {

        @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
            updateModeSpinner();
        }

    }

    private final class ModeSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            updateKeyLengthButtons();
        }

        /**
         * updateModeSpinner never installs an empty list, so losing the selection is treated as an
         * error.
         */
        @Override public void onNothingSelected(AdapterView<?> parent) {
            throw new IllegalStateException("No Algorithm Mode is selected");
        }

    }

}
