/*
 * Base activity for searchable screens that reports user activity to ActivityTracker. Touches,
 * edits through the search text watcher and resume each register this activity with the tracker.
 * The search menu item opens a search seeded with the shared EntrySearch query, but only while the
 * tracker says this activity is not locked.
 */
package org.elbetra.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;

import app.auth.ActivityTracker;

import res.IdRes;

import org.elbetra.search.EntrySearch;

public abstract class SearchableActivity extends ThemedActivity {
	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(final Editable s) {
			ActivityTracker.getInstance().setForegroundActivity(
				SearchableActivity.this);
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}

		@Override       
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
		}
	}

	/**
	 * Created lazily and reused, so every field it is attached to shares one watcher.
	 */
	protected TextWatcher getSearchTextWatcher() {
		if (this.searchTextWatcher == null) {
			this.searchTextWatcher = new SearchTextWatcher();
		}

		return this.searchTextWatcher;
	}

	public boolean isProtected() {
		return true;
	}

	public boolean isSearchEnabled() {
		return true;
	}

	protected boolean isLocked() {
		return ActivityTracker.getInstance().isLocked(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == IdRes.menu_search) {
			if (!isLocked()) {
				onSearchRequested();
			}

			// The item is consumed even while locked, so the superclass never handles it.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.getInstance().onSearchActivityResumed(this);
	}

	@Override
	public boolean onSearchRequested() {
		final EntrySearch search = EntrySearch.getInstance();
		// Clears any result limit, then starts the search with the last query text preselected.
		search.setLimit(null);
		startSearch(search.query, true, null, false);
		return true;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		ActivityTracker.getInstance().setForegroundActivity(this);
	}

	private SearchTextWatcher searchTextWatcher;
}
