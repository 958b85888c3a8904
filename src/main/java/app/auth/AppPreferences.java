package app.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import model.Category;
import model.SyncLevel;
import res.BoolDefaultsRes;
import res.StringRes;

/**  application-wide preferences stored in shared preferences */
public final class AppPreferences {

    /**
     * Created eagerly when the class loads, but the prefs and context fields stay null until init
     * runs, so every accessor throws NullPointerException if called before init.
     */
    private final static AppPreferences instance = new AppPreferences();

    /**
     * Backing store assigned only by init; each read and write in this class goes through it.
     */
    private SharedPreferences prefs;

    /**
     * Kept for resource lookups, the package manager and vault saves; set by init alongside prefs.
     */
    private Context context;

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Turns a resource id into the actual preference key or default text, so keys can be defined
     * in resources rather than as literals.
     */
    private String getResourceString(int id) {
        return context.getResources().getString(id);
    }

    /**
     * Values are stored as strings, and the default also comes from a string resource, so both are
     * parsed with Integer.parseInt; a stored value that is not a whole number makes this throw
     * NumberFormatException.
     */
    private int readIntPref(int key, int defaultKey) {
        String value = prefs.getString(getResourceString(key), getResourceString(defaultKey));
        return Integer.parseInt(value);
    }

    private String readStringPref(int key, String def) {
        return prefs.getString(getResourceString(key), def);
    }

    /**
     * Unlike the int variant, the default here comes from a boolean resource and the stored value
     * is a real boolean, not a string.
     */
    private boolean readBooleanPref(int key, int defaultKey) {
        String name = getResourceString(key);
        boolean defaultValue = context.getResources().getBoolean(defaultKey);
        return prefs.getBoolean(name, defaultValue);
    }

    /**
     * commit() writes synchronously and returns only after the store is updated, so a read right
     * after this sees the new value.
     */
    private void writeString(String name, String value) {
        Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    private void removePref(String name) {
        // Skips creating an editor and committing when the key is already absent.
        if (prefs.contains(name)) {
            Editor editor = prefs.edit();
            editor.remove(name);
            editor.commit();
        }
    }

    private void writeBoolean(String name, boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    private void writeInt(String name, int value) {
        Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    private void writeLong(String name, long value) {
        Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * Used as a version stamp by the cloud promo and rating records; a missing package is rethrown
     * unchecked so callers need no catch.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must be called once before any other instance method; the file name is the package name plus
     * "_preferences", the same naming Android uses for its default shared preferences.
     */
    public void init(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public long getInstallTime() {
        // Zero means no install time has been recorded yet.
        return prefs.getLong("installTime", 0);
    }

    public void recordInstallTime() {
        // Only the first call stores a time; later calls see a non-zero value and leave it
        // unchanged.
        if (prefs.getLong("installTime", 0) == 0) {
            writeLong("installTime", System.currentTimeMillis());
        }
    }

    public ThemeMode getAppTheme() {
        String systemDefault = context.getString(StringRes.theme_system_default);
        String light = context.getString(StringRes.theme_light);
        String dark = context.getString(StringRes.theme_dark);

        // The stored value is compared against the three theme resource strings, so it must match
        // one of them exactly; any other text, including a value saved under a different locale's
        // strings, reaches the final branch and throws IllegalArgumentException carrying that
        // text.
        String defaultMode = context.getString(StringRes.default_theme);
        String retVal = readStringPref(StringRes.pref_theme, defaultMode);

        if (retVal.equals(systemDefault)) {
            return ThemeMode.AWALLET_SYSTEM_DEFAULT;
        } else if (retVal.equals(light)) {
            return ThemeMode.AWALLET_LIGHT;
        } else if (retVal.equals(dark)) {
            return ThemeMode.AWALLET_DARK;
        } else {
            throw  new IllegalArgumentException(retVal);
        }
    }

    public LabelMode getLabelMode() {
        // Maps the raw number to a mode: 1 and 2 give LABEL, 3 gives DISABLED, and any other
        // number, for example 0 or 7, falls out of the switch and also gives LABEL.
        int value = getLabelModeValue();
        switch (value) {
            case 1:
            case 2:
                return LabelMode.LABEL;
            case 3:
                return LabelMode.DISABLED;
            default:
                // fall-through
        }
        return LabelMode.LABEL;
    }

    public int getLabelModeValue() {
        return readIntPref(StringRes.pref_types_labels_key,StringRes.pref_types_labels_default);
    }

    public int getAutoLockMinutes() {
        // Reads the int stored as a string under the pref_sort_order key, defaulting to
        // pref_sort_order_default.
        return readIntPref(StringRes.pref_sort_order, StringRes.pref_sort_order_default);
    }

    public int getMaxRetries() {
        return readIntPref(StringRes.pref_maxRetries, StringRes.pref_max_retries_default);
    }

    public long getIconsCacheLastCleanTime() {
        return prefs.getLong("iconsCacheLastCleanTime", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void setIconsCacheLastCleanTime(long time) {
        writeLong("iconsCacheLastCleanTime", time);
    }

    public int getNumUnlocks() {
        return prefs.getInt("numUnlocks", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementNumUnlocks() {
        // Reads the current count, which is 0 when absent, and writes it back plus one, so the
        // first call stores 1.
        writeInt("numUnlocks", getNumUnlocks() + 1);
    }

    public int getFailedUnlocks() {
        return prefs.getInt("failedUnlocks", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void setFailedUnlocks(int count) {
        writeInt("failedUnlocks", count);
    }

    public int getNumStarts() {
        return prefs.getInt("numStarts", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementNumStarts() {
        writeInt("numStarts", getNumStarts() + 1);
    }

    public long getUpgradeToProTime() {
        return prefs.getLong("upgradeToProTime", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void recordUpgradeToProTime() {
        // Like the install time, only the first recorded time is kept.
        if (prefs.getLong("upgradeToProTime", 0) == 0) {
            writeLong("upgradeToProTime", System.currentTimeMillis());
        }
    }

    public boolean isCloudPromoEnabled() {
        // The promo counts as enabled only while no version is stored, which reads as the default
        // -1.
        return getCloudPromoDontShowVersion() == -1;
    }

    public long getCloudPromoShownTime() {
        // Unlike the other time values, the default here is -1, not 0.
        return prefs.getLong("cloudPromoShownTime", -1);
    }

    @SuppressLint("CommitPrefEdits")
    public void setCloudPromoShownTime(long time) {
        Editor editor = prefs.edit();
        editor.putLong("cloudPromoShownTime", time);
        editor.commit();
    }

    private int getCloudPromoDontShowVersion() {
        return prefs.getInt("cloudPromoDontShowVersion", -1);
    }

    @SuppressLint("CommitPrefEdits")
    public void setCloudPromoEnabled(boolean enabled) {
        // Disabling stores the running app's version code, for example 42, after which
        // isCloudPromoEnabled returns false; enabling writes -1 back, which makes it return true
        // again.
        writeInt("cloudPromoDontShowVersion",  !enabled ? getAppVersionCode() : -1 );
    }

    public long getAboutDialogRateTime() {
        return prefs.getLong("aboutDialogRateInAppStoreTime", 0);
    }

    /** stores the current time and app version for the about dialog's rate option */
    @SuppressLint("CommitPrefEdits")
    public void recordRateDialogShown() {
        // Both keys are put on one editor and committed together, so the time and version are
        // stored in a single write.
        Editor editor = prefs.edit();
        editor.putLong("aboutDialogRateInAppStoreTime", System.currentTimeMillis());
        editor.putInt("aboutDialogRateInAppStoreVersion", getAppVersionCode());
        editor.commit();
    }

    public long getRateInAppStoreTime() {
        return prefs.getLong("rateInAppStoreTime", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void recordRateInAppStore() {
        Editor editor = prefs.edit();
        editor.putLong("rateInAppStoreTime", System.currentTimeMillis());
        editor.putInt("rateInAppStoreVersion", getAppVersionCode());
        editor.commit();
    }

    public String getProKey() {
        // Returns null when no key has been stored or after clearProKey.
        return prefs.getString("proKey", null);
    }

    @SuppressLint("CommitPrefEdits")
    public void setProKey(String key) {
        writeString("proKey", key);
    }

    @SuppressLint("CommitPrefEdits")
    public void clearProKey() {
        removePref("proKey");
    }

    public boolean isWipeOnFail() {
        // Reads the boolean under the pref_show_hidden_key key, with its default from
        // default_show_hidden_fields.
        return readBooleanPref(StringRes.pref_show_hidden_key, BoolDefaultsRes.default_show_hidden_fields);
    }

    public boolean isWarnBeforeWipe() {
        return readBooleanPref(StringRes.pref_lock_on_startup_key, BoolDefaultsRes.default_lock_on_startup);
    }

    public boolean isLockOnBackground() {
        return readBooleanPref(StringRes.pref_lock_on_inactivity_key, BoolDefaultsRes.default_lock_on_inactivity);
    }

    public boolean isSyncEnabled() {
        return readBooleanPref(StringRes.pref_syncEnabled, BoolDefaultsRes.default_sync);
    }

    public boolean isFingerprintEnabled() {
        return readBooleanPref(StringRes.pref_enabled_secondary_key, BoolDefaultsRes.default_use_secondary);
    }

    @SuppressLint("CommitPrefEdits")
    public void setFingerprintEnabled(boolean enabled) {
        // Writes under the same resource key that isFingerprintEnabled reads, so the two stay
        // paired.
        writeBoolean(getResourceString(StringRes.pref_enabled_secondary_key), enabled);
    }

    public boolean getCopyHiddenFieldWarn() {
        return prefs.getBoolean("copyHiddenFieldWarn", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setCopyHiddenFieldWarn(boolean enabled) {
        writeBoolean("copyHiddenFieldWarn", enabled);
    }

    public boolean getCategoryEditorWarn() {
        return prefs.getBoolean("categoryEditorWarn", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setCategoryEditorWarn(boolean enabled) {
        writeBoolean("categoryEditorWarn", enabled);
    }

    /** Resets all the "don't show again" type of warnings  */
    @SuppressLint("CommitPrefEdits")
    public void resetWarnings() {
        // Clearing the synced level also resets the level in a loaded vault and may save it;
        // setCloudPromoEnabled(true) writes -1, so isCloudPromoEnabled returns true afterwards.
        clearSyncedLevel();
        setCategoryEditorWarn(true);
        setCloudPromoEnabled(true);
        setCopyHiddenFieldWarn(true);
    }

    public int getSyncedLevel() {
        // The level is stored as a string with "-1" as the default, meaning none is set; a
        // non-numeric value makes parseInt throw NumberFormatException.
        String synced = prefs.getString(getResourceString(StringRes.pref_syncedLevel), "-1");
        int syncedLevel = Integer.parseInt(synced);
        if (syncedLevel != -1) {
            // check level is allowed
            VaultManager pm = VaultManager.getInstance();
            // Validation needs the vault's categories, so it runs only when a password is set;
            // otherwise the stored level is returned unchecked.
            if (pm.hasPassword()) {
                // A level whose category is no longer in the vault is removed from both the
                // preferences and the vault, and -1 is returned.
                if (!Category.exists(syncedLevel, pm.getVault().getCategories())) {
                    clearSyncedLevel();
                    syncedLevel = -1;
                }
            }
        }
        return syncedLevel;
    }

    @SuppressLint("CommitPrefEdits")
    public void setSyncedLevel(int level) {
        // The comparison goes through getSyncedLevel, which may itself clear a stale level first;
        // when the requested level equals the current one nothing is written or saved.
        if (level == getSyncedLevel()) {
            return;
        }
        // Stored as a string to match how getSyncedLevel parses it.
        writeString(getResourceString(StringRes.pref_syncedLevel), Integer.toString(level));

        // Also set in the loaded vault
        VaultManager pm = VaultManager.getInstance();
        if (pm.hasPassword()) {
            SyncLevel syncLevel = pm.getVault().getSyncLevel();
            // The vault is only saved when its level actually differs, avoiding a save when it
            // already matches.
            if (syncLevel.getLevel() != level) {
                syncLevel.setLevel(level);
                pm.save(context);
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void clearSyncedLevel() {
        // The preference is removed even if no vault is loaded; the vault side is reset only when
        // one is available.
        removePref(getResourceString(StringRes.pref_syncedLevel));
        VaultManager pm = VaultManager.getInstance();
        if (pm.hasPassword()) {
            SyncLevel syncLevel = pm.getVault().getSyncLevel();
            // Any level of 0 or above is reset to -1, matching the "none" value used by the
            // preference; the vault is saved only when it changed.
            if (syncLevel.getLevel() >= 0) {
                syncLevel.setLevel(-1);
                pm.save(context);
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void unregisterChangeListener(OnSharedPreferenceChangeListener listener) {
        // Pass the same listener instance that was registered for it to be removed.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @SuppressLint("CommitPrefEdits")
    public void registerChangeListener(OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps registered listeners only weakly, so the caller must hold its
        // own reference or callbacks may stop.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    // password generator preferences

    public boolean getPasswordGeneratorBigChars() {
        // The password generator settings use literal keys with their defaults in code: most flags
        // default to true, the custom exclusion flag to false, the excluded characters to an empty
        // string and the length to 8.
        return prefs.getBoolean("passwordGeneratorBigChars", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorBigChars(boolean enabled) {
        writeBoolean("passwordGeneratorBigChars", enabled);
    }

    public boolean getPasswordGeneratorSmallChars() {
        return prefs.getBoolean("passwordGeneratorSmallChars", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorSmallChars(boolean enabled) {
        writeBoolean("passwordGeneratorSmallChars", enabled);
    }

    public boolean getPasswordGeneratorExclude() {
        return prefs.getBoolean("passwordGeneratorExclude", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorExclude(boolean enabled) {
        writeBoolean("passwordGeneratorExclude", enabled);
    }

    public boolean getPasswordGeneratorExcludeSimilar() {
        return prefs.getBoolean("passwordGeneratorExcludeSimilar", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorExcludeSimilar(boolean enabled) {
        writeBoolean("passwordGeneratorExcludeSimilar", enabled);
    }

    public boolean getPasswordGeneratorExcludeCustom() {
        return prefs.getBoolean("passwordGeneratorExcludeCustom", false);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorExcludeCustom(boolean enabled) {
        writeBoolean("passwordGeneratorExcludeCustom", enabled);
    }

    public String getPasswordGeneratorExcludeCharacters() {
        return prefs.getString("passwordGeneratorExcludeCharacters", "");
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorExcludeCharacters(String excluded) {
        writeString("passwordGeneratorExcludeCharacters", excluded);
    }

    public boolean getPasswordGeneratorGroupSimilar() {
        return prefs.getBoolean("passwordGeneratorGroupSimilar", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorGroupSimilar(boolean group) {
        writeBoolean("passwordGeneratorGroupSimilar", group);
    }

    public boolean getPasswordGeneratorNumeric() {
        return prefs.getBoolean("passwordGeneratorNumeric", true);
    }

    public boolean getPasswordGeneratorSpecial() {
        return prefs.getBoolean("passwordGeneratorSpecial", true);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorNumeric(boolean enabled) {
        writeBoolean("passwordGeneratorNumeric", enabled);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorSpecial(boolean enabled) {
        writeBoolean("passwordGeneratorSpecial", enabled);
    }

    public int getPasswordGeneratorLength() {
        // Values from this setter are stored without range checks, so the generator receives
        // whatever was last written.
        return prefs.getInt("passwordGeneratorLength", 8);
    }

    @SuppressLint("CommitPrefEdits")
    public void setPasswordGeneratorLength(int length) {
        writeInt("passwordGeneratorLength", length);
    }


    /**
     * Produced only by getLabelMode from the stored integer.
     */
    public enum LabelMode {
        LABEL, DISABLED
    }

    /**
     * Produced only by getAppTheme from the stored theme string.
     */
    public enum ThemeMode {
        AWALLET_SYSTEM_DEFAULT, AWALLET_DARK, AWALLET_LIGHT
    }
}
