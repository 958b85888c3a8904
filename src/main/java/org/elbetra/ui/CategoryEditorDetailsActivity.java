/*
 * Edits one category's name, icon colour and image, and its ordered fields, shown as table rows
 * that are each tagged with their CategoryField. onCreate picks a new or an existing category from
 * the vault and numbers the existing fields. loadState builds the rows either from the category or
 * from the arrays that onSaveInstanceState wrote. Move, add and delete handlers change the table,
 * and updateButtonStates then works out each row's controls again. Saving validates the input,
 * writes the rows back into their fields, updates and sorts the vault list, then saves the vault
 * and finishes with RESULT_OK; confirming deletion does the same after removing the category.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.VaultManager;

import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import org.elbetra.common.StringUtils;
import org.elbetra.ui.components.CircularImageView;

import app.utils.ColorUtils;
import app.utils.ImageUtils;

import com.android.colorpicker.ColorPickerSwatch;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;
import model.CategoryRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryEditorDetailsActivity extends SearchableActivity {
    /**
     * Child 0 is the header and every later child is a field row tagged with its CategoryField, so
     * the field count is childCount minus one.
     */
    private TableLayout fieldsTable;
    private EditText nameEditText;
    private CircularImageView iconView;
    /**
     * A single instance of each listener serves every row; each handler finds its row as the
     * parent of the clicked view.
     */
    private MoveUpListener moveUpListener;
    private MoveDownListener moveDownListener;
    private DeleteClickListener deleteListener;

    /**
     * This is the vault's own category list: removals, additions and sorting done here act on it
     * directly before the vault is saved.
     */
    private List<Category> categories;
    /**
     * Set only while the field-delete confirmation (dialog 3) is waiting; both of that dialog's
     * buttons clear it.
     */
    private PendingDelete pendingDelete;
    private boolean isNew;
    private Category category;

    /**
     * Working copies of the icon; they are written into the category only on save, and they
     * survive recreation through the saved state.
     */
    private String imageUri;
    private int imageColor;

    private final class DeleteClickListener implements View.OnClickListener {
        /**
         * Counts the entries that hold a non-empty value for the row's field. For example, 2
         * filled entries out of 5 gives count 2, and a confirmation is asked; a count of 0 removes
         * the row at once.
         */
        private void handleDeleteClick(TableRow row) {
            CategoryField field = (CategoryField) row.getTag();
            int count = 0;

            for (CategoryEntry entry : category.getEntries()) {
                String value = entry.getValues().get(field);
                if (value != null && value.length() > 0) {
                    count++;
                }
            }

            if (count > 0) {
                pendingDelete = new PendingDelete(row, field, count);
                // showDialog reuses a dialog it has already built, so removing it first makes
                // onCreateDialog rebuild the message for this field and count.
                removeDialog(3);
                showDialog(3);
            } else {
                removeFieldRow(row);
            }
        }

        @Override
        public void onClick(View view) {
            TableRow row = (TableRow) view.getParent();
            handleDeleteClick(row);
        }
    }

    // Row 0 of the table is the header, field rows start at 1
    private final class FieldRowIterator implements Iterator<TableRow> {
        private int index = 1;

        @Override
        public TableRow next() {
            TableRow row = (TableRow) fieldsTable.getChildAt(index);
            index++;
            return row;
        }

        @Override
        public boolean hasNext() {
            // Reads the live child count, so rows added or removed during a walk change where it
            // stops; rows are removed only through removeFieldRow, never through this iterator.
            return index < fieldsTable.getChildCount();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class PendingDelete {
        final TableRow row;
        final CategoryField field;
        final int count;

        public PendingDelete(TableRow row, CategoryField field, int count) {
            this.row = row;
            this.field = field;
            this.count = count;
        }
    }

    private final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A new category was never added to the list, so only an existing one is removed. If
            // its id equals the stored synced level, that preference is cleared.
            if (!isNew) {
                categories.remove(category);

                AppPreferences prefs = AppPreferences.getInstance();
                int syncedLevel = prefs.getSyncedLevel();

                if (category.getId() == syncedLevel) {
                    prefs.clearSyncedLevel();
                }
            }

            // For a new category this still saves the vault and returns RESULT_OK, with nothing
            // added.
            finishWithResult();
        }
    }

    private final class MoveUpListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TableRow row = (TableRow) view.getParent();
            int index = fieldsTable.indexOfChild(row);

            if (index <= 1) {
                return; // already the first field row
            }

            // After the row is removed, adding it at index - 1 puts it just above its former upper
            // neighbour; for example, the row at 3 moves to 2.
            fieldsTable.removeView(row);
            fieldsTable.addView(row, index - 1);
            updateButtonStates();
        }
    }

    private final class MoveDownListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TableRow row = (TableRow) view.getParent();
            int index = fieldsTable.indexOfChild(row);

            // With a header and three field rows childCount is 4, so the row at index 3 is the
            // last one.
            if (index == fieldsTable.getChildCount() - 1) {
                return; // is last row
            }

            fieldsTable.removeView(row);
            // Removal shifts the later rows down by one, so inserting at index + 1 lands after the
            // former next neighbour; for example, the row at 1 ends up at 2 and its neighbour
            // moves to 1.
            fieldsTable.addView(row, index + 1);
            updateButtonStates();
        }
    }

    /**
     * Inflates a row, wires the shared listeners, fills in the name and hidden state from the
     * field, appends the row at the end and tags it with the field. Returns the name box so the
     * caller can focus it. Button states are not updated here; callers do that.
     */
    private EditText addFieldRow(CategoryField field) {
        LayoutInflater inflater = getLayoutInflater();
        TableRow row = (TableRow) inflater.inflate(LayoutRes.category_field_row, null);

        ImageButton moveUpButton = getMoveUpButton(row);
        ImageButton moveDownButton = getMoveDownButton(row);
        EditText name = getFieldNameEditText(row);
        CheckBox hidden = getHiddenCheckBox(row);
        ImageButton deleteButton = (ImageButton) row.findViewById(IdRes.delete_field_button);

        moveUpButton.setOnClickListener(moveUpListener);
        moveDownButton.setOnClickListener(moveDownListener);
        name.setText(field.getName());
        name.addTextChangedListener(getSearchTextWatcher());
        hidden.setChecked(field.isHidden());
        deleteButton.setOnClickListener(deleteListener);

        fieldsTable.addView(row);
        row.setTag(field);
        return name;
    }

    /**
     * Without a bundle, the icon and fields come from the category. With a bundle, the field list
     * is rebuilt from the saved arrays in the row order they had when saved.
     */
    private void loadState(Bundle savedInstanceState) {
        TextView title = (TextView) findViewById(IdRes.title);
        title.setText(StringRes.title_category_editor_details);

        List<CategoryField> fields;

        if (savedInstanceState == null) {
            imageUri = category.getImageUri();
            imageColor = category.getImageColor();
            fields = category.getFields();
        } else {
            imageUri = savedInstanceState.getString("categoryImageUri");
            imageColor = savedInstanceState.getInt("imageColor");
            fields = new ArrayList<CategoryField>();
            int[] fieldIds = savedInstanceState.getIntArray("fieldIds");
            String[] fieldNames = savedInstanceState.getStringArray("fieldNames");

            for (int i = 0; i < fieldIds.length; i++) {
                int id = fieldIds[i];
                CategoryField field;

                // Positive ids match the 1-based numbering that onCreate gives an existing
                // category's fields, so they are looked up among those fields; any other id
                // becomes a new field built from its saved name.
                if (id > 0) {
                    field = CategoryField.fromId(id, category.getFields());
                } else {
                    field = new CategoryField(fieldNames[i]);
                }

                fields.add(field);
            }
        }

        iconView = (CircularImageView) findViewById(IdRes.category_icon);
        nameEditText = (EditText) findViewById(IdRes.category_name);
        fieldsTable = (TableLayout) findViewById(IdRes.fields_table);

        moveUpListener = new MoveUpListener();
        moveDownListener = new MoveDownListener();
        deleteListener = new DeleteClickListener();

        iconView.setImage(imageUri, imageColor);
        nameEditText.setText(category.getName());
        nameEditText.addTextChangedListener(getSearchTextWatcher());

        for (CategoryField field : fields) {
            addFieldRow(field);
        }

        // Existing fields were added with their stored names, so the edited names and hidden flags
        // from the bundle are applied to the rows afterwards, in the same order.
        if (savedInstanceState != null) {
            Iterator<TableRow> iterator = new FieldRowIterator();
            String[] names = savedInstanceState.getStringArray("fieldNames");
            boolean[] states = savedInstanceState.getBooleanArray("hiddenStates");

            for (int i = 0; i < names.length; i++) {
                TableRow row = iterator.next();
                EditText name = getFieldNameEditText(row);
                CheckBox hidden = getHiddenCheckBox(row);
                name.setText(names[i]);
                hidden.setChecked(states[i]);
            }
        }

        updateButtonStates();
    }

    private void removeFieldRow(TableRow row) {
        fieldsTable.removeView(row);
        updateButtonStates();
    }

    /**
     * Walks the field rows. With three rows: the first has up disabled and down enabled, the
     * middle has both enabled, and the last has up enabled and down disabled. The hidden box is
     * invisible only on the first row, to match saveCategory forcing the first field visible.
     */
    private void updateButtonStates() {
        boolean firstRow = true;
        Iterator<TableRow> iterator = new FieldRowIterator();

        while (iterator.hasNext()) {
            TableRow row = iterator.next();
            ImageButton moveUpButton = getMoveUpButton(row);
            ImageButton moveDownButton = getMoveDownButton(row);
            CheckBox hidden = getHiddenCheckBox(row);

            // Whether this is the last row is known by asking hasNext after taking it; a single
            // row is both first and last, so both moves are disabled.
            boolean lastRow = !iterator.hasNext();

            if (firstRow && lastRow) {
                moveUpButton.setEnabled(false);
                moveDownButton.setEnabled(false);
                hidden.setVisibility(View.INVISIBLE);
            } else if (firstRow) {
                moveUpButton.setEnabled(false);
                moveDownButton.setEnabled(true);
                hidden.setVisibility(View.INVISIBLE);
            } else if (lastRow) {
                moveUpButton.setEnabled(true);
                moveDownButton.setEnabled(false);
                hidden.setVisibility(View.VISIBLE);
            } else {
                moveUpButton.setEnabled(true);
                moveDownButton.setEnabled(true);
                hidden.setVisibility(View.VISIBLE);
            }

            firstRow = false;
        }
    }

    /**
     * Saves the whole vault through VaultManager before returning RESULT_OK, so the edits and
     * deletions made here reach storage only through this call.
     */
    private void finishWithResult() {
        VaultManager vaultManager = VaultManager.getInstance();
        vaultManager.save(this);

        setResult(RESULT_OK);
        finish();
    }

    private ImageButton getMoveUpButton(TableRow row) {
        return (ImageButton) row.findViewById(IdRes.move_up_button);
    }

    private ImageButton getMoveDownButton(TableRow row) {
        return (ImageButton) row.findViewById(IdRes.move_down_button);
    }

    private EditText getFieldNameEditText(TableRow row) {
        return (EditText) row.findViewById(IdRes.field_name);
    }

    private CheckBox getHiddenCheckBox(TableRow row) {
        return (CheckBox) row.findViewById(IdRes.hidden_checkbox);
    }

    /**
     * For example, a header plus 4 rows gives 4.
     */
    private int getFieldCount() {
        return fieldsTable.getChildCount() - 1;
    }

    private String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    private void showColorPicker() {
        if (isLocked()) {
            return;
        }

        ColorPickerSwatch.OnColorSelectedListener listener = new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                if (isLocked()) {
                    return;
                }

                // The picker opens with colorOrSecondary of the stored colour, and the chosen
                // colour goes back through zeroIfSecondary, so the two conversions pair up.
                imageColor = ColorUtils.zeroIfSecondary(color, CategoryEditorDetailsActivity.this);
                iconView.setImage(imageUri, imageColor);
            }
        };

        ColorUtils.createColorPicker(this, ColorUtils.colorOrSecondary(imageColor, this), listener).show(getSupportFragmentManager(), "colorPicker");
    }

    private void showConfirmDeleteDialog() {
        showDialog(2);
    }

    /**
     * Control characters are replaced and the name is trimmed before validation. If validation
     * fails nothing is written, because the fields are changed only after it passes.
     */
    private void saveCategory() {
        String name = nameEditText.getText().toString();
        name = StringUtils.replaceControlChars(name).trim();

        if (!validateInput(name)) {
            return;
        }

        List<CategoryField> items = new ArrayList<CategoryField>();
        Iterator<TableRow> iterator = new FieldRowIterator();

        while (iterator.hasNext()) {
            TableRow row = iterator.next();
            EditText fieldName = getFieldNameEditText(row);
            CheckBox hidden = getHiddenCheckBox(row);

            String fieldNameString = getTrimmedText(fieldName);
            fieldNameString = StringUtils.replaceControlChars(fieldNameString).trim();

            // The tagged field object is updated in place, so an existing field keeps its identity
            // while its name, hidden flag and position change; the order of items follows the
            // table rows.
            CategoryField field = (CategoryField) row.getTag();
            field.setName(fieldNameString);
            field.setHidden(hidden.isChecked());

            items.add(field);
        }

        // The very first item cannot have a "hidden" status
        items.get(0).setHidden(false);

        Category.update(category, name, items);
        category.setImageUri(imageUri);
        category.setImageColor(imageColor);

        // Only a new category is appended, since an existing one is already in the list; sorting
        // afterwards keeps the list ordered in both cases.
        if (isNew) {
            categories.add(category);
        }

        Category.sort(categories);

        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.setPendingReviewCheck(true);

        finishWithResult();
    }

    /**
     * Checks, in order, for a blank name (dialog 4), another category with the same name ignoring
     * case (5), no field rows (1) and any blank field name (6), and stops at the first failure.
     * Comparing against this.category by reference means renaming "Bank" to "bank" still passes.
     */
    private boolean validateInput(String categoryName) {
        if (StringUtils.isBlank(categoryName)) {
            nameEditText.requestFocus();
            showDialog(4);
            return false;
        }

        for (Category category : categories) {
            if (category != this.category && category.getName().equalsIgnoreCase(categoryName)) {
                // Dialog 5's message includes the current name, so the cached dialog is dropped
                // and built again.
                removeDialog(5);
                showDialog(5);
                return false;
            }
        }

        if (getFieldCount() == 0) {
            showDialog(1);
            return false;
        }

        Iterator<TableRow> iterator = new FieldRowIterator();

        while (iterator.hasNext()) {
            TableRow row = iterator.next();
            EditText name = getFieldNameEditText(row);
            String fieldName = StringUtils.replaceControlChars(getTrimmedText(name));

            if (StringUtils.isBlank(fieldName)) {
                showDialog(6);
                name.requestFocus();
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isLocked()) {
            return;
        }

        // Request code 1 comes from onSelectIconClick. A null URI clears the image, and an image
        // that fails the size check or throws while being read is also cleared, with dialog 7 or
        // 8. The colour comes from the result's extra and falls back to the current colour.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        try {
                            if (ImageUtils.isSmallImageUri(uri, this)) {
                                imageUri = uri.toString();
                            } else {
                                imageUri = null;
                                showDialog(7);
                            }
                        } catch (IOException e) {
                            imageUri = null;
                            showDialog(8);
                        }
                    } else {
                        imageUri = null;
                    }

                    imageColor = data.getIntExtra("imageColor", imageColor);
                    iconView.setImage(imageUri, imageColor);
                }
                break;
        }
    }

    public void onAddNewClick(View view) {
        int fieldCount = getFieldCount();

        // 40 field rows is the limit, and dialog 9 formats the same 40 into its message.
        if (fieldCount >= 40) {
            showDialog(9);
            return;
        }

        // The new field starts with an empty name, so saving before it is filled in fails
        // validation with dialog 6.
        CategoryField field = new CategoryField("");
        EditText name = addFieldRow(field);
        name.requestFocus();
        updateButtonStates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While locked, this returns before any view, list or category is set up.
        if (isLocked()) {
            return;
        }

        setContentView(LayoutRes.activity_category_editor_details);

        VaultManager vaultManager = VaultManager.getInstance();
        CategoryRepository vault = vaultManager.getVault();
        categories = vault.getCategories();

        Bundle extras = getIntent().getExtras();
        isNew = extras.getBoolean("isNew");

        if (isNew) {
            // A new category takes the vault's next id and starts with one empty field, so its
            // table is not empty on first show.
            category = new Category("", vault.nextId(), null, 0);
            CategoryField nameField = new CategoryField("");
            category.getFields().add(nameField);
        } else {
            // The index is the row position clicked in the editor list, so it has to address the
            // vault list in the same sorted order.
            int index = extras.getInt("categoryIndex");
            category = categories.get(index);

            // Numbers an existing category's fields 1, 2, 3… on each creation; onSaveInstanceState
            // stores these ids and loadState uses them to find the same objects after recreation.
            int fieldId = 1;
            for (CategoryField field : category.getFields()) {
                field.setId(fieldId);
                fieldId++;
            }
        }

        loadState(savedInstanceState);
    }

    /**
     * Every case starts from a builder with an error title, alert icon and OK button. showDialog
     * builds a dialog once per id and reuses it until removeDialog, which is why dialogs 3 and 5
     * are removed before they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (isLocked()) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.error);
        builder.setIcon(Dialogs.getAlertIcon(this));
        builder.setPositiveButton(StringRes.ok, null);
        builder.setCancelable(true);

        switch (id) {
            case 4:
                builder.setMessage(StringRes.category_name_empty);
                return builder.create();

            case 1:
                builder.setMessage(StringRes.category_no_fields);
                return builder.create();

            case 6:
                builder.setMessage(StringRes.field_name_empty);
                return builder.create();

            case 5:
                String title = nameEditText.getText().toString().trim();
                Resources resources = getResources();
                String message = resources.getString(StringRes.category_already_exists, title);
                builder.setMessage(message);
                return builder.create();

            case 7:
                builder.setMessage(StringRes.image_too_big);
                return builder.create();

            case 8:
                builder.setMessage(StringRes.image_load_error);
                return builder.create();

            case 9:
                resources = getResources();
                message = resources.getString(StringRes.too_many_fields, 40);
                builder.setMessage(message);
                return builder.create();

            case 2:
                // The delete confirmation replaces the title and positive button; confirming runs
                // ConfirmDeleteListener.
                builder.setMessage(getResources().getString(StringRes.confirm_delete_category, category.getName()))
                    .setTitle(StringRes.confirm)
                    .setPositiveButton(StringRes.delete, new ConfirmDeleteListener())
                    .setNegativeButton(StringRes.cancel, null);
                return builder.create();

            case 3:
                // Without a pending delete there is nothing to describe, so no dialog is built.
                if (pendingDelete == null) {
                    return null;
                }

                String fieldName = pendingDelete.field.getName();

                builder.setMessage(getResources().getString(StringRes.confirm_delete_field,
                        fieldName, pendingDelete.count))
                    .setTitle(StringRes.confirm)
                    .setPositiveButton(StringRes.remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons drop the dialog and clear pendingDelete, so the next
                            // delete builds a fresh message.
                            removeFieldRow(pendingDelete.row);
                            removeDialog(3);
                            pendingDelete = null;
                        }
                    })
                    .setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(3);
                            pendingDelete = null;
                        }
                    });
                return builder.create();

            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isLocked()) {
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.category_editor_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == IdRes.menu_delete) {
            showConfirmDeleteDialog();
        } else if (id == IdRes.menu_color) {
            showColorPicker();
        } else if (id == IdRes.menu_save) {
            saveCategory();
        }

        // Every selection still passes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isLocked()) {
            return false;
        }

        MenuItem deleteItem = menu.findItem(IdRes.menu_delete);
        // Deletion is offered only for a category that already exists.
        deleteItem.setVisible(!isNew);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Fills three parallel arrays in row order, with trimmed names; for example, three rows
        // give arrays of length 3 that loadState reads back index by index.
        int fieldCount = getFieldCount();
        int[] ids = new int[fieldCount];
        String[] names = new String[fieldCount];
        boolean[] hiddenStates = new boolean[fieldCount];

        Iterator<TableRow> iterator = new FieldRowIterator();
        int index = 0;

        while (iterator.hasNext()) {
            TableRow row = iterator.next();
            CategoryField field = (CategoryField) row.getTag();
            ids[index] = field.getId();

            EditText name = getFieldNameEditText(row);
            names[index] = getTrimmedText(name);
            hiddenStates[index] = getHiddenCheckBox(row).isChecked();

            index++;
        }

        outState.putIntArray("fieldIds", ids);
        outState.putStringArray("fieldNames", names);
        outState.putBooleanArray("hiddenStates", hiddenStates);
        outState.putString("categoryImageUri", imageUri);
        outState.putInt("imageColor", imageColor);
    }

    public void onSelectIconClick(View v) {
        if (isLocked()) {
            return;
        }

        Intent intent = new Intent(this, SelectIconCategoryActivity.class);
        // The current icon is passed so the chooser starts from it; the answer arrives in
        // onActivityResult under request code 1.
        intent.putExtra("imageColor", imageColor);
        intent.putExtra("imageUri", imageUri);
        startActivityForResult(intent, 1);
    }
}
