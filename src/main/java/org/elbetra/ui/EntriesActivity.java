/*
 * Lists the entries of one vault category, chosen by the intent's categoryId or categoryIndex
 * extra, sorted and grouped into letter sections for fast scrolling. Tapping an entry opens the
 * viewer and the add button opens the editor, both with request code 1; a result that is not
 * cancelled re-reads the category and rebuilds the list. Most callbacks return early while the
 * base class reports the app as locked. Searching is limited to the shown category, and adding is
 * refused with a dialog once a category holds 600 entries.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.auth.VaultManager;

import com.melnykov.fab.FloatingActionButton;

import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import java.util.ArrayList;
import java.util.List;

import org.elbetra.common.StringUtils;
import org.elbetra.search.EntrySearch;
import org.elbetra.ui.components.CircularImageView;

import model.Category;
import model.CategoryEntry;

public class EntriesActivity extends SearchableActivity {

    private CircularImageView categoryIcon;
    private TextView titleView;
    private ListView entriesList;

    private List<Category> categories;
    private Category currentCategory;

    /**
     * Does nothing until refreshEntries has found a category. At 600 or more entries dialog 1 is
     * shown instead of the editor; the category is passed by its position in the vault's list, not
     * by its id.
     */
    private void openNewEntryEditor() {
        if(currentCategory == null)
            return;
        if(currentCategory.getEntries().size() >= 600) {
            showDialog(1);
            return;
        }

        Intent i = new Intent(EntriesActivity.this, EntryDetailsEditorActivity.class);
        i.putExtra("isNew", true);
        i.putExtra("categoryIndex", categories.indexOf(currentCategory));

        startActivityForResult(i, 1);
    }

    /**
     * With no categories only the title is set, using the generic category word, and no adapter is
     * installed. Otherwise categoryId wins when it is 0 or more; else categoryIndex is used, which
     * reads as 0 when the extra is absent.
     */
    private void refreshEntries() {
        if(categories.isEmpty()) {
            Resources r = getResources();
            String categoryString = r.getString(StringRes.category);
            String titleString = r.getString(StringRes.title_entries_format, categoryString);
            titleView.setText(titleString);
            return;
        }

        Bundle args = getIntent().getExtras();
        int categoryId = args.getInt("categoryId", -1);
        if(categoryId >= 0)
            currentCategory = Category.findById(categoryId, categories);
        else {
            int categoryIndex = args.getInt("categoryIndex");
            currentCategory = categories.get(categoryIndex);
        }
        categoryIcon.setImage(currentCategory.getImageUri(), currentCategory.getImageColor());

        Resources r = getResources();
        String titleString = r.getString(StringRes.title_entries_format, currentCategory.getName());
        titleView.setText(titleString);
        List<CategoryEntry> entries = currentCategory.getEntries();
        // The adapter is built over the list after sorting, so list positions follow the sorted
        // order that EntryClickListener passes on as categoryEntryIndex.
        CategoryEntry.sort(entries);
        // Fast scroll is switched off while the adapter is replaced and back on afterwards so the
        // scroller takes up the new adapter's sections.
        entriesList.setFastScrollEnabled(false);
        EntryAdapter adapter = new EntryAdapter(EntriesActivity.this, LayoutRes.entry_list_item, entries);
        entriesList.setAdapter(adapter);
        entriesList.setFastScrollEnabled(true);
        entriesList.setFastScrollAlwaysVisible(true);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 that were not cancelled trigger a rebuild.
        if(requestCode != 1 || resultCode == RESULT_CANCELED)
            return;

        refreshEntries();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While locked the rest of setup, including the layout and fields, is skipped.
        if(super.isLocked())
            return;

        setContentView(LayoutRes.entries);

        categoryIcon = (CircularImageView) findViewById(IdRes.title_icon);
        categoryIcon.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(IdRes.title);

        entriesList = (ListView) findViewById(IdRes.entries_list);
        entriesList.setOnItemClickListener(new EntryClickListener());

        FloatingActionButton addEntryButton = (FloatingActionButton) findViewById(IdRes.add_entry_button);
        addEntryButton.attachToListView(entriesList);
        addEntryButton.setOnClickListener(new FloatingActionButton.OnClickListener() {

            @Override public void onClick(View v) {
                openNewEntryEditor();
            }

        });

        VaultManager manager = VaultManager.getInstance();
        categories = manager.getVault().getCategories();
        View emptyView;
        // With no categories at all the empty view is the no-categories layout; otherwise it is a
        // plain no-entries text.
        if(categories.isEmpty()) {
            emptyView = getLayoutInflater().inflate(LayoutRes.no_categories_view, null);
        } else {
            TextView emptyText = (TextView) getLayoutInflater().inflate(LayoutRes.empty_list_text, null);
            emptyText.setText(StringRes.no_entries);
            emptyView = emptyText;
        }
        // Hidden until the list shows it as its empty view
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) entriesList.getParent()).addView(emptyView);
        entriesList.setEmptyView(emptyView);

        refreshEntries();
    }

    @Override protected Dialog onCreateDialog(int id) {
        if(super.isLocked())
            return null;

        switch(id) {
            case 1: {
                Resources r = getResources();
                // The message is formatted with the same 600 limit that openNewEntryEditor checks.
                String message = r.getString(StringRes.max_entries_reached, 600);
                return new AlertDialog.Builder(this)
                        .setIcon(Dialogs.getAlertIcon(this))
                        .setPositiveButton(StringRes.ok, null)
                        .setCancelable(true)
                        .setMessage(message)
                        .create();
            }
            default:
                return null;
        }
    }

    /**
     * No menu is shown while locked.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if(super.isLocked())
            return false;

        getMenuInflater().inflate(MenuRes.entries_menu, menu);
        return true;
    }

    public void onOpenCategoryEditorClick(View view) {
        startActivity(new Intent(this, CategoriesEditorActivity.class));
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        if(super.isLocked())
            return;
    }

    @Override public boolean onSearchRequested() {
        if(super.isLocked())
            return false;

        boolean requested = super.onSearchRequested();
        // The search limit is set only when the base search actually started and a category is
        // shown.
        if(requested && currentCategory != null) {
            // The current category must be searched
            EntrySearch.getInstance().setLimit(currentCategory.getId());
        }

        return requested;
    }

    private final class EntryClickListener implements AdapterView.OnItemClickListener {

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = new Intent(EntriesActivity.this, EntryDetailsViewerActivity.class);
            i.putExtra("isNew", false);
            i.putExtra("categoryIndex", categories.indexOf(currentCategory));
            // position indexes the sorted entry list the adapter was built over.
            i.putExtra("categoryEntryIndex", position);
            startActivityForResult(i, 1);
        }

    }

    /**
     * Maps the entries to sections by the uppercased first character of each name, so the list's
     * fast scroller can jump between letters.
     */
    private static final class EntryAdapter extends ArrayAdapter<CategoryEntry> implements SectionIndexer {

        /**
         * sectionIndexes holds the section number of each item position; sectionLetters and
         * sectionStarts are parallel, with one element per section.
         */
        private int[] sectionIndexes;
        private Character[] sectionLetters;
        private Integer[] sectionStarts;

        /**
         * A new section opens whenever an item's letter differs from the previous item's, so only
         * adjacent equal letters merge and unsorted input can repeat a letter; blank names count
         * as a space. Example: "apple", "Avocado", "banana", "cherry" give letters [A, B, C],
         * starts [0, 2, 3] and indexes [0, 0, 1, 2].
         */
        private void buildSections(List<CategoryEntry> entries) {
            sectionIndexes = new int[entries.size()];
            List<Integer> sectionStartsList = new ArrayList<Integer>();
            List<Character> sectionLettersList = new ArrayList<Character>();

            char lastLetter = '\0';
            int itemIndex = 0;
            // Starting at -1 makes the first section's increment give 0.
            int letterIndex = -1;
            for(CategoryEntry entry : entries) {
                String entryName = entry.toString();
                if(StringUtils.isBlank(entryName))
                    entryName = " ";
                // The first character passes through StringUtils.stripDiacritics and then
                // toUpperCase, so "a" and "A" land in the same section.
                String strippedEntry = StringUtils.stripDiacritics(Character.toString(entryName.charAt(0)));
                char currentLetter = Character.toUpperCase(strippedEntry.charAt(0));
                if(lastLetter != currentLetter) {
                    sectionLettersList.add(currentLetter);
                    letterIndex++;
                    sectionStartsList.add(itemIndex);
                    lastLetter = currentLetter;
                }

                sectionIndexes[itemIndex] = letterIndex;
                itemIndex++;
            }

            sectionLetters = sectionLettersList.toArray(new Character[sectionLettersList.size()]);
            sectionStarts = sectionStartsList.toArray(new Integer[sectionStartsList.size()]);
        }

        /**
         * Sections are computed once from the list given here; nothing in this adapter rebuilds
         * them if its contents change later.
         */
        private EntryAdapter(Context context, int resource, List<CategoryEntry> entries) {
            super(context, resource, entries);
            buildSections(entries);
        }

        /**
         * Returns the first list position of the given section; in the example above, section 1
         * gives 2.
         */
        @Override public int getPositionForSection(int sectionIndex) {
            if(sectionIndex >= sectionStarts.length) {
                // Out of range: fall back to the last section, or 0 when there are none
                if(sectionStarts.length > 0)
                    return sectionStarts[sectionStarts.length - 1];
                else
                    return 0;
            }

            return sectionStarts[sectionIndex];
        }

        /**
         * Returns the section holding the given position; in the example above, position 1 gives
         * 0.
         */
        @Override public int getSectionForPosition(int position) {
            if(position >= sectionIndexes.length) {
                // Out of range: fall back to the last position, or 0 when there are none
                if(sectionIndexes.length > 0)
                    return sectionIndexes[sectionIndexes.length - 1];
                else
                    return 0;
            }

            return sectionIndexes[position];
        }

        /**
         * The letters are returned as Character objects, and their toString values are what the
         * fast scroller shows.
         */
        @Override public Object[] getSections() {
            return sectionLetters;
        }

    }

}
