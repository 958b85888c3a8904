/*
 * Lists the vault's categories for editing and opens CategoryEditorDetailsActivity, either for a
 * tapped row or for a new category from the floating button. Each onResume calls refreshList,
 * which sorts the list, rebuilds the adapter, offers the empty-state dialog when there are no
 * categories and refreshes the options menu. Dialogs go through the managed showDialog mechanism
 * by number: 1 is the entry warning, 2 the empty-state dialog and 3 the category limit.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AppPreferences;
import app.auth.VaultManager;

import com.melnykov.fab.FloatingActionButton;

import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import widgets.CategoryAdapter;
import widgets.EmptyStateDialog;

import model.Category;

import java.util.List;

public class CategoriesEditorActivity extends SearchableActivity {
    private ListView categoryList;

    private List<Category> getCategories() {
        return VaultManager.getInstance().getVault().getCategories();
    }

    private void addNewCategory() {
        // At 50 or more categories, dialog 3 reports the limit instead of opening the editor; the
        // same 50 is formatted into that dialog's message.
        if (getCategories().size() >= 50) {
            showDialog(3);
            return;
        }

        Intent intent = new Intent(this, CategoryEditorDetailsActivity.class);
        // Request code 0 is used for both new and existing categories; no result is read here,
        // because onResume rebuilds the list when this screen comes back to the front.
        intent.putExtra("isNew", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Does nothing while locked. On every refresh with no categories, dialog 2 is shown again.
     * invalidateOptionsMenu makes onPrepareOptionsMenu recompute whether the sample item is
     * enabled after the list has changed.
     */
    public void refreshList() {
        if (isLocked()) {
            return;
        }

        List<Category> categories = getCategories();
        Category.sort(categories);

        CategoryAdapter adapter = new CategoryAdapter(this, categories, false);
        categoryList.setAdapter(adapter);

        if (categories.isEmpty()) {
            showDialog(2);
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_categories_editor);

        TextView title = (TextView) findViewById(IdRes.title);
        title.setText(StringRes.title_categories_editor);

        categoryList = (ListView) findViewById(IdRes.categories_editor_list);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
                Intent intent = new Intent(CategoriesEditorActivity.this, CategoryEditorDetailsActivity.class);
                // The position indexes the list that was sorted before the adapter was built, and
                // the details screen looks the category up by this same index in the vault list.
                intent.putExtra("categoryIndex", index);
                intent.putExtra("isNew", false);
                startActivityForResult(intent, 0);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(IdRes.add_category_button);
        // Ties the floating button to the list's scrolling.
        fab.attachToListView(categoryList);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewCategory();
            }
        });

        LayoutInflater inflater = getLayoutInflater();

        // The empty text is added to the list's parent and kept hidden, and the ListView switches
        // it on only when its adapter is empty.
        TextView emptyState = (TextView) inflater.inflate(LayoutRes.categories_editor_empty_view, null);
        emptyState.setText(StringRes.no_categories);
        emptyState.setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) categoryList.getParent();
        parent.addView(emptyState);

        categoryList.setEmptyView(emptyState);

        // The warning appears on every creation until the user ticks the do-not-warn box in dialog
        // 1.
        if (AppPreferences.getInstance().getCategoryEditorWarn()) {
            showDialog(1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // While locked no dialog is built; returning null from onCreateDialog makes showDialog
        // fail for that id.
        if (isLocked()) {
            return null;
        }

        Resources resources;
        String message;
        Dialog dialog;

        switch (id) {
            case 1:
                View view = getLayoutInflater().inflate(LayoutRes.dialog_category_editor_warning, null);
                final CheckBox doNotWarnAgain = (CheckBox) view.findViewById(IdRes.do_not_warn_again);

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Go back closes the editor without any change.
                        finish();
                    }
                };

                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // The dismiss listener runs however the dialog closes (Proceed, Go back or
                        // cancel), so a ticked box is stored in every case.
                        if (doNotWarnAgain.isChecked()) {
                            AppPreferences.getInstance().setCategoryEditorWarn(false);
                        }
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setTitle(StringRes.category_editor_warning_title)
                        .setView(view)
                        .setPositiveButton(StringRes.proceed, null)
                        .setNegativeButton(StringRes.go_back, cancelListener)
                        .setCancelable(true).create();

                dialog.setOnDismissListener(onDismiss);
                break;

            case 3:
                resources = getResources();
                message = resources.getString(StringRes.too_many_categories, 50);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(Dialogs.getAlertIcon(this))
                        .setPositiveButton(StringRes.ok, null)
                        .setCancelable(true).setMessage(message).create();
                break;

            case 2:
                // The empty-state dialog is built once; onPrepareDialog sets its context before
                // each showing.
                dialog = new EmptyStateDialog(this);
                break;

            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isLocked()) {
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.categories_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == IdRes.menu_empty_state) {
            showDialog(2);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are created once and reused, so the EmptyStateDialog is pointed at this
        // activity each time before it is shown.
        if (id == 2) {
            ((EmptyStateDialog) dialog).setContext(this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isLocked()) {
            return false;
        }

        VaultManager vaultManager = VaultManager.getInstance();
        // The sample item is enabled only when the vault reports missing samples for this context.
        boolean enabled = vaultManager.hasMissingSamples(this);

        MenuItem samplesItem = menu.findItem(IdRes.menu_empty_state);
        samplesItem.setEnabled(enabled);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }
}
