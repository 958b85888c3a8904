/*
 * Central entry point for the encrypted data vault, held as a replaceable singleton. setInstance
 * installs a subclass, which supplies the backend, and initialize must then run before other
 * methods, since it fills the fields most of them use and selects the Authenticator. Data work is
 * passed to VaultStore, the session password to CryptoRegistry and file locations to
 * StorageDirectories. The manager adds the checks around them, such as requiring a password and
 * mounted external storage, and launches the setup, algorithm choice and unlock screens.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.elbetra.ui.ChooseAlgorithmBeginActivity;
import org.elbetra.ui.ThemedActivity;
import org.elbetra.ui.UnlockActivity;

import app.crypto.CryptoRegistry;
import app.crypto.InstallVerifier;
import app.crypto.SecureStorage;
import model.CategoryRepository;
import app.events.LockListener;
import app.cipher.Algorithm;
import app.cipher.BlockMode;
import app.cipher.CipherAlgorithm;
import app.cipher.KeyLength;
import helper.AppExitHelper;
import prefs.AlgorithmPrefs;
import app.services.Backend;
import csv.ImportException;
import csv.ImportResult;

/**
 * Helper class for handling application data.
 */
public abstract class VaultManager {
  /**
   * Set by setInstance; getInstance returns null until then.
   */
  private static VaultManager instance;
  private VaultStore store;

  /**
   * Taken from SecureStorage.INSTANCE; canUseFingerprint asks whether it is available.
   */
  private SecureStorage timer;

  private Backend backend;

  private CryptoRegistry password;

  /**
   * Verified once in initialize; canUseFingerprint requires the install to be verified.
   */
  private InstallVerifier platform;
  private AppPreferences appSettings;
  private StorageDirectories storageDirectories;
  private LockListener listener;

  protected VaultManager() {

  }

  /**
   * Clears the algorithm choices and turns change mode off before opening setup, unlike
   * chooseAlgorithm, which turns it on.
   */
  private void openSetupActivity(@NonNull Context context) {
    final AlgorithmPrefs prefs = AlgorithmPrefs.getInstance();
    prefs.clear();
    prefs.setChangeMode(false);
    startActivity(context, AppExitHelper.getInstance().getSetupActivity());
  }

  public static void setInstance(VaultManager instance) {
    VaultManager.instance = instance;
  }

  private void startActivity( @NonNull Context context, Class<? extends ThemedActivity> cls) {
    context.startActivity(new Intent(context, cls));
  }

  private File getDataFile(@NonNull Context context) {
    // data.crypt in the StorageDirectories location is the external backup that hasBackup,
    // restoreBackup, exportBackup and reset use.
    return storageDirectories.fileIn(context, "data.crypt");
  }

  /**
   * Gets the wallet manager instance.
   *
   * @return an instance of this manager.
   */
  public static VaultManager getInstance() {
    return instance;
  }

  /**
   * Writes document based data into the database and saves it with the current password.
   *
   * @param doc     the document to store.
   * @param context a context to use.
   */
  public void saveDocument( @NonNull final ImportResult doc,  @NonNull final Context context) {
    // Nothing is merged or saved without a password and mounted storage. Otherwise the merged data
    // is saved with the session password.
    if (canStore()) {
      store.writeDocument(doc);
      save(context);
    }
  }

  /**
   * Checks if this manager can store database based data to a file.
   *
   * @return true if data can be stored.
   */
  public boolean canStore() {
    return hasPassword() && storageDirectories.isExternalMounted();
  }

  /**
   * Authenticator.initialize runs last because FingerprintBiometric later calls canUseFingerprint,
   * which reads backend, timer and platform set here.
   */
  public void initialize( @NonNull Context context) {
    this.platform = InstallVerifier.INSTANCE;
    this.platform.verify(context);
    this.store = VaultStore.getInstance();
    this.storageDirectories = StorageDirectories.getInstance();
    this.password = CryptoRegistry.getInstance();
    this.appSettings = AppPreferences.getInstance();
    this.backend = createBackend(context);
    this.timer = SecureStorage.INSTANCE;

    Authenticator.initialize(context);
  }

  public boolean canUseFingerprint() {
    // Fingerprint use is allowed when either the backend or the secure storage is available, and
    // only on a verified install.
    return (backend.isEnabled() || timer.isAvailable()) && platform.isVerified();
  }

  /**
   * Checks if the current store has a password set.
   *
   * @return true if a password is set.
   */
  public boolean hasPassword() {
    return password.isPasswordSet();
  }

  public void lock(@NonNull final Context context) {
    clearSession(context, true);
  }

  /**
   * Clears the session password and cached data. With broadcast false, as in restoreBackup and
   * reset, no listener is told.
   */
  public void clearSession(@NonNull final Context context, final boolean broadcast) {
    password.clear();
    this.store.clearCache();
    // Only the broadcasting path, used by lock, notifies, and only when a listener is set.
    if (broadcast && this.listener != null) {
      this.listener.onLocked(context);
    }
  }

  /**
   * Reads a document from the export file.
   *
   * @param context a context to use.
   * @return a parsed document.
   */
  public ImportResult loadDocument( @NonNull final Context context)
          throws ImportException {
    // file stays null if creating the CSV directory throws, so the ImportException may carry a
    // null file.
    File file = null;
    try {
      file = storageDirectories.ensureCsvDirectory(context);
      return this.store.readDocument(file);
    } catch (IOException ex) {
      throw new ImportException(ImportException.ErrorType.IO_EXCEPTION, file, ex);
    }
  }

  /**
   * Restores only when a readable backup exists. In every case the session is then cleared,
   * leaving no password set.
   */
  public boolean restoreBackup( @NonNull final Context context) {
    boolean loaded = false;
    if (hasBackup(context)) {
      final File file = getDataFile(context);
      if (file.exists()) {
        try {
          this.store.importFile(context, file);
          loaded = true;
        } catch (IOException e) {
          loaded = false;
        }
      }
    }
    clearSession(context, false);
    return loaded;
  }

  public boolean hasBackup(@NonNull final Context context) {
    boolean valid = false;
    // A backup counts only when external storage is mounted and data.crypt there exists and is
    // readable.
    if (storageDirectories.isExternalMounted()) {
      final File file = this.storageDirectories.fileIn(context, "data.crypt");
      if (file.exists() && file.canRead()) {
        valid = true;
      }
    }
    return valid;
  }


  /**
   * Stores any present database with the current password.
   *
   * @param context a context to use.
   */
  public void save(@NonNull final Context context) {
    storeData(context, password, true);
  }

  public void storeData( @NonNull Context context, @NonNull CryptoRegistry password, boolean checkActivity) {
    // With checkActivity true, saving is skipped when ActivityTracker reports that a lock is
    // required; save always passes true.
    if (checkActivity && ActivityTracker.getInstance().checkLockRequired(context)) {
      return;
    }
    store.save(context, password);
  }

  public boolean loadData( @NonNull Context context, @NonNull String passwordText)
          throws app.crypto.KeyFailureException, app.crypto.KeyUnavailableException {
    // On success VaultStore copies the password used into the session registry.
    return store.load(context, passwordText);
  }

  /**
   * Adds default data to the database if it has no categories.
   *
   * @param context a context to use.
   */
  public void seedDefaults( @NonNull final Context context) {
    final CategoryRepository db = store.getDatabase();
    if (db.getCategories().isEmpty()) {
      SampleCategories.getInstance().addAllSamples(context, db);
    }
  }

  public void setPasswordValue(@NonNull final CryptoRegistry password) {
    // Copies values into the held registry rather than replacing the reference.
    this.password.copyFrom(password);
  }

  public boolean exportBackup(@NonNull final Context context) {
    // Exports only when external storage is mounted and internal data exists; an I/O failure
    // returns false.
    if (this.hasStoredData(context)) {
      try {
        final File file = storageDirectories.fileIn(context, "data.crypt");
        store.exportFile(context, file);
        return true;
      } catch (IOException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * @param context a context to use.
   * @return true if database based data is stored on a file, and a password is set.
   */
  public boolean isUnlocked(@NonNull final Context context) {
    return hasPassword() && hasStoredData(context);
  }

  public boolean hasStoredData( @NonNull final Context context) {
    return storageDirectories.isExternalMounted() && hasStoredVault(context);
  }

  public void bindActivity(@NonNull Activity activity) {
    this.backend.bind(activity);
  }

  public void chooseAlgorithm(@NonNull Context context) {
    final AlgorithmPrefs prefs = AlgorithmPrefs.getInstance();
    prefs.clear();
    prefs.setChangeMode(true);
    startActivity(context, ChooseAlgorithmBeginActivity.class);
  }

  public boolean ensureSetup(@NonNull Context context) {
    // With no stored vault the setup screen opens and false is returned.
    if (!hasStoredVault(context)) {
      openSetupActivity(context);
      return false;
    }
    return true;
  }

  /**
   * Returns true only when a vault exists and a password is set. Otherwise it starts setup, or the
   * unlock screen for result with requestCode, and returns false.
   */
  public boolean requireUnlock(@NonNull Activity activity, int requestCode) {
    if (!ensureSetup(activity)) {
      return false;
    }
    if (!password.isPasswordSet()) {
      activity.startActivityForResult(
              new Intent(activity, UnlockActivity.class), requestCode);
      return false;
    }

    return true;
  }

  public void clearClipboard(@NonNull Context context) {
    final ClipboardManager cm =
            (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
    // Replaces clipboard text with a single space; an empty clipboard is left alone.
    if (cm.hasText()) {
      cm.setText(" ");
    }
  }

  public CryptoRegistry getPassword() {
    // Callers get a copy, so changing it does not touch the session password.
    return password.copy();
  }

  protected abstract Backend createBackend(Context context);

  public boolean hasStoredVault(@NonNull final Context context) {
    return this.store.exists(context);
  }

  /**
   * Deletes internal data, and the external backup only when asked and mounted. It then clears the
   * session without broadcast and resets warnings and the failed-unlock count.
   */
  public void reset(@NonNull final Context context, final boolean deleteExternal) {
    store.delete(context);
    if (deleteExternal && storageDirectories.isExternalMounted()) {
      final File file = getDataFile(context);
      if (file.exists()) {
        file.delete();
      }
    }
    clearSession(context, false);
    appSettings.resetWarnings();
    appSettings.setFailedUnlocks(0);
  }

  public boolean exportFile(@NonNull final Context context) {
    if (canWriteFile()) {
      try {
        final File file = storageDirectories.ensureCsvDirectory(context);
        this.store.writeFile(file);
        return true;
      } catch (IOException e) {
        return false;
      }
    }
    return false;
  }

  public boolean canWriteFile() {
    // Same condition as canStore.
    return hasPassword() && storageDirectories.isExternalMounted();
  }

  public boolean hasMissingSamples(Context context) {
    // True when any sample category is absent from the current database.
    return !SampleCategories.getInstance().hasAllSamples(context, store.getDatabase());
  }

  public Algorithm getKeyDerivation() {
    return password.getCipherSpec();
  }

  public Map<BlockMode, Map<KeyLength, Algorithm>> getSpecsByAlgorithm(CipherAlgorithm cipher) {
    return password.getSpecsByAlgorithm(cipher);
  }

  public String getDataPath(final Context context) {
    return getDataFile(context).getAbsolutePath();
  }

  public String getBackupPath(final Context context) {
    return storageDirectories.csvDirectory(context).getAbsolutePath();
  }

  public CategoryRepository getVault() {
    // Refuses access to the data while no password is set.
    if (!hasPassword()) {
      throw new IllegalStateException("Password is not set.");
    }
    return this.store.getDatabase();
  }

  public File getStoredFile(Context context) {
    return store.getFile(context);
  }

  public boolean isSecureSupported() {
    return false;
  }
}
