/*
 * Robolectric tests for the category editor screens: the editor list, the details editor, and the
 * icon picker. Every test resets VaultManager and opens a new vault. It sorts the vault's live
 * category list so that indices match what the screens show, and changes the list directly where a
 * test needs a starting state. Dialogs are reached by idling the main looper and taking the latest
 * AlertDialog, so each step has to raise its dialog before the next helper call reads it. The
 * tests cover the first-run warning, restoring sample categories, editing fields, colour and icon
 * (including an image file kept across lock and unlock), the field and category limits, and
 * confirming deletions.
 */
package org.elbetra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.auth.AppPreferences;
import app.auth.VaultManager;
import app.utils.ColorUtils;
import app.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;

import org.junit.Before;
import org.elbetra.Vaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class CategoryEditorScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Category> categories;

    @Before
    public void createVault() {
        VaultManager manager = VaultManager.getInstance();
        // Clearing the singleton first keeps vault state from an earlier test out of this one.
        // Sorting makes categories.get(i) the row at position i on screen.
        manager.reset(context, false);
        Vaults.createOpen(context);
        categories = manager.getVault().getCategories();
        Category.sort(categories);
    }

    /**
     * Dialogs are shown through posted work, so the looper is idled before reading. If nothing new
     * was shown, this returns whatever dialog was shown last.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so the button's handler and any activity it starts have run before the
     * test asserts.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private CategoryEditorDetailsActivity details(boolean isNew, int index) {
        return start(CategoryEditorDetailsActivity.class, new Intent(context, CategoryEditorDetailsActivity.class)
                .putExtra("isNew", isNew).putExtra("categoryIndex", index));
    }

    private CategoriesEditorActivity editorList() {
        return start(CategoriesEditorActivity.class, new Intent(context, CategoriesEditorActivity.class));
    }

    /**
     * A fresh menu is created and prepared on every call, so the enabled state reflects the
     * category list as it is at that moment.
     */
    private static boolean samplesEnabled(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(IdRes.menu_empty_state).isEnabled();
    }

    @Test
    public void editorListWarnsAddsAndOffersMissingSamples() {
        CategoriesEditorActivity activity = editorList();
        // Opening the editor list shows the warning first. Ticking "do not warn again" and
        // confirming must turn the preference off, which later lets editorList() go straight to
        // the samples dialog.
        AlertDialog warning = dialog();
        ((CheckBox) warning.findViewById(IdRes.do_not_warn_again)).setChecked(true);
        confirm(warning);
        assertFalse(AppPreferences.getInstance().getCategoryEditorWarn());
        // Six rows: the sample categories the new vault was created with.
        assertEquals(6, ((ListView) activity.findViewById(IdRes.categories_editor_list)).getCount());

        activity.findViewById(IdRes.add_category_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryEditorDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isNew", false));

        // The samples item is disabled while every sample category exists. Removing two enables
        // it, and the dialog offers exactly those two.
        assertFalse(samplesEnabled(activity));
        String removed = categories.remove(2).getName();
        categories.remove(0);
        assertTrue(samplesEnabled(activity));
        shadowOf(activity).clickMenuItem(IdRes.menu_empty_state);
        AlertDialog samples = dialog();
        ListView offered = (ListView) shadowOf(samples).getView();
        assertEquals(2, offered.getCount());
        // Unchecking one of the two offered samples means confirming restores only one, so the
        // count goes from 4 back to 5.
        offered.setItemChecked(1, false);
        confirm(samples);
        assertEquals(5, categories.size());
        assertEquals(5, ((ListView) activity.findViewById(IdRes.categories_editor_list)).getCount());

        categories.clear();
        // With the list empty, opening the editor raises the samples dialog by itself, because the
        // warning was switched off above. All six are offered and confirming restores them,
        // including the one removed earlier.
        editorList();
        samples = dialog();
        assertEquals(6, ((ListView) shadowOf(samples).getView()).getCount());
        confirm(samples);
        assertNotNull(Category.findByName(removed, categories));
        assertEquals(6, categories.size());
    }

    @Test
    public void detailsEditsFieldsColourAndIconAndSaves() throws IOException {
        int index = 0;
        // Finds the category by the tail of its image URI, since the sort order alone does not say
        // where it is.
        while (!categories.get(index).getImageUri().endsWith("/ic_bw_bank")) {
            index++;
        }
        Category category = categories.get(index);
        int fields = category.getFields().size();
        CategoryEditorDetailsActivity activity = details(false, index);
        TableLayout table = activity.findViewById(IdRes.fields_table);
        // The table holds one child more than there are fields. Field rows start at child 1, which
        // is why the first field's move-up button is checked at index 1.
        assertEquals(fields + 1, table.getChildCount());
        ((EditText) activity.findViewById(IdRes.category_name)).setText("Renamed");
        activity.onAddNewClick(null);
        TableRow added = (TableRow) table.getChildAt(fields + 1);
        ((EditText) added.findViewById(IdRes.field_name)).setText("Extra");
        ((CheckBox) added.findViewById(IdRes.hidden_checkbox)).setChecked(true);
        // Moving the new row up once places it just above the last original field. With 3 fields,
        // it goes from child 4 to child 3 and is saved at field index 2, which is fields - 1.
        added.findViewById(IdRes.move_up_button).performClick();
        assertSame(added, table.getChildAt(fields));
        assertFalse(table.getChildAt(1).findViewById(IdRes.move_up_button).isEnabled());

        shadowOf(activity).clickMenuItem(IdRes.menu_color);
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorPicker");
        ViewGroup swatches = (ViewGroup) shadowOf((AlertDialog) picker.getDialog()).getView();
        int[] preset = ColorUtils.getPresetColors(context);
        // Clicking swatch 2 must select preset colour 2. The icon request below carries that
        // colour as "imageColor".
        swatches.getChildAt(2).performClick();

        activity.onSelectIconClick(null);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(preset[2], request.getIntExtra("imageColor", 0));
        SelectIconCategoryActivity select = start(SelectIconCategoryActivity.class, request);
        // The icon picker opens with four tabs and tab 1 selected. Clicking grid item 3 returns an
        // android.resource URI and finishes the picker.
        assertEquals(4, select.getSupportActionBar().getTabCount());
        assertEquals(1, select.getSupportActionBar().getSelectedNavigationIndex());
        shadowOf((GridView) select.findViewById(IdRes.grid)).performItemClick(3);
        Intent result = shadowOf(select).getResultIntent();
        assertTrue(select.isFinishing());
        assertEquals("android.resource", result.getData().getScheme());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);

        // Saving keeps the same Category object: it is renamed, has one more field (hidden and
        // named "Extra"), and takes the chosen colour and icon URI.
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        assertTrue(activity.isFinishing());
        assertSame(category, Category.findByName("Renamed", categories));
        assertEquals(fields + 1, category.getFields().size());
        assertEquals("Extra", category.getFields().get(fields - 1).getName());
        assertTrue(category.getFields().get(fields - 1).isHidden());
        assertEquals(preset[2], category.getImageColor());
        assertEquals(result.getData().toString(), category.getImageUri());

        // an image file: a big one is refused, a small one is kept through lock and unlock
        Uri small = png("small.png", 32);
        // Loading the small image must leave the count of open files unchanged.
        int open = Vaults.openFiles();
        ImageUtils.loadBitmap(context, small);
        assertEquals(open, Vaults.openFiles());
        activity = details(false, categories.indexOf(category));
        // Delivers a 600-pixel image directly as a result with request code 1; the editor refuses
        // it with image_too_big.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(png("big.png", 600)));
        assertEquals(context.getString(StringRes.image_too_big), message());
        activity.onSelectIconClick(null);
        request = shadowOf(activity).getNextStartedActivity();
        select = start(SelectIconCategoryActivity.class, request);
        // Picks the small file through the picker's file menu item, then passes the picker's
        // result back to the details screen and saves.
        shadowOf(select).clickMenuItem(IdRes.action_select_file);
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(small));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        VaultManager.getInstance().lock(context);
        // Makes AsyncTask work run inline, so the unlock has finished once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnlockActivity unlock = start(UnlockActivity.class, new Intent(context, UnlockActivity.class));
        ((EditText) unlock.findViewById(IdRes.password)).setText("secret12");
        unlock.onUnlockClick(null);
        ShadowLooper.idleMainLooper();
        // The list is read again from the manager after the unlock instead of reusing the one
        // taken in setUp. The small file's URI must have been kept.
        categories = VaultManager.getInstance().getVault().getCategories();
        assertEquals(small.toString(), Category.findByName("Renamed", categories).getImageUri());
    }

    /**
     * Writes a square black RGB PNG of the given side length into the app's files directory and
     * returns a content URI for it from the app's FileProvider.
     */
    private Uri png(String name, int size) throws IOException {
        File file = new File(context.getFilesDir(), name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return FileProvider.getUriForFile(context, "org.elbetra.free.fileprovider", file);
    }

    @Test
    public void detailsValidationAndLimits() {
        CategoryEditorDetailsActivity activity = details(true, 0);
        TableLayout table = activity.findViewById(IdRes.fields_table);
        EditText name = activity.findViewById(IdRes.category_name);
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        // Validation runs in this order, and each save shows only the first failure: empty name,
        // then an existing name compared without case, then an empty field name, then no fields at
        // all.
        assertEquals(context.getString(StringRes.category_name_empty), message());
        String existing = categories.get(1).getName().toUpperCase();
        name.setText(existing);
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        assertEquals(context.getString(StringRes.category_already_exists, existing), message());
        name.setText("Fresh");
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        assertEquals(context.getString(StringRes.field_name_empty), message());
        // Deleting the only field row leaves just the non-field child 0.
        table.getChildAt(1).findViewById(IdRes.delete_field_button).performClick();
        assertEquals(1, table.getChildCount());
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        assertEquals(context.getString(StringRes.category_no_fields), message());
        // Forty-one adds give 40 field rows plus child 0. The 41st add is refused with
        // too_many_fields naming 40, and nothing is saved, so there are still six categories.
        for (int i = 0; i < 41; i++) {
            activity.onAddNewClick(null);
        }
        assertEquals(41, table.getChildCount());
        assertEquals(context.getString(StringRes.too_many_fields, 40), message());
        assertFalse(activity.isFinishing());
        assertEquals(6, categories.size());

        // Pads the vault to 50 categories with distinct names and ids, so that adding one more in
        // the editor list must be refused.
        while (categories.size() < 50) {
            categories.add(new Category("c" + categories.size(), 100 + categories.size(), null, 0));
        }
        CategoriesEditorActivity list = editorList();
        // The editor warning is still on in this test, so it is confirmed first.
        confirm(dialog());
        list.findViewById(IdRes.add_category_button).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(context.getString(StringRes.too_many_categories, 50), message());
    }

    @Test
    public void fieldAndCategoryDeletesConfirm() {
        Category category = categories.get(0);
        // The second field gets "a", "" and "b". Only the two non-empty values are counted in the
        // delete confirmation.
        for (String value : new String[] {"a", "", "b"}) {
            CategoryEntry entry = new CategoryEntry(category);
            entry.getValues().put(category.getFields().get(0), "n");
            entry.getValues().put(category.getFields().get(1), value);
            category.getEntries().add(entry);
        }
        CategoryField field = category.getFields().get(1);
        CategoryEditorDetailsActivity activity = details(false, 0);
        TableLayout table = activity.findViewById(IdRes.fields_table);
        int rows = table.getChildCount();
        table.getChildAt(1).findViewById(IdRes.delete_field_button).performClick();
        // Deleting child 1 (the first field, filled in every entry) asks first, and cancelling
        // keeps the row.
        dialog().cancel(); // Back
        table.getChildAt(2).findViewById(IdRes.delete_field_button).performClick();
        // Child 2 is the second field; the confirmation names it with its count of 2 non-empty
        // values.
        assertEquals(context.getString(StringRes.confirm_delete_field, field.getName(), 2), message());
        confirm(dialog());
        assertEquals(rows - 1, table.getChildCount());
        shadowOf(activity).clickMenuItem(IdRes.menu_save);
        // Saving removes both the field and its values from the existing entries.
        assertFalse(category.getFields().contains(field));
        assertFalse(category.getEntries().get(0).getValues().containsKey(field));

        AppPreferences.getInstance().setSyncedLevel(category.getId());
        activity = details(false, 0);
        shadowOf(activity).clickMenuItem(IdRes.menu_delete);
        confirm(dialog());
        assertFalse(categories.contains(category));
        // Deleting the category set as favourite must also reset the vault's sync level to -1.
        assertEquals(-1, VaultManager.getInstance().getVault().getSyncLevel().getLevel());
        assertTrue(activity.isFinishing());
    }
}
