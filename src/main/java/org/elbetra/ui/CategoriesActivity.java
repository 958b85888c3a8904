/*
 * Shows the vault's categories sorted and read-only, and opens EntriesActivity for the tapped
 * category by passing its row position. The list is rebuilt in onResume unless the screen is
 * locked, so changes made on other screens appear on return. The editor button leads to
 * CategoriesEditorActivity.
 */
package org.elbetra.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.VaultManager;

import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import widgets.CategoryAdapter;

import model.Category;

import java.util.List;

public class CategoriesActivity extends SearchableActivity {
	private ListView categoryList;

	private void loadCategories() {
		VaultManager vaultManager = VaultManager.getInstance();

		List<Category> categories = vaultManager.getVault().getCategories();
		Category.sort(categories);

		CategoryAdapter adapter = new CategoryAdapter(this, categories, true);
		categoryList.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.activity_categories);

		TextView title = (TextView) findViewById(IdRes.title);
		title.setText(StringRes.title_categories);

		categoryList = (ListView) findViewById(IdRes.categories_list);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
                Intent intent = new Intent(CategoriesActivity.this, EntriesActivity.class);
                // The row position serves as the category index, so it only matches when the
                // adapter shows the categories in the same sorted order as the vault list.
                intent.putExtra("categoryIndex", index);
                startActivityForResult(intent, 1);
            }
        });

		LayoutInflater inflater = getLayoutInflater();
		// The empty view is inflated hidden and added to the list's parent; setEmptyView then lets
		// the ListView show it only while the adapter has no rows.
		View emptyState = inflater.inflate(LayoutRes.categories_empty_view, null);
		emptyState.setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) categoryList.getParent();
		parent.addView(emptyState);

		categoryList.setEmptyView(emptyState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.categories, menu);
		return true;
	}

	public void onOpenCategoryEditorClick(View v) {
		Intent intent = new Intent(this, CategoriesEditorActivity.class);
		startActivity(intent);
		// Finishing here takes this screen off the back stack, so leaving the editor does not come
		// back to the read-only list.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When locked, the adapter is left as it was and nothing is read from the vault.
		if (isLocked()) {
			return;
		}

		loadCategories();
	}
}
