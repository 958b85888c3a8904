/*
 * Shows one vault entry read-only, rebuilding a row for each non-blank field every time the
 * activity resumes, and lets the user copy values, reveal hidden ones, or edit or delete the
 * entry. onCreate takes the category and entry indexes from saved state, an ACTION_VIEW intent or
 * plain extras, in that order of preference. onResume fills tableLayout, then
 * bindRowTouchListeners attaches touch handlers using the field kept as each row's tag. Editing
 * goes through EntryDetailsEditorActivity with request code 1, and entryModified makes back return
 * RESULT_OK. Copying a hidden field can pass through warning dialog 12, with the pending label and
 * value held in fields until the user answers.
 */
package org.elbetra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.VaultManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;

import org.elbetra.common.StringUtils;
import org.elbetra.ui.components.CircularImageView;

import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

public class EntryDetailsViewerActivity extends SearchableActivity
{
	private TableLayout tableLayout;
	private TextView categoryCreatedAt;

	private Category category;
	private CategoryEntry entry;
	/**
	 * Positions in the vault's category list and in that category's entry list; kept in instance
	 * state and passed to the editor, so they must stay in step with list order.
	 */
	private int categoryIndex;
	private int entryIndex;
	/**
	 * Set when the editor returned RESULT_OK; makes back report RESULT_OK instead of the default
	 * result.
	 */
	private boolean entryModified;

	/**
	 * Label and value waiting for the user's answer in dialog 12; cleared after copying, or when a
	 * copy needs no warning.
	 */
	private CharSequence pendingCopyLabel;
	private CharSequence pendingCopyValue;

	private void copyToClipboard(CharSequence label, CharSequence value)
	{
		// Uses the older android.text ClipboardManager, whose setText replaces the clipboard
		// contents, then shows a short centred toast naming the copied label.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		clipboard.setText(value);
		
        Toast toast = Toast.makeText(this, getString(StringRes.clipboard_copied, label), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	private void finishWithDeletion()
	{
		// Saving before finishing stores the removal made by DeleteConfirmListener; the result
		// carries no data.
		VaultManager.getInstance().save(this);
		setResult(RESULT_OK, null);
		finish();
	}
	
	/**
	 * Runs after onResume has rebuilt the rows, since it walks the current children of
	 * tableLayout.
	 */
	private void bindRowTouchListeners()
	{
		final AppPreferences.LabelMode labelMode = AppPreferences.getInstance().getLabelMode();
		int count = tableLayout.getChildCount();
		
		for(int i = 0; i < count; i ++)
		{
			View childView = tableLayout.getChildAt(i);
			
			// Only rows carry a CategoryField tag, so every other child is skipped.
			if(!(childView instanceof TableRow))
			{
				continue;
			}
			
			TableRow tableRow = (TableRow) childView;
			CategoryField field = (CategoryField) tableRow.getTag();
			
			TextView titleView = (TextView) tableRow.findViewById(IdRes.TitleView);
			TextView valueView = (TextView) tableRow.findViewById(IdRes.ValueView);
			
			// enable or disable copying on labels
			
			if(labelMode == AppPreferences.LabelMode.DISABLED)
			{
				titleView.setOnTouchListener(null);
			}
			else
			{
				CopyTouchListener tapListener = new CopyTouchListener(titleView, field);
				titleView.setOnTouchListener(tapListener);
			}
			
			// enable toggle on secret fields
			
			if(field.isHidden())
			{
				// The key icon exists only on hidden rows, where onResume made it visible.
				ImageView keyView = (ImageView) tableRow.findViewById(IdRes.KeyView);
				SecretTouchListener listener = new SecretTouchListener(field);
				keyView.setOnTouchListener(listener);
			}
		}		
	}
	
	private void openEditor()
	{
		// Cleared before launching, so only a RESULT_OK from this run of the editor sets it again.
		entryModified = false;
		Intent result = new Intent(this, EntryDetailsEditorActivity.class);
		result.putExtra("isNew", false);
		// These extras match those read in the editor's onCreate, with isNew false so it edits the
		// existing entry.
		result.putExtra("categoryIndex", categoryIndex);
		result.putExtra("categoryEntryIndex", entryIndex);
		startActivityForResult(result, 1);
	}
	
	//========================================================================
	//	Callbacks
	//========================================================================
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the editor started by openEditor.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			boolean deleted = data.getBooleanExtra("deleted", false);
			
			if(deleted)
			{
				// the entry was deleted, there is nothing left to show
				setResult(RESULT_OK);
				finish();
			}
	
			entryModified = true;
		}	
	}

	@Override
	public void onBackPressed()
	{
		if(entryModified)
		{
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 

		if(super.isLocked())
		{
			return;
		}
		
		setContentView(LayoutRes.entry_details_viewer);
		
		tableLayout = (TableLayout) findViewById(IdRes.DetailsLayoutView);
		categoryCreatedAt = (TextView) findViewById(IdRes.CategoryCreatedAt);
		
		CircularImageView categoryFlag = (CircularImageView) findViewById(IdRes.CategoryFlag);
		categoryFlag.setVisibility(View.VISIBLE);
		TextView categoryTitle = (TextView) findViewById(IdRes.CategoryTitle);
		
		List<Category> categories = VaultManager.getInstance().getVault().getCategories();

		// intent call
		Intent intent = getIntent();
		String action = intent.getAction();
		
		// Search intents are not shown here; the activity closes with RESULT_CANCELED.
		if(Intent.ACTION_SEARCH.equals(action))
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// try to read categoryEntryIndex from extra data
		Bundle extras = intent.getExtras();
		if(extras == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// use entry reference from instance state if possible
		if(savedInstanceState != null)
		{
			categoryIndex = savedInstanceState.getInt("categoryIndex");
			entryIndex = savedInstanceState.getInt("categoryEntryIndex");
		}
		else if(Intent.ACTION_VIEW.equals(action))
		{
			// external open request

			// define category
			String categoryUId = intent.getDataString();
			// An ACTION_VIEW intent carries the category uid as data string and the entry index as
			// a string extra; Integer.parseInt throws NumberFormatException on text that is not a
			// number.
			categoryIndex = Category.indexOfUid(Integer.parseInt(categoryUId), categories);
			
			// define entry
			entryIndex = Integer.parseInt((String) extras.get("intent_extra_data_key"));
		}
		else
		{
			categoryIndex = extras.getInt("categoryIndex");
			entryIndex = extras.getInt("categoryEntryIndex");
		}
		
		category = categories.get(categoryIndex);
		
		categoryFlag.setImage(category.getImageUri(), category.getImageColor());
		
		String categoryDisplayTitle = getResources().getString(StringRes.title_activity_entry_details, category.getName());
		categoryTitle.setText(categoryDisplayTitle);

		List<CategoryEntry> entries = category.getEntries();
		int entryCount = entries.size();
		
		// An index past the end leaves entry null; onResume and onCreateDialog then return early,
		// so no rows are shown.
		if(entryCount > entryIndex)
		{
			entry = entries.get(entryIndex);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(super.isLocked() || entry == null)
		{
			return null;
		}
		
		switch(id)
		{
			case 1:
			{
				CategoryField field = category.getTitleField();
				// Names the entry by the value of the category's title field.
				return Dialogs.createDeleteDialog(this, entry.getValues().get(field), new DeleteConfirmListener());
			}
			case 12:
			{
				// Builds the warning from a layout holding a "do not show again" checkbox.
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(LayoutRes.hidden_field_warn_checkbox, null);
				TextView textView = (TextView) view.findViewById(IdRes.HiddenFieldWarnCheckbox);
				textView.setText(StringRes.do_not_show_this_again);
				final CheckBox dontAsk = (CheckBox) view.findViewById(IdRes.DontAskCheckBox);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(StringRes.hidden_field_warn_title);
				builder.setView(view);

				builder.setPositiveButton(StringRes.yes, new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int which)
					{
                    	// Nothing is copied when no copy is pending.
                    	if(pendingCopyLabel != null && pendingCopyValue != null)
                    	{
	                    	copyToClipboard(pendingCopyLabel, pendingCopyValue);
	                    	pendingCopyLabel = null;
	                    	pendingCopyValue = null;
                    	}
					}
				});
				
				builder.setNegativeButton(StringRes.no, null);
				builder.setCancelable(true);
				
				AlertDialog alert = builder.create();

				// The checkbox is read on dismiss, so the preference is turned off whichever
				// button, or cancel, closes the dialog.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						if(dontAsk.isChecked())
						{
							AppPreferences.getInstance().setCopyHiddenFieldWarn(false);
						}
					}
				});
				
				return alert;
			}
			default:
				return null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.entry_details_viewer_activity_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == IdRes.edit_entry)
		{
			openEditor();
			return true;
		}
		if(itemId == IdRes.delete_entry)
		{
			showDialog(1);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(super.isLocked() || entry == null)
		{
			return;
		}

		// Rows are rebuilt on every resume, so values changed in the editor show up when returning
		// from it.
		tableLayout.removeAllViews();

		Map<CategoryField, String> map = entry.getValues();
		
		for(CategoryField field: category.getFields())
		{
			String fieldTitle = field.getName();
			String value = map.get(field);
			
			// Blank values get no row, so the table lists only filled fields.
			if(StringUtils.isBlank(value))
			{
				continue;
			}
			
			TableRow tableRow = (TableRow) getLayoutInflater().inflate(LayoutRes.entry_details_row, null);
			// The tag lets bindRowTouchListeners and the listeners find the field behind each row.
			tableRow.setTag(field);
			TextView titleView = (TextView) tableRow.findViewById(IdRes.TitleView);
			TextView valueView = (TextView) tableRow.findViewById(IdRes.ValueView);

			titleView.setText(fieldTitle);
			valueView.setText(value);
			
			if(field.isHidden())
			{
				ImageView keyView = (ImageView) tableRow.findViewById(IdRes.KeyView);
				keyView.setVisibility(View.VISIBLE);
				// Hidden values are replaced by a fixed run of spaces under the password mask, so
				// every hidden value shows the same masked length; the real text is read from the
				// entry when revealed.
				valueView.setText("        ");
				valueView.setTransformationMethod(PasswordTransformationMethod.getInstance());
				valueView.setTextIsSelectable(false);
			}
			else
			{
				valueView.setTextIsSelectable(true);
			}
			
			tableLayout.addView(tableRow);
			
			View divider = getLayoutInflater().inflate(LayoutRes.divider, null);
			// Each row is followed by a divider one pixel high spanning the table's width.
			tableLayout.addView(divider, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
		}
		
		// set created date + time
		
		Date entryCreatedAt = entry.getCreatedAt();
		String createdAt = null;
		if(entryCreatedAt != null)
		{
			// Short date and short time in the default locale; an entry with no creation time
			// shows the not-available text.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			createdAt = df.format(entryCreatedAt);
		}
		else
		{
			createdAt = getString(StringRes.not_available);
			
		}
		
		String createdAtLabel = getString(StringRes.category_entry_created, createdAt);
		categoryCreatedAt.setText(createdAtLabel);
		
		// Must follow the rebuild, because it binds listeners to the rows just added.
		bindRowTouchListeners();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only the two indexes are saved; onCreate prefers them over the intent.
		super.onSaveInstanceState(outState);
		outState.putInt("categoryIndex", categoryIndex);
		outState.putInt("categoryEntryIndex", entryIndex);
	}
	
	// listeners
	
	private final class SecretTouchListener implements View.OnTouchListener
	{
		private CategoryField field;
		
		public SecretTouchListener(CategoryField field)
		{
			this.field = field;
		}

		/**
		 * Returns true for every event, so the icon consumes all touches; toggling happens only on
		 * ACTION_UP and only for a non-empty stored value.
		 */
		public boolean onTouch(View view, MotionEvent event)
		{
			// reset auto lock
			ActivityTracker.getInstance().setForegroundActivity(EntryDetailsViewerActivity.this);
			
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				String value = entry.getValues().get(field);
				
				if(value != null && value.length() > 0)
				{
					// The icon's parent is taken as the row, from which the value view is looked
					// up.
					TableRow tableRow = (TableRow) view.getParent();
					TextView valueView = (TextView) tableRow.findViewById(IdRes.ValueView);
					 
					// A null transformation means the real value is showing, so it goes back to
					// masked placeholder text; otherwise the mask is removed and the stored value
					// set.
					if(valueView.getTransformationMethod() == null)
					{
						valueView.setText("        ");
						valueView.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					else
					{
						valueView.setTransformationMethod(null);
						valueView.setText(value);
					}
				}
			}
			
			return true;
		}
	}
	
	private final class CopyTouchListener implements View.OnTouchListener
	{
		private TextView labelView;
		private CategoryField field;
		
		CopyTouchListener(TextView labelView, CategoryField field)
		{
			this.labelView = labelView;
			this.field = field;
		}

		/**
		 * Consumes all events; on ACTION_UP it copies the stored value, not the view text, so a
		 * masked hidden field still copies its real value.
		 */
		public boolean onTouch(View view, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// reset auto lock
				ActivityTracker.getInstance().setForegroundActivity(EntryDetailsViewerActivity.this);
				
				// get value of current field
				String value = entry.getValues().get(field);
				
				if(value != null && value.length() > 0)
				{
					CharSequence labelText = labelView.getText();
					
					// The pair is stored before showDialog because the positive button of dialog
					// 12 reads it.
					if(field.isHidden() && AppPreferences.getInstance().getCopyHiddenFieldWarn())
					{
						// if pref, ask user
						pendingCopyLabel = labelText;
						pendingCopyValue = value;
						showDialog(12);
					}
					else
					{
						// if no pref, or field is not secret, just copy value
						pendingCopyLabel = null;
						pendingCopyValue = null;
						
						copyToClipboard(labelText, value);
					}
				}
			}
			return true;
		}
	}
	
	private class DeleteConfirmListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Removes the entry from the category, then saves the vault and closes.
			category.getEntries().remove(entry);
			finishWithDeletion();
		}
	}
}
