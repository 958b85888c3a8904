/*
 * Holds the decrypted category data in memory and the encrypted data.crypt file on disk, as a
 * single instance. Saving writes the data as XML, gzips it, encrypts it with the given password
 * registry and writes the file. Loading reads the file and decrypts it with a copy of the shared
 * password registry; only on success does it replace the cached data and copy that registry back.
 * CSV import and export work on the cached data, which is created empty on first use and dropped
 * on lock or delete. The listener is told after each save or file import.
 */
package app.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParserException;

import app.crypto.ArchiveEncryptor;
import app.crypto.CryptoRegistry;
import model.CategoryRepository;
import app.events.DataChangeListener;
import app.io.FileCopy;
import app.storage.DataFileWriter;
import app.storage.DataFiles;
import csv.CsvImporter;
import csv.CsvExporter;
import csv.ImportResult;
import app.xml.DatabaseXmlWriter;

/**
 * Class for handling the secure data.
 */
public final class VaultStore {
  private static final VaultStore INSTANCE;

  static {
    INSTANCE = new VaultStore();
  }

  /**
   * listener starts as this no-op, so onDataChanged calls need no null check.
   */
  private final DataChangeListener noOpListener;

  private final DataFiles fileStorage;

  private final EncryptedFileReader fileReader;

  private final DataFileWriter fileWriter;

  private final ArchiveEncryptor encryptor;

  private final CsvExporter writer;

  private final CsvImporter reader;

  /**
   * Shared session password; loads work on a copy and copy back only after success.
   */
  private final CryptoRegistry passwordManager;

  private CategoryRepository vault;

  private DataChangeListener listener;

  private VaultStore() {
    this.noOpListener = new NoOpListener();
    this.fileStorage = new DataFiles();
    this.fileReader = new EncryptedFileReader();
    this.fileWriter = new DataFileWriter();
    this.encryptor = new ArchiveEncryptor();
    this.writer = new CsvExporter();
    this.reader = new CsvImporter();
    this.passwordManager = CryptoRegistry.getInstance();
    this.listener = this.noOpListener;
  }

  private void saveSyncLevel() {
    final int level = getDatabase().getSyncLevel().getLevel();
    // Negative sync levels are not persisted.
    if (level >= 0) {
      AppPreferences.getInstance().setSyncedLevel(level);
    }
  }

  private void setPassword( @NonNull final CryptoRegistry password) {
    this.passwordManager.copyFrom(password);
    saveSyncLevel();
  }

  public static boolean isValidFileSize(long sz) {
    // Accepts 104 to 1048576 bytes in multiples of 8: 104 and 112 pass, 96 is below the minimum,
    // and 110 is not a multiple of 8.
    return sz >= 104 && sz <= 1048576 && (sz % 8) == 0;
  }

  public static VaultStore getInstance() {
    return INSTANCE;
  }

  private byte[] readEncrypted( @NonNull final Context context) throws app.crypto.KeyFailureException {
    // A read failure becomes KeyFailureException, so load callers handle a single failure type.
    try {
      return readFile(context);
    } catch (IOException e) {
      throw new app.crypto.KeyFailureException("Problem reading data", e);
    }
  }

  synchronized void exportFile( @NonNull final Context context, @NonNull final File dest) throws IOException {
    final File file = getFile(context);
    // Copies the encrypted internal file as it is, so the backup stays encrypted.
    FileCopy.copy(file, dest, false);
  }

  /* package */ void clearCache() {
    // After this, getDatabase returns a new empty repository until data is loaded.
    this.vault = null;
  }

  synchronized void delete( @NonNull Context context) {
    this.vault = null;
    this.fileStorage.delete("data.crypt", context);
  }

  synchronized boolean exists(@NonNull Context context) {
    return this.fileStorage.exists("data.crypt", context);
  }

  synchronized void writeFile(@NonNull File dest) throws IOException {
    writer.exportToDirectory(getDatabase(), dest);
  }

  /* package */ @NonNull
  CategoryRepository getDatabase() {
    // Lazily creates an empty repository. This method is not synchronized itself and is reached
    // from both synchronized and unsynchronized callers.
    if (vault == null) {
      vault = new CategoryRepository();
    }
    return vault;
  }

  synchronized @NonNull
  File getFile(@NonNull Context context) {
    return this.fileStorage.getFile("data.crypt", context);
  }

  synchronized void writeDocument( @NonNull ImportResult doc) {
    this.reader.mergeAll(doc, getDatabase());
  }

  synchronized @NonNull
  ImportResult readDocument(@NonNull File src) throws csv.ImportException {
    return reader.importFromDirectory(src, getDatabase());
  }

  @NonNull
  public synchronized byte[] readFile(@NonNull Context context) throws IOException {
    return fileStorage.read("data.crypt", context);
  }

  public synchronized void importFile(@NonNull Context context, @NonNull File file)
          throws IOException {
    // Replaces the internal file and notifies the listener; the cached data is not reloaded here.
    FileCopy.copyReplacing(file, getFile(context));
    listener.onDataChanged(context);
  }

  synchronized void save(@NonNull Context context, @NonNull CryptoRegistry password) {
    // A save without a password fails before anything is serialised.
    if (!password.isPasswordSet()) {
      throw new IllegalStateException("Password not set when storing data.");
    }
    byte[] data;
    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      final GZIPOutputStream gos = new GZIPOutputStream(os);
      new DatabaseXmlWriter().write(getDatabase(), gos);
      // Closing the gzip stream finishes the compressed data before the bytes are taken.
      gos.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (XmlPullParserException e) {
      throw new RuntimeException(e);
    }

    data = os.toByteArray();
    try {
      // The compressed XML is encrypted with the registry passed in, not necessarily the shared
      // one.
      data = encryptor.encryptArchive(data, password);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
    try {
      writeEncrypted(context, data);
    } catch (Exception e) {
      // writeEncrypted may throw an IOException it does not declare
      if (e instanceof IOException) {
        throw new RuntimeException(e);
      }
      throw e;
    }
    // The listener is notified only after the write succeeded.
    listener.onDataChanged(context);
  }

  boolean loadWithPassword( @NonNull String passwordText, @NonNull CryptoRegistry password, byte[] databytes)
          throws app.crypto.KeyUnavailableException {
    final CategoryRepository db = fileReader.loadFile(passwordText, password, databytes);

    // On a null result the cached data is left as it was and false is returned.
    if (db != null) {
      vault = db;
      return true;
    }
    return false;
  }

  boolean loadEncrypted(byte[] keyData, CryptoRegistry password, byte[] fileBytes )
          throws app.crypto.KeyUnavailableException {
    final CategoryRepository db = fileReader.loadFromBytes(keyData, password, fileBytes);
    if (db != null) {
      vault = db;
      return true;
    }
    return false;
  }

  public boolean load(@NonNull Context context, @NonNull String passwordText)
          throws app.crypto.KeyFailureException, app.crypto.KeyUnavailableException {
    // Loads with a copy, so a failed attempt leaves the shared registry unchanged.
    return loadWithKey(context, passwordText, this.passwordManager.copy());
  }

  /* package */ boolean loadWithKey(@NonNull Context context, @NonNull String passwordText, CryptoRegistry password)
          throws app.crypto.KeyFailureException, app.crypto.KeyUnavailableException {
    final byte[] encrypted = readEncrypted(context);

    final boolean loaded = loadWithPassword(passwordText, password, encrypted);
    if (loaded) {
      // On success the shared registry takes the copy's values and the sync level is saved.
      setPassword(password);
    }
    return loaded;
  }

  public boolean loadFromBytes(@NonNull Context context, byte[] keyData)
          throws app.crypto.KeyFailureException, app.crypto.KeyUnavailableException {
    final CryptoRegistry password = passwordManager.copy();
    final byte[] fileBytes = readEncrypted(context);
    // Same flow as loadWithKey, but the file is opened with the given key bytes instead of a typed
    // password.
    final boolean loaded = loadEncrypted(keyData, password, fileBytes);
    if (loaded) {
      setPassword(password);
    }
    return loaded;
  }

  public synchronized void writeEncrypted(@NonNull Context context, byte[] encrypted) {
    fileWriter.write(encrypted, "data.crypt", context);
  }

  private static final class NoOpListener implements DataChangeListener {
    @Override
    public void onDataChanged(@NonNull Context context) {
    }
  }
}
