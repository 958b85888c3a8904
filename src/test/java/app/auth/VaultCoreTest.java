/*
 * Robolectric tests of the vault lifecycle through VaultManager: create, save, lock and reopen,
 * change of algorithm or password, backup export and restore, CSV export and import, the backup
 * broadcast, and reset. Each test starts with no vault after reset and builds one through choose,
 * which repeats the password screen's steps. dump turns a whole repository into one string, so
 * equality of dumps before and after an operation shows that no data changed. reopen locks and
 * reloads with a given password.
 */
package app.auth;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import app.cipher.Algorithm;
import app.cipher.KeyMode;
import app.crypto.CryptoRegistry;
import csv.ImportException;
import csv.ImportException.ErrorType;
import csv.ImportResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import model.Category;
import model.CategoryEntry;
import model.CategoryRepository;

import org.elbetra.Vaults;
import org.elbetra.broadcast.DoDataBackupBroadcastReceiver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VaultCoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VaultManager manager = VaultManager.getInstance();

    @Before
    public void startWithoutVault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        manager.reset(context, false); // the app's singletons outlive a test in the sandbox
    }

    /** The steps of ChoosePasswordActivity: a new vault, or the current one under a new password. */
    private void choose(String password, Algorithm algorithm) {
        // The registry from getPassword is the manager's own, so the password and spec set here
        // are what storeData encrypts with.
        CryptoRegistry registry = manager.getPassword();
        registry.clear();
        registry.setPassword(password, null);
        registry.setSpec(algorithm);
        // Seeds the sample categories before storing; the tests below count six of them.
        manager.seedDefaults(context);
        manager.storeData(context, registry, false);
        manager.setPasswordValue(registry);
        // Cleared after use; the manager keeps what setPasswordValue took from it.
        registry.clear();
    }

    /**
     * Adds one entry to the second category, filling fields 0 and 2; the second value holds a
     * newline, angle brackets, an ampersand and quotes, so it must survive save, load and CSV
     * unchanged.
     */
    private Category secondWithEntry(String value) {
        Category category = manager.getVault().getCategories().get(1);
        CategoryEntry entry = new CategoryEntry(category);
        entry.getValues().put(category.getFields().get(0), value);
        entry.getValues().put(category.getFields().get(2), "line 1\nline <2> & \"3\"");
        category.getEntries().add(entry);
        manager.save(context);
        return category;
    }

    /**
     * The string joins each category's id, name, image, color and field list, then for each entry
     * every field's hidden flag and value, and finally the sync level, so a change to any of these
     * changes the dump.
     */
    private static String dump(CategoryRepository repo) {
        StringBuilder sb = new StringBuilder();
        for (Category c : repo.getCategories()) {
            sb.append(c.getId()).append(c.getName()).append(c.getImageUri()).append(c.getImageColor()).append(c.getFields());
            for (CategoryEntry e : c.getEntries()) {
                for (int i = 0; i < c.getFields().size(); i++) {
                    sb.append(c.getFields().get(i).isHidden()).append(e.getValues().get(c.getFields().get(i)));
                }
            }
        }
        return sb.append(repo.getSyncLevel().getLevel()).toString();
    }

    /**
     * Locking first makes loadData really decrypt from the file instead of finding the vault
     * already open.
     */
    private boolean reopen(String password) throws Exception {
        manager.lock(context);
        return manager.loadData(context, password);
    }

    @Test
    public void newVaultReopensWithItsPasswordOnly() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        secondWithEntry("my card");
        byte[] saved = Files.readAllBytes(manager.getStoredFile(context).toPath());
        manager.save(context);
        byte[] again = Files.readAllBytes(manager.getStoredFile(context).toPath());
        // Bytes 88 to 119 of the stored file differ between two saves of unchanged data.
        assertFalse(Arrays.equals(Arrays.copyOfRange(saved, 88, 120), Arrays.copyOfRange(again, 88, 120)));
        List<Category> categories = manager.getVault().getCategories();
        assertEquals(6, categories.size());
        assertEquals(9, Category.findByName(SampleCategories.cardCategory, categories).getFields().size());
        String before = dump(manager.getVault());

        // A wrong password fails and leaves the manager with no password.
        assertFalse(reopen("wrong"));
        assertFalse(manager.hasPassword());
        assertTrue(reopen("secret12"));
        assertEquals(before, dump(manager.getVault()));
        assertEquals(Algorithm.defaultSpec().toString(), manager.getKeyDerivation().toString());
        assertTrue(manager.isUnlocked(context));
    }

    @Test
    public void changeOfAlgorithmOrPasswordKeepsTheData() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        secondWithEntry("kept");
        String before = dump(manager.getVault());
        int count = 0;
        int dynamic = 0;
        // Every available spec is tried in turn, each under its own password "pw0", "pw1" and so
        // on, re-encrypting the same data.
        for (Algorithm algorithm : CryptoRegistry.getInstance().getAllSpecs()) {
            choose("pw" + count, algorithm);
            assertTrue(algorithm.toString(), reopen("pw" + count));
            assertEquals(algorithm.getTransformation(), manager.getKeyDerivation().getTransformation());
            assertEquals(algorithm.getKeyLength().getBits(), manager.getKeyDerivation().getKeyLength().getBits());
            assertEquals(before, dump(manager.getVault()));
            dynamic += algorithm.getKeyMode() == KeyMode.DYNAMIC ? 1 : 0;
            count++;
        }
        // The specs must include at least one DYNAMIC key mode and at least one other, which also
        // makes count at least 2.
        assertTrue(dynamic > 0 && dynamic < count);
        // After the loop the vault is under the last password, and since count is at least 2 that
        // is not "pw0", so this must fail.
        assertFalse(reopen("pw0"));
    }

    @Test
    public void backupIsExportedAndRestoredLocked() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        String before = dump(manager.getVault());
        assertFalse(manager.hasBackup(context));
        assertTrue(manager.exportBackup(context));
        assertTrue(manager.hasBackup(context));
        File backup = new File(manager.getDataPath(context));
        // The exported backup is a byte-for-byte copy of the stored vault file.
        assertArrayEquals(Files.readAllBytes(manager.getStoredFile(context).toPath()), Files.readAllBytes(backup.toPath()));

        secondWithEntry("after backup");
        // Restoring replaces the vault with the backup and leaves it locked; the entry added after
        // the backup is gone, so the dump matches the earlier one.
        assertTrue(manager.restoreBackup(context));
        assertFalse(manager.hasPassword());
        assertTrue(manager.loadData(context, "secret12"));
        assertEquals(before, dump(manager.getVault()));
    }

    @Test
    public void csvExportThenImportMergesByName() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        Category category = secondWithEntry("a, \"quoted\" name");
        assertTrue(manager.exportFile(context));
        File dir = new File(manager.getBackupPath(context));
        // Export writes one file per category, named after it.
        byte[] bytes = Files.readAllBytes(new File(dir, category.getName() + ".csv").toPath());
        String text = new String(bytes, StandardCharsets.UTF_8);
        assertEquals(6, dir.list().length);
        // 0xEF is the first byte of the UTF-8 byte order mark that starts the file.
        assertEquals((byte) 0xEF, bytes[0]);
        assertTrue(text.startsWith("\uFEFF" + category.getFields().get(0).getName() + ","));
        // After a CRLF line end, a value with a comma and quotes is written in quotes with each
        // inner quote doubled.
        assertTrue(text.contains("\r\n\"a, \"\"quoted\"\" name\","));

        // A seventh file, in UTF-16LE with a byte order mark and a quoted value spanning two
        // lines, checks that import detects the encoding and keeps line breaks inside quotes.
        write(new File(dir, "New.csv"), "\uFEFFName,Code\r\nfirst,1\r\n\"second\nline\",2\r\n", "UTF-16LE");
        String dumpBefore = dump(manager.getVault());
        // Counting the process's open files before and after shows that import closes every stream
        // it opens.
        int open = Vaults.openFiles();
        ImportResult result = manager.loadDocument(context);
        assertEquals(open, Vaults.openFiles());
        // Six exported categories plus New give 7; the six whose names match existing ones are
        // marked as replacements.
        assertEquals(7, result.categories.size());
        assertEquals(6, result.replacedCategories.size());
        // loadDocument only parses; the vault is unchanged until saveDocument applies the result.
        assertEquals(dumpBefore, dump(manager.getVault()));
        manager.saveDocument(result, context);
        assertTrue(reopen("secret12"));
        List<Category> categories = manager.getVault().getCategories();
        assertEquals(7, categories.size());
        Category imported = Category.findByName("New", categories);
        assertEquals("second\nline", imported.getEntries().get(1).toString());
        // The new category's id equals its position in the list.
        assertEquals(categories.indexOf(imported), imported.getId());
        Category merged = Category.findByName(category.getName(), categories);
        // A category merged by name keeps its old id, and its entry text comes back after CSV
        // quoting and unquoting.
        assertEquals(category.getId(), merged.getId());
        assertEquals("a, \"quoted\" name", merged.getEntries().get(0).toString());
    }

    private static void write(File file, String text, String charset) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(charset));
        out.close();
    }

    /**
     * Empties the export folder, writes each given text as c0.csv, c1.csv and so on, and expects
     * loadDocument to throw an ImportException of exactly that type; fail names the type if
     * nothing was thrown.
     */
    private void expectImportError(ErrorType type, String... files) throws IOException {
        File dir = new File(manager.getBackupPath(context));
        for (File old : dir.listFiles()) {
            old.delete();
        }
        for (int i = 0; i < files.length; i++) {
            write(new File(dir, "c" + i + ".csv"), files[i], "UTF-8");
        }
        try {
            manager.loadDocument(context);
            fail(type.name());
        } catch (ImportException e) {
            assertEquals(type, e.getErrorType());
        }
    }

    @Test
    public void badCsvFilesReportTheirErrorType() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        assertTrue(manager.exportFile(context));
        StringBuilder manyFields = new StringBuilder("f");
        StringBuilder manyLines = new StringBuilder("a\n");
        // 601 passes give a header of 602 fields and a file of a header plus 601 data lines.
        for (int i = 0; i <= 600; i++) {
            manyFields.append(",f").append(i);
            manyLines.append("x\n");
        }
        char[] longText = new char[2001];
        Arrays.fill(longText, 'v');
        // No texts given, so the folder holds no CSV files at all.
        expectImportError(ErrorType.NO_CSV_FILES);
        expectImportError(ErrorType.MISSING_HEADER, "");
        // The middle header name between two commas is empty.
        expectImportError(ErrorType.EMPTY_HEADER, "a,,b\n");
        // The third line has one value under two headers.
        expectImportError(ErrorType.INVALID_LINE_SIZE, "a,b\n1,2\n3\n");
        // A first column holding only a space counts as empty.
        expectImportError(ErrorType.EMPTY_FIRST_COLUMN, "a,b\n ,2\n");
        expectImportError(ErrorType.MAX_FIELDS, manyFields.toString());
        // A single header of 201 characters, then a value of 2001 characters on the next line.
        expectImportError(ErrorType.MAX_HEADER_LENGTH, new String(longText, 0, 201));
        expectImportError(ErrorType.MAX_VALUE_LENGTH, "a\n" + new String(longText) + "\n");
        expectImportError(ErrorType.MAX_ENTRIES, manyLines.toString());
        String[] many = new String[45];
        Arrays.fill(many, "a\n");
        // 45 files, each with just a one-field header.
        expectImportError(ErrorType.MAX_CATEGORIES, many);
    }

    @Test
    public void backupBroadcastExportsOnlyForItsAction() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        // Called directly with another action, the receiver exports nothing.
        new DoDataBackupBroadcastReceiver().onReceive(context, new Intent("org.elbetra.broadcast.Other"));
        assertFalse(manager.hasBackup(context));
        // Sent with the package set and delivered when the main looper idles, the right action
        // does export a backup.
        context.sendBroadcast(new Intent("org.elbetra.broadcast.DataBackup").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(manager.hasBackup(context));
    }

    @Test
    public void resetDeletesVaultAndOptionallyBackupAndResetsWarnings() throws Exception {
        choose("secret12", Algorithm.defaultSpec());
        assertTrue(manager.exportBackup(context));
        AppPreferences.getInstance().setCategoryEditorWarn(false);
        manager.reset(context, false);
        assertFalse(manager.hasStoredVault(context));
        assertFalse(manager.hasPassword());
        assertTrue(manager.hasBackup(context));
        assertTrue(AppPreferences.getInstance().getCategoryEditorWarn());
        manager.reset(context, true);
        assertFalse(manager.hasBackup(context));
    }
}
