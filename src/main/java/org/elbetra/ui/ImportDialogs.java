/*
 * Runs a CSV import in three steps: load and check the document, ask the user to confirm, then
 * save and report. confirmImport loads the document through the shared VaultManager and checks the
 * combined category count. It then shows a confirm dialog whose import button calls
 * showImportSummary, which saves the result and shows the backup path. Any ImportException is
 * turned by showImportError into a titled dialog whose text depends on the error type and the
 * numbers the exception carries.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import app.auth.VaultManager;

import csv.ImportException;
import csv.ImportException.ErrorType;
import csv.ImportResult;

import res.Plurals;
import res.StringRes;

import model.Category;

import java.util.List;

class ImportDialogs {
    private VaultManager vaultManager;

    ImportDialogs(VaultManager vaultManager) {
        this.vaultManager = vaultManager;
    }

    /**
     * Adds a space and the formatted line-number text, for appending to limit and format messages.
     */
    private String lineSuffix(Context context, int line) {
        return " " + context.getString(StringRes.import_error_line, line);
    }

    private void showImportError(ImportException e, Context context) {
        String msg;
        int title;
        ErrorType errorType = e.getErrorType();
        int[] values = e.getValues();
        String detail = e.getCategoryName();
        // Each case picks one of three titles (failed, limit or format) and reads a fixed number
        // of values. The MAX_FIELDS, MAX_HEADER_LENGTH and MAX_VALUE_LENGTH cases read two,
        // INVALID_LINE_SIZE reads three, and EMPTY_HEADER and EMPTY_FIRST_COLUMN read one, always
        // with the last one as the line.
        switch (errorType) {
            case NO_CSV_FILES:
                title = StringRes.import_failed_title;
                msg = context.getString(StringRes.import_no_csv_files, e.getFile().getAbsoluteFile());
                break;
            case IO_EXCEPTION:
                title = StringRes.import_failed_title;
                // Uses the detail text when the exception carries one, and the generic I/O message
                // otherwise.
                msg = org.elbetra.common.StringUtils.isEmpty(detail) ? context.getString(StringRes.import_io_error) : context.getString(StringRes.import_io_error_detail, detail);
                break;
            case MAX_CATEGORIES:
                title = StringRes.import_limit_title;
                // The same 50 that confirmImport checks is passed in, along with the category name
                // and the reported count.
                msg = context.getString(StringRes.import_max_categories, 50, detail, values[0]);
                break;
            case MAX_ENTRIES:
                title = StringRes.import_limit_title;
                msg = context.getString(StringRes.import_max_entries, 600, detail, values[0]);
                break;
            case MAX_FIELDS:
                title = StringRes.import_limit_title;
                msg = context.getString(StringRes.import_max_fields, 40, detail, values[0]) +
                        lineSuffix(context, values[1]);
                break;
            case MAX_HEADER_LENGTH:
                title = StringRes.import_limit_title;
                msg = context.getString(StringRes.import_max_header_length, 200, detail, values[0]) +
                        lineSuffix(context, values[1]);
                break;
            case MAX_VALUE_LENGTH:
                title = StringRes.import_limit_title;
                msg = context.getString(StringRes.import_max_value_length, 2000, detail, values[0]) +
                        lineSuffix(context, values[1]);
                break;
            case MISSING_HEADER:
                title = StringRes.import_format_title;
                msg = context.getString(StringRes.import_missing_header, detail);
                break;
            case EMPTY_HEADER:
                title = StringRes.import_format_title;
                msg = context.getString(StringRes.import_empty_header, detail) + lineSuffix(context, values[0]);
                break;
            case INVALID_LINE_SIZE:
                title = StringRes.import_format_title;
                msg = context.getString(StringRes.import_invalid_line_size, detail, values[0], values[1]) + lineSuffix(context, values[2]);
                break;
            case EMPTY_FIRST_COLUMN:
                title = StringRes.import_format_title;
                msg = context.getString(StringRes.import_empty_first_column, detail) + lineSuffix(context, values[0]);
                break;
            // An error type without a case here throws instead of showing a dialog.
            default:
                throw new IllegalArgumentException();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    private void showImportSummary(final ImportResult result, final Context context) {
        // Saves the imported result before the dialog is built, so the summary only reports what
        // was already written.
        vaultManager.saveDocument(result, context);

        int size = result.categories.size();
        String path = vaultManager.getBackupPath(context);
        String msg = context.getString(StringRes.import_summary, size, path);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringRes.import_title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    void confirmImport(final Context context) {
        try {
            // Any ImportException raised in this block, from loading or from the limit check
            // below, is sent to showImportError, and no confirm dialog appears.
            final ImportResult result = vaultManager.loadDocument(context);
            List<Category> newCategories = result.categories;
            List<Category> changedCategories = result.replacedCategories;
            List<Category> existingCategories = vaultManager.getVault().getCategories();

            int changedSize = changedCategories.size();
            int newSize = newCategories.size();
            // Replaced categories already count among the existing ones, so they are subtracted
            // once. For example, 45 existing and 8 imported with 3 replacing existing ones gives 8
            // - 3 + 45 = 50, which passes; a fourth new category would make 51 and throw.
            int resultSize = newSize - changedSize + existingCategories.size();

            if (resultSize > 50) {
                throw new ImportException(ErrorType.MAX_CATEGORIES, resultSize);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringRes.import_title);
            if (changedSize == 0) {
                String msg = context.getString(StringRes.import_confirm, newSize);
                builder.setMessage(msg);
            } else {
                // Counts the entries of all categories that will be replaced. getQuantityString
                // uses the number both to choose the plural form and as the format argument.
                int entries = 0;
                for (int i = 0; i < changedSize; i++) {
                    Category category = changedCategories.get(i);
                    entries += category.getEntries().size();
                }

                Resources res = context.getResources();
                String updatedCategories = res.getQuantityString(Plurals.updated_categories, changedSize, changedSize);
                String importedEntries = res.getQuantityString(Plurals.imported_entries, entries, entries);
                String msg = context.getString(StringRes.import_confirm_update, newSize, updatedCategories, importedEntries);
                builder.setMessage(msg);
            }

            builder.setCancelable(true);
            // Nothing is saved until the user picks import; cancelling discards the loaded result.
            builder.setPositiveButton(StringRes.import_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showImportSummary(result, context);
                }
            });
            builder.setNegativeButton(StringRes.cancel, null);
            builder.show();
        } catch (ImportException e) {
            showImportError(e, context);
        }
    }
}
