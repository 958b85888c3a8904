/*
 * Adds lock handling and search to the base activity. Resumes and user interactions are reported
 * to the lock manager, and menu searches start only while unlocked.
 */
package org.elbetra.ui;

import android.content.Context;
import android.text.TextWatcher;

import com.actionbarsherlock.view.MenuItem;

import org.elbetra.core.security.LockManager;
import org.elbetra.search.SearchManager;

/**
 * Base class for password protected activities.
 */
public abstract class AbstractProtectedActivity extends AbstractBaseActivity {

    private SearchTextWatcher searchTextWatcher;

    protected boolean isLocked() {
        return LockManager.getInstance().isLocked((Context) this);
    }

    /**
     * Returns whether the activity is password protected (the default).
     * 
     * @return whether the activity is password protected
     */
    public boolean requiresPassword() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after the base onResume, so the lock manager has already been told of
        // onAppResumed when it learns which activity resumed.
        LockManager.getInstance().onActivityResumed(this);
    }

    public void onSearchClick(MenuItem item) {
      // Menu searches are ignored while the lock manager reports this activity as locked.
      if (!isLocked()) {
         onSearchRequested();
      }
    }
    
    @Override
    public boolean onSearchRequested() {
        // The search manager is started with null before the framework's own search handling runs.
        SearchManager.getInstance().startSearch(null);
        return super.onSearchRequested();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockManager.getInstance().userInteracted(this);
    }

    /**
     * Returns the search {@link TextWatcher} of this activity, created on first use.
     * 
     * @return listener which starts a search on text entry
     */
    protected TextWatcher createSearchWatcher() {
        // The watcher is created lazily and reused, so repeated calls return the same instance.
        if (searchTextWatcher == null) {
            searchTextWatcher = new SearchTextWatcher(this);
        }

        return searchTextWatcher;
    }
}
