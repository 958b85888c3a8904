/*
 * Lets the user choose a category icon from four fixed groups of drawable names, each shown as one
 * pager page holding a grid, or pick any image through the system picker. Either path ends in
 * returnResult, which finishes with the icon's URI as data and the current color in the
 * "imageColor" extra. The static instance and iconColor fields are shared with the static fragment
 * and adapter classes, so onCreate must run before any grid is built. Color picks update iconColor
 * and ask every created fragment to redraw. The first page shown is the group that holds the icon
 * named by the incoming "imageUri".
 */
package org.elbetra.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.colorpicker.ColorPickerSwatch;

import app.auth.ActivityTracker;

import app.utils.BuildConfig;
import app.utils.ColorUtils;
import app.utils.ImageUtils;
import app.utils.ThemeHelper;

import res.ArrayRes;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import java.util.ArrayList;
import java.util.List;

import org.elbetra.common.StringUtils;
import org.elbetra.ui.components.CircularImageView;

public class SelectIconCategoryActivity extends SearchableActivity {

	/**
	 * Set in onCreate and read by the static nested classes for returnResult and for dp
	 * conversion, so it always refers to the most recently created activity.
	 */
	private static SelectIconCategoryActivity instance;

	/**
	 * Color drawn on every tile and sent back with the result; it starts from the "imageColor"
	 * extra (0 when absent) and is replaced by each color pick.
	 */
	private static int iconColor;

	private static final String[] categoryIcons = {
		"ic_category_default",
		"ic_category_credit_cards",
		"ic_category_computer_logins",
		"ic_category_e_banking",
		"ic_category_e_shops",
		"ic_category_emails",
		"ic_category_web_accounts",
		"ic_category_lassist",
		"ic_category_kfm_home",
		"ic_category_note",
		"ic_category_network",
		"ic_category_multimedia",
		"ic_category_butterfly",
		"ic_category_babelfish",
		"ic_category_blender",
		"ic_category_smile2",
		"ic_category_ym",
		"ic_category_gadu",
		"ic_category_smile1",
		"ic_category_package_favorite",
		"ic_category_bug",
	};

	private static final String[] lifeIcons = {
		"ic_bw_house",
		"ic_bw_user_man",
		"ic_bw_user_woman",
		"ic_bw_community",
		"ic_bw_heart",
		"ic_bw_conversation",
		"ic_bw_suitcase",
		"ic_bw_safe",
		"ic_bw_lock",
		"ic_bw_key",
		"ic_bw_airplane",
		"ic_bw_car",
		"ic_bw_garage",
		"ic_bw_book",
		"ic_bw_backpack",
		"ic_bw_diploma",
		"ic_bw_education",
		"ic_bw_hospital",
		"ic_bw_health_insurance",
	};

	private static final String[] techIcons = {
		"ic_bw_web_site",
		"ic_bw_cloud",
		"ic_bw_wifi",
		"ic_bw_shield",
		"ic_bw_at_sign",
		"ic_bw_email",
		"ic_bw_id_card",
		"ic_bw_gaming",
		"ic_bw_phone",
		"ic_bw_smartphone",
		"ic_bw_tablet",
		"ic_bw_laptop",
		"ic_bw_computer",
		"ic_bw_music",
		"ic_bw_video",
		"ic_bw_router",
		"ic_bw_cd",
		"ic_bw_storage",
		"ic_bw_disk_drive",
		"ic_bw_printer",
	};

	private static final String[] financeIcons = {
		"ic_bw_bank",
		"ic_bw_credit_card",
		"ic_bw_coins",
		"ic_bw_money",
		"ic_bw_dollar",
		"ic_bw_euro",
		"ic_bw_yen",
		"ic_bw_pound",
		"ic_bw_bitcoin",
		"ic_bw_shopping_cart",
	};

	/**
	 * The order here fixes page indices: page i shows iconGroups[i]. The icons_group title array
	 * sets the page count, so it needs the same order and at most four entries, or a fragment's
	 * iconGroups[division] lookup goes out of bounds.
	 */
	private static final String[][] iconGroups = {
		lifeIcons,
		financeIcons,
		techIcons,
		categoryIcons,
	};

	private SelectIconCategoryActivity.SectionsPagerAdapter pagerAdapter;

	private ViewPager viewPager;

	private String[] pageTitles;

	// Returns the index of the icon group containing the given icon name, or 0.
	private int indexOfGroup(String imageUri) {

		if(imageUri == null)
			return 0;

		// The scan is linear and the first match wins; for example "ic_bw_bank" is found in
		// financeIcons and gives 1, while a null or unknown name falls back to page 0.
		for(int i = 0; i < iconGroups.length; i++)
			for(String icon : iconGroups[i])
				if(icon.equals(imageUri))
					return i;

		return 0;
	}

	/**
	 * A null argument gives a result with no data, but the color extra is always attached and the
	 * result is always RESULT_OK.
	 */
	private void returnResult(String imageUri) {
		Intent returnIntent = new Intent();
		if(imageUri != null){
			returnIntent.setData(Uri.parse(imageUri));
		}
		returnIntent.putExtra("imageColor", iconColor);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void showColorPicker() {

		// Picks are ignored when isLocked is true; otherwise the color is stored
		// through zeroIfSecondary, and refreshFragments redraws the grids that already exist.
		ColorPickerSwatch.OnColorSelectedListener listener = new ColorPickerSwatch.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {

				if(isLocked())
					return;

				iconColor = ColorUtils.zeroIfSecondary(color, SelectIconCategoryActivity.this);
				pagerAdapter.refreshFragments();
			}
		};

		// The stored color goes through colorOrSecondary before it becomes the picker's starting
		// color.
		int fixedColor = ColorUtils.colorOrSecondary(iconColor, SelectIconCategoryActivity.this);
		ColorUtils.createColorPicker(this, fixedColor, listener).show(getSupportFragmentManager(), "colorPicker");
	}

	private void pickImage() {

		// The tracker is told to mute its next timeout before control leaves for the external picker.
		ActivityTracker.getInstance().setSuppressNextTimeout(true);
		Intent intent;
		if(BuildConfig.isMarshmallowOrLater){
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		// Request code 1 is the one onActivityResult matches.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick, another request code, or a missing data URI leaves the activity open;
		// otherwise the picked URI string is returned unchanged, together with the color.
		if (requestCode == 1 && resultCode == RESULT_OK){
			Uri selectedImage = intent.getData();
			if(selectedImage != null){
				returnResult(selectedImage.toString());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this early return nothing is set up, and instance keeps pointing at any earlier
		// activity.
		if (super.isLocked()) {
			return;
		}

		// This must happen before the fragments build their views, because tile sizing and grid
		// clicks go through instance.
		instance = this;
		setContentView(LayoutRes.tabs);

		Intent intent = getIntent();
		iconColor = intent.getIntExtra("imageColor", 0);
		String imageUri = getIntent().getStringExtra("imageUri");
		// Only the last path segment is kept, so it can be matched against the bare drawable names
		// in iconGroups.
		imageUri = StringUtils.lastPathSegment(imageUri);

		pageTitles = getResources().getStringArray(ArrayRes.icons_group);

		final ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		TextView titleView = findViewById(IdRes.title);
		titleView.setText(StringRes.header_select_icon);

		// Create the adapter that will return a fragment for each icon group.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(IdRes.pager);
		viewPager.setAdapter(pagerAdapter);
		// Moving the page selects the matching tab; TabListener does the reverse, which keeps tabs
		// and pages in step.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		int group = indexOfGroup(imageUri);

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter, and a listener that switches the pager page when
			// this tab is selected.
			SelectIconCategoryActivity.TabListener listener = new SelectIconCategoryActivity.TabListener();
			ActionBar.Tab tab =
					actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(listener);
			actionBar.addTab(tab);
		}
		// Group 0 leaves the tab selection as it is after the tabs are added, and the upper bound
		// skips the selection when there are fewer tabs than the group index.
		if(group > 0 && group < actionBar.getTabCount())
			actionBar.selectTab(actionBar.getTabAt(group));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (super.isLocked()) {
			return false;
		}

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuRes.select_icon, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == IdRes.action_color) {
			showColorPicker();
			return true;
		}
		if (id == IdRes.action_select_file) {
			pickImage();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	/**
	 * A fragment containing a gridview of icons on section of selection.
	 */
	public static class IconGridFragment extends Fragment {

		private GridView gridView;

		/**
		 * The section number travels in the fragment's argument bundle, and onCreateView reads it back to
		 * choose the icon group.
		 */
		public static SelectIconCategoryActivity.IconGridFragment newInstance(int sectionNumber) {
			SelectIconCategoryActivity.IconGridFragment fragment = new SelectIconCategoryActivity.IconGridFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * gridView is still null before onCreateView runs, so this does nothing then. invalidateViews
		 * rebinds every tile, and getView rereads the static iconColor.
		 */
		void refreshGrid() {

			if(gridView != null)
				gridView.invalidateViews();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(LayoutRes.images_grid, container, false);

			// division must lie in 0..3, the range of iconGroups.
			int division = getArguments().getInt("section_number");
			final String[] icons = iconGroups[division];

			// Get GridView object from xml
			gridView = rootView.findViewById(IdRes.grid);

			SelectIconCategoryActivity.IconAdapter adapter = new SelectIconCategoryActivity.IconAdapter(icons);
			gridView.setAdapter(adapter);

			// Grid item click listener
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										final int position, long id) {

					// The chosen name becomes a resource URI and is returned through the static
					// activity reference, which closes the screen.
					String value = ImageUtils.resourceUri(icons[position]);
					instance.returnResult(value);
				}
			});

			return rootView;
		}
	}

	/**
	 * A pager adapter that returns a fragment corresponding to
	 * one of the icon groups.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Every fragment that getItem creates or the pager restores is added and none is ever
		 * removed, so refreshFragments reaches all of them.
		 */
		private List<SelectIconCategoryActivity.IconGridFragment> fragments = new ArrayList<>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count comes from the titles, not from iconGroups.
			return pageTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Instantiates the icon grid fragment for the given page.
			SelectIconCategoryActivity.IconGridFragment oFragment = SelectIconCategoryActivity.IconGridFragment.newInstance(position);
			fragments.add(oFragment);
			return oFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if(!fragments.contains(item)) fragments.add((SelectIconCategoryActivity.IconGridFragment) item);
			return item;
		}

		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		void refreshFragments() {
			for(SelectIconCategoryActivity.IconGridFragment oFragment : fragments)
				oFragment.refreshGrid();
		}
	}

	private static class IconAdapter extends BaseAdapter {

		private final String[] icons;

		public IconAdapter(final String[] icons) {
			this.icons = icons;
		}

		@Override
		public int getCount() {
			return icons.length;
		}

		@Override
		public Object getItem(int pos) {
			// Items and IDs are not used; tiles read their name directly from icons by position.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			final CircularImageView simpleImageView;
			// A new tile is a 65dp square with 15dp padding on every side, converted through the
			// activity; a recycled view keeps its size and padding.
			if (convertView == null) {

				final int itemSize = ThemeHelper.dpToPx(65, instance);
				final int padding = ThemeHelper.dpToPx(15, instance);

				simpleImageView = new CircularImageView(parent.getContext());
				simpleImageView.setLayoutParams(new GridView.LayoutParams(itemSize, itemSize));
				simpleImageView.setPadding(padding, padding, padding, padding);

			} else {
				simpleImageView = (CircularImageView) convertView;
			}

			// The color is applied on every bind, so rebinding alone is enough to recolor the
			// grid.
			simpleImageView.setImage(ImageUtils.resourceUri(icons[pos]), iconColor);
			return simpleImageView;
		}

	}

	private class TabListener implements ActionBar.TabListener {

		@Override
		public void onTabSelected(
				ActionBar.Tab tab,
				FragmentTransaction ft) {

			// The pager moves to the page numbered by tab.getPosition(); the other two callbacks do nothing.
			int position = tab.getPosition();
			viewPager.setCurrentItem(position);
		}

		@Override
		public void onTabUnselected(
				ActionBar.Tab tab,
				FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(
				ActionBar.Tab tab,
				FragmentTransaction ft) {
		}
	}
}
