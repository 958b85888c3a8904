/*
 * Serves search suggestions over the vault's entries as a content provider. query rejects any
 * selection, selection arguments or sort order, then routes the URI through a lazily built
 * matcher. Suggestion requests take the search text from the last path segment and a limit from
 * the URI. They run EntrySearch with the preferred category from AppPreferences and turn each
 * result into a cursor row. Shortcut requests return no cursor, and insert, update and delete are
 * refused.
 */
package org.elbetra.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;

import res.StringRes;

import java.util.List;

import helper.TelemetryHelper;

import org.elbetra.search.EntrySearch.SearchResult;

import app.utils.IntUtils;

import model.Category;

public class EntriesProvider extends ContentProvider
{
    /**
     * The column order must match the array order in buildRow, because MatrixCursor maps the
     * values by position.
     */
    private static final String[] PROJECTION =
    {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
    };

    private static final int SEARCH = 0;
    private static final int FETCH = 1;
    /**
     * Built on first use because the authority comes from a string resource, which needs the
     * Context.
     */
    private UriMatcher uriMatcher;

    /**
     * Fills one suggestion row. The primary text is the matched field value, and the secondary
     * text is the category name followed by the entry's text. The intent data carries the category
     * id and the extra data carries the entry's index within that category.
     */
    private Object[] buildRow(SearchResult item)
    {
        Category category = item.category;
        String imageUri = TelemetryHelper.INSTANCE.getIconUri(getContext(), category.getImageUri(), category.getImageColor());
        String secondary = category.getName() + "  :  " + item.suggestion;
        String id = Integer.toString(category.getId());
        String keySuffix = Integer.toString(item.index);
        return new Object[] {0, item.matchedText, secondary, imageUri, id, keySuffix};
    }

    private Cursor queryShortcut(String uri, String[] projection)
    {
        return null;
    }

    private Cursor queryEntries(String query, String[] projection, int limit)
    {
        // The preferred category id is passed on to EntrySearch, which moves that category to the
        // front of the search. A negative value disables the reordering.
        int prioritized = AppPreferences.getInstance().getSyncedLevel();
        List<SearchResult> items = EntrySearch.getInstance().search(query, limit, prioritized);
        // The projection argument is ignored, and every cursor uses the fixed PROJECTION columns.
        MatrixCursor cursor = new MatrixCursor(PROJECTION);
        for (SearchResult item : items) {
            cursor.addRow(buildRow(item));
        }
        return cursor;
    }

    private UriMatcher buildUriMatcher()
    {
        if (uriMatcher == null) {
            String authority = getContext().getString(StringRes.search_authority);
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH);
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, FETCH);
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", FETCH);
            uriMatcher = matcher;
        }
        return uriMatcher;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri)
	{
        switch (buildUriMatcher().match(uri)) {
            case SEARCH:
                return SearchManager.SUGGEST_MIME_TYPE;
            case FETCH:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
        ActivityTracker.getInstance().setForegroundActivity(null);

        // The suggestion query is driven entirely by the URI, so any SQL-style arguments are
        // rejected instead of being silently ignored.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }

        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }

        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }

        switch (buildUriMatcher().match(uri))
        {
            case SEARCH:
				// Passes 100 as the fallback for a missing or unparsable limit parameter, and 10
				// and 200 as the bounds.
				int limit = IntUtils.clamp(IntUtils.parseIntOrDefault(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT), 100), 10, 200);
                // With only the base path segment there is no search text, and the null query
                // makes EntrySearch return no results, which gives an empty cursor.
                String query = (uri.getPathSegments().size() > 1) ? uri.getLastPathSegment() : null;
                return queryEntries(query, projection, limit);
            case FETCH:
                String ref = (uri.getPathSegments().size() > 1) ? uri.getLastPathSegment() : null;
                return queryShortcut(ref, projection);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }	
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

}
