/*
 * Robolectric tests for the search suggestion provider, driven only through the ContentResolver.
 * Each test adds entries straight into the open vault's live category list, so the provider sees
 * them without a save. It then reads the rows back through the suggestion query path. The tests
 * cover match order, limits, refused query arguments, MIME types, the locked state, and the round
 * trip from a suggestion's intent columns into the viewer. They also check that a search started
 * from EntriesActivity is scoped to that category until another screen's search request resets it.
 */
package org.elbetra.search;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import app.auth.AppPreferences;
import app.auth.VaultManager;

import java.util.ArrayList;
import java.util.List;

import model.Category;
import model.CategoryEntry;

import org.elbetra.ui.EntriesActivity;
import org.elbetra.ui.EntryDetailsViewerActivity;
import org.junit.Before;
import org.elbetra.Vaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private List<Category> categories;

    /**
     * Runs before every test so each starts with a freshly created, unlocked vault, and
     * `categories` is the vault's own list rather than a copy of it.
     */
    @Before
    public void createVault() {
        VaultManager manager = VaultManager.getInstance();
        Vaults.createOpen(context);
        categories = manager.getVault().getCategories();
    }

    /**
     * Values are matched to fields by position, so value i goes into field i. Passing fewer values
     * leaves the later fields unset. Passing more values than the category has fields makes
     * List.get throw before the entry is added.
     */
    private void add(Category category, String... values) {
        CategoryEntry entry = new CategoryEntry(category);
        for (int i = 0; i < values.length; i++) {
            entry.getValues().put(category.getFields().get(i), values[i]);
        }
        category.getEntries().add(entry);
    }

    private Uri uri(String path, String limit) {
        Uri.Builder builder = Uri.parse("content://" + context.getString(StringRes.search_authority) + "/" + path).buildUpon();
        return limit == null ? builder.build() : builder.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, limit).build();
    }

    /**
     * The query text is put into the path unencoded, so "%20" at a call site reaches the provider
     * as a single space. Every row's value for the named column is collected, and
     * getColumnIndexOrThrow fails the test if the provider omits that column.
     */
    private List<String> column(String query, String limit, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri(SearchManager.SUGGEST_URI_PATH_QUERY + "/" + query, limit), null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void wordStartsFirstThenSubstringsFavouriteFirstWithinLimit() {
        Category first = categories.get(0);
        Category favourite = categories.get(1);
        // Hiding the favourite category's second field is why "uber hidden" must not match, which
        // drops the "alpha" entry from the expected rows.
        favourite.getFields().get(1).setHidden(true);
        add(favourite, "Zoo Über");
        add(favourite, "Kuberneta");
        add(favourite, "alpha", "uber hidden");
        add(favourite, "Über-Bank");
        add(first, "Subers");
        // Marks `favourite` through its id; the expected order below shows its rows ranked ahead
        // of the first category's.
        AppPreferences.getInstance().setSyncedLevel(favourite.getId());

        // The match ignores case and accents, so "UBER" finds "Über". Word-start matches in the
        // favourite come first, then the favourite's substring match "Kuberneta", then the other
        // category's "Subers".
        assertEquals(List.of("Über-Bank", "Zoo Über", "Kuberneta", "Subers"), column("UBER", null, SearchManager.SUGGEST_COLUMN_TEXT_1));
        try (Cursor cursor = resolver.query(uri(SearchManager.SUGGEST_URI_PATH_QUERY + "/uber", null), null, null, null, null)) {
            cursor.moveToFirst();
            // Positional columns of the first row: 2 is "<category>  :  <title>", 3 a file: URI, 4
            // the category id, 5 the entry's index in its category. Über-Bank was the favourite's
            // fourth entry, so 4 - 1 = 3 is expected.
            assertEquals(favourite.getName() + "  :  Über-Bank", cursor.getString(2));
            assertTrue(cursor.getString(3).startsWith("file:"));
            assertEquals(Integer.toString(favourite.getId()), cursor.getString(4));
            assertEquals(Integer.toString(favourite.getEntries().size() - 1), cursor.getString(5));
        }

        for (int i = 0; i < 10; i++) {
            add(favourite, "Kuberx " + i);
        }
        // Ten more substring matches are added, so there are more than ten candidates; a limit of
        // "10" must return exactly ten.
        assertEquals(10, column("uber", "10", SearchManager.SUGGEST_COLUMN_TEXT_1).size());
        for (int i = 0; i < 10; i++) {
            add(favourite, "uber " + i);
        }
        add(first, "uber 0 first");
        // A requested limit of 3 still yields ten rows. The favourite alone now holds twelve
        // word-start matches, so the first category's "uber 0 first" is cut and every row is the
        // favourite's.
        List<String> limited = column("uber", "3", SearchManager.SUGGEST_COLUMN_TEXT_2);
        assertEquals(10, limited.size());
        for (String row : limited) {
            assertTrue(row.startsWith(favourite.getName()));
        }
    }

    @Test
    public void lockedOrBlankGivesNoRowsAndArgumentsAreRefused() {
        for (int i = 0; i < 250; i++) {
            add(categories.get(0), "bank " + i);
        }
        // With 250 matches, a limit of 500 is cut to 200 and an unparsable limit "x" gives 100.
        assertEquals(200, column("bank", "500", SearchManager.SUGGEST_COLUMN_TEXT_1).size());
        assertEquals(100, column("bank", "x", SearchManager.SUGGEST_COLUMN_TEXT_1).size());
        assertTrue(column("%20", null, SearchManager.SUGGEST_COLUMN_TEXT_1).isEmpty());
        Uri uri = uri(SearchManager.SUGGEST_URI_PATH_QUERY + "/bank", null);
        // fail() throws AssertionError, which the IllegalArgumentException catch below does not
        // swallow, so any call that returns normally fails the test.
        for (Runnable call : new Runnable[] {
                () -> resolver.query(uri, null, "title=?", null, null),
                () -> resolver.query(uri, null, null, new String[] {"x"}, null),
                () -> resolver.query(uri, null, null, null, "title"),
                () -> resolver.query(uri("other", null), null, null, null, null),
                () -> resolver.getType(uri("other", null))}) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(uri));
        assertEquals(SearchManager.SHORTCUT_MIME_TYPE, resolver.getType(uri(SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/1", null)));

        // Once the vault is locked, a query still succeeds but must return no rows.
        VaultManager.getInstance().lock(context);
        assertTrue(column("bank", null, SearchManager.SUGGEST_COLUMN_TEXT_1).isEmpty());
    }

    @Test
    public void suggestionOpensViewerAndCategorySearchStaysInCategory() {
        add(categories.get(0), "mail one");
        add(categories.get(1), "other");
        add(categories.get(1), "mail two");
        List<String> data = column("mail", null, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        List<String> extra = column("mail", null, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        assertEquals(2, data.size());

        // Rebuilds the intent search would send from row 1's data and extra-data columns; the
        // viewer must show the category 1 entry "mail two".
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(1)), context, EntryDetailsViewerActivity.class)
                .putExtra(SearchManager.EXTRA_DATA_KEY, extra.get(1));
        EntryDetailsViewerActivity viewer = Robolectric.buildActivity(EntryDetailsViewerActivity.class, view).setup().get();
        assertTrue(((TextView) viewer.findViewById(IdRes.CategoryTitle)).getText().toString().contains(categories.get(1).getName()));
        assertEquals("mail two", ((TextView) viewer.findViewById(IdRes.DetailsLayoutView).findViewById(IdRes.ValueView)).getText().toString());

        EntriesActivity entries = Robolectric.buildActivity(EntriesActivity.class,
                new Intent(context, EntriesActivity.class).putExtra("categoryIndex", 0)).setup().get();
        // After a search request from the category-0 entries screen, suggestions are restricted to
        // that category. The later request from the viewer lifts the restriction again, giving two
        // rows.
        assertTrue(entries.onSearchRequested());
        assertEquals(List.of("mail one"), column("mail", null, SearchManager.SUGGEST_COLUMN_TEXT_1));
        viewer.onSearchRequested();
        assertEquals(2, column("mail", null, SearchManager.SUGGEST_COLUMN_TEXT_1).size());
    }
}
