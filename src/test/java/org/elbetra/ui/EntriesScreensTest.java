/*
 * Robolectric tests for the category list, the entries list, and the entry viewer and editor.
 * Before each test, a new vault's categories are sorted, the first category is emptied, and its
 * second field is marked hidden. Entries are added through addEntry into that first category, and
 * screens are opened on category 0, entry 0. The tests check sort order and section letters, the
 * 600-entry limit, masking and copying of hidden values, created and modified times, and the
 * confirmations shown before back, delete and copy.
 */
package org.elbetra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.auth.AppPreferences;
import app.auth.VaultManager;

import java.util.Date;
import java.util.List;

import model.Category;
import model.CategoryEntry;

import org.junit.Before;
import org.elbetra.Vaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class EntriesScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Category> categories;
    private Category category;

    @Before
    public void createVault() {
        VaultManager manager = VaultManager.getInstance();
        Vaults.createOpen(context);
        categories = manager.getVault().getCategories();
        Category.sort(categories);
        category = categories.get(0);
        category.getEntries().clear();
        // Hiding field 1 is what makes the second value masked in the viewer and guarded when
        // copied.
        category.getFields().get(1).setHidden(true);
    }

    /**
     * Values fill fields by position. The entry is returned so a test can set dates on it.
     */
    private CategoryEntry addEntry(String... values) {
        CategoryEntry entry = new CategoryEntry(category);
        for (int i = 0; i < values.length; i++) {
            entry.getValues().put(category.getFields().get(i), values[i]);
        }
        category.getEntries().add(entry);
        return entry;
    }

    /**
     * Every screen opened here must not finish during setup. A screen that closes itself at once
     * fails the test at this point.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private <T extends Activity> T startEntry(Class<T> type, boolean isNew) {
        return start(type, new Intent(context, type).putExtra("isNew", isNew).putExtra("categoryIndex", 0)
                .putExtra("categoryEntryIndex", 0));
    }

    /**
     * Returns null when nothing was started, which is how the tests show that a click was refused.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Sends only an ACTION_UP at (0, 0), with no preceding ACTION_DOWN; the viewer's tap handling
     * reacts to that alone.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Row indices count table children, so the caller picks the child that holds the ValueView.
     */
    private static void setValue(TableLayout table, int row, String value) {
        ((EditText) table.getChildAt(row).findViewById(IdRes.ValueView)).setText(value);
    }

    @Test
    public void categoriesListSortedOpensEntriesOrOffersEditorWhenEmpty() {
        CategoriesActivity activity = start(CategoriesActivity.class, new Intent(context, CategoriesActivity.class));
        ListView list = activity.findViewById(IdRes.categories_list);
        assertEquals(categories.size(), list.getCount());
        for (int i = 1; i < list.getCount(); i++) {
            String previous = ((Category) list.getItemAtPosition(i - 1)).getName();
            // Category names must be in ascending order without regard to case.
            assertTrue(previous.compareToIgnoreCase(((Category) list.getItemAtPosition(i)).getName()) <= 0);
        }
        // Position 2 in the sorted list must open the entries screen for categories.get(2), which
        // holds only because setUp sorted the same list.
        shadowOf(list).performItemClick(2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        EntriesActivity entries = start(EntriesActivity.class, next);
        assertTrue(((TextView) entries.findViewById(IdRes.title)).getText().toString()
                .contains(categories.get(2).getName()));

        categories.clear();
        activity = start(CategoriesActivity.class, new Intent(context, CategoriesActivity.class));
        View empty = ((ListView) activity.findViewById(IdRes.categories_list)).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        ((ViewGroup) empty).getChildAt(1).performClick();
        assertEquals(CategoriesEditorActivity.class.getName(), started(activity));
        // With no categories at all, the entries screen still opens. Adding starts nothing, and a
        // search request is still accepted.
        EntriesActivity noCategories = start(EntriesActivity.class, new Intent(context, EntriesActivity.class).putExtra("categoryIndex", 0));
        noCategories.findViewById(IdRes.add_entry_button).performClick();
        assertNull(started(noCategories));
        assertTrue(noCategories.onSearchRequested());
    }

    @Test
    public void entriesListSortedWithSectionsAddsAndOpensEntries() {
        addEntry("beta");
        addEntry("alpha");
        addEntry("Apple");
        EntriesActivity activity = start(EntriesActivity.class, new Intent(context, EntriesActivity.class).putExtra("categoryIndex", 0));
        ListView list = activity.findViewById(IdRes.entries_list);
        // Sorting ignores case: alpha, Apple, beta. "alpha" and "Apple" share section A, so the
        // only sections are A and B.
        assertEquals("alpha", list.getItemAtPosition(0).toString());
        assertEquals("beta", list.getItemAtPosition(2).toString());
        assertArrayEquals(new Object[] {'A', 'B'}, ((SectionIndexer) list.getAdapter()).getSections());

        activity.findViewById(IdRes.add_entry_button).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailsEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("isNew", false));

        shadowOf(list).performItemClick(1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailsViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Clicking list position 1 (Apple) sends 1 as categoryEntryIndex.
        assertEquals(1, viewer.getIntExtra("categoryEntryIndex", -1));
    }

    @Test
    public void addingRefusedAt600Entries() {
        for (int i = 0; i < 600; i++) {
            addEntry("e" + i);
        }
        EntriesActivity activity = start(EntriesActivity.class, new Intent(context, EntriesActivity.class).putExtra("categoryIndex", 0));
        activity.findViewById(IdRes.add_entry_button).performClick();
        assertNull(started(activity));
        // At 600 entries, the add button starts nothing and shows a message that includes 600.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("600"));
    }

    @Test
    public void viewerMasksCopiesWithWarningEditsAndDeletes() {
        addEntry("site", "pw1").setCreatedAt(new Date());
        EntryDetailsViewerActivity activity = startEntry(EntryDetailsViewerActivity.class, false);
        TableLayout table = activity.findViewById(IdRes.DetailsLayoutView);
        // Each field gives a row followed by a divider, so two fields give four children and the
        // hidden row is child 2.
        assertEquals(4, table.getChildCount()); // two rows, two dividers
        TableRow hidden = (TableRow) table.getChildAt(2);
        TextView value = hidden.findViewById(IdRes.ValueView);
        assertTrue(value.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Tapping the hidden row's key view removes the mask and shows "pw1".
        tap(hidden.findViewById(IdRes.KeyView));
        assertEquals("pw1", value.getText().toString());
        assertFalse(((TextView) activity.findViewById(IdRes.CategoryCreatedAt)).getText().toString().isEmpty());

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        tap(table.getChildAt(0).findViewById(IdRes.TitleView));
        // Tapping a visible value's title copies it at once.
        assertEquals("site", clipboard.getText().toString());
        tap(hidden.findViewById(IdRes.TitleView));
        AlertDialog warning = dialog();
        // Tapping the hidden value's title first shows a warning and leaves the clipboard
        // unchanged. The copy happens only after confirming, and ticking the box turns the warning
        // preference off.
        assertEquals("site", clipboard.getText().toString());
        ((CheckBox) warning.findViewById(IdRes.DontAskCheckBox)).setChecked(true);
        confirm();
        assertEquals("pw1", clipboard.getText().toString());
        assertFalse(AppPreferences.getInstance().getCopyHiddenFieldWarn());

        shadowOf(activity).clickMenuItem(IdRes.edit_entry);
        assertEquals(EntryDetailsEditorActivity.class.getName(), started(activity));
        shadowOf(activity).clickMenuItem(IdRes.delete_entry);
        // Delete asks first. Confirming removes the entry and closes the viewer.
        confirm();
        assertTrue(category.getEntries().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorCreatesAndUpdatesEntries() {
        EntryDetailsEditorActivity activity = startEntry(EntryDetailsEditorActivity.class, true);
        TableLayout table = activity.findViewById(IdRes.LayoutView);
        setValue(table, 0, "bank");
        setValue(table, 1, "pw2");
        shadowOf(activity).clickMenuItem(IdRes.save_entry);
        assertTrue(activity.isFinishing());
        // Saving a new entry adds it to the category and stamps its created time.
        CategoryEntry entry = category.getEntries().get(0);
        assertEquals("pw2", entry.getValues().get(category.getFields().get(1)));
        Date created = entry.getCreatedAt();
        assertNotNull(created);

        activity = startEntry(EntryDetailsEditorActivity.class, false);
        setValue(activity.findViewById(IdRes.LayoutView), 0, "bank2");
        shadowOf(activity).clickMenuItem(IdRes.save_entry);
        // Updating keeps a single entry and edits it in place: toString gives the first field's
        // value, the created Date is the same instance, and a modified time is set.
        assertEquals(1, category.getEntries().size());
        assertEquals("bank2", entry.toString());
        assertSame(created, entry.getCreatedAt());
        assertNotNull(entry.getModifiedAt());
    }

    @Test
    public void editorRequiresFirstFieldAsksOnBackAndBeforeDelete() {
        addEntry("bank", "pw");
        EntryDetailsEditorActivity activity = startEntry(EntryDetailsEditorActivity.class, false);
        TableLayout table = activity.findViewById(IdRes.LayoutView);
        // A first field holding only a space counts as empty. The message names that field, and
        // the stored entry stays as it was.
        setValue(table, 0, " ");
        shadowOf(activity).clickMenuItem(IdRes.save_entry);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(category.getFields().get(0).getName()));
        assertEquals("bank", category.getEntries().get(0).toString());

        setValue(table, 0, "bank3");
        // Back with unsaved changes does not close the screen; it asks first. Confirming saves
        // "bank3" and then finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        confirm();
        assertEquals("bank3", category.getEntries().get(0).toString());
        assertTrue(activity.isFinishing());

        activity = startEntry(EntryDetailsEditorActivity.class, false);
        shadowOf(activity).clickMenuItem(IdRes.delete_entry);
        // Delete in the editor also waits for confirmation before removing the entry.
        assertEquals(1, category.getEntries().size());
        confirm();
        assertTrue(category.getEntries().isEmpty());
    }
}
