/*
 * Builds each category row in code instead of inflating a layout: a horizontal LinearLayout
 * holding a 48 dp circular icon, a name that takes the spare width, and a count text. getView
 * reuses a row the list hands back and refills it by child position (0 icon, 1 name, 2 count). The
 * flag given at construction decides whether the count shows.
 */
package widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.utils.ThemeHelper;

import model.Category;

import org.elbetra.ui.components.CircularImageView;

import java.util.List;

/**
 * List rows of categories: icon and name, and the number of entries when showEntryCount is set.
 */
public class CategoryAdapter extends ArrayAdapter<Category>
{
	private final boolean showEntryCount;

	public CategoryAdapter(Context context, List<Category> categories, boolean showEntryCount)
	{
		// Resource id 0 is passed because getView builds its own views and never asks ArrayAdapter
		// to inflate one.
		super(context, 0, categories);
		this.showEntryCount = showEntryCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast holds only because every recycled row passed back here is one this method
		// built.
		LinearLayout row = (LinearLayout) convertView;
		if(row == null)
		{
			Context context = getContext();
			int padding = ThemeHelper.dpToPx(8, context);
			row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			CircularImageView icon = new CircularImageView(context);
			icon.setPadding(padding, padding, padding, padding);
			int size = ThemeHelper.dpToPx(48, context);
			row.addView(icon, size, size);
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			name.setPadding(ThemeHelper.dpToPx(16, context), 0, padding, 0);
			// Width 0 with weight 1 lets the name take all the width left over, which pushes the
			// count text to the right edge.
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			row.addView(new TextView(context));
		}

		Category category = getItem(position);
		((CircularImageView) row.getChildAt(0)).setImage(category.getImageUri(), category.getImageColor());
		((TextView) row.getChildAt(1)).setText(category.getName());
		TextView count = (TextView) row.getChildAt(2);
		// The count text is filled even when hidden, so a recycled row never keeps another
		// category's number.
		count.setText(String.valueOf(category.getEntries().size()));
		count.setVisibility(showEntryCount ? View.VISIBLE : View.GONE);
		return row;
	}
}
