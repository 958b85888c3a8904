/*
 * Builds one editable row per field of a vault category, fills each row from an existing entry or
 * a fresh one, and writes the edited values back into the entry when the user saves. onCreate
 * resolves the category and entry from intent extras and fills fieldViews. hasChanges,
 * collectValues and the instance-state callbacks all reach the rows through that map, so it must
 * be filled before any of them run. Saving checks required fields, copies values into the entry,
 * adds a new entry to its category, stamps times, persists the vault and returns RESULT_OK with a
 * deleted flag. Leaving without changes returns RESULT_CANCELED.
 */
package org.elbetra.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.auth.ActivityTracker;
import app.auth.VaultManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

/**
 * Activity to create a new or to edit an existing password entry.
 */
public class EntryDetailsEditorActivity extends SearchableActivity
{
	/**
	 * True when the entry was built here and is not yet in the category's entry list; it decides
	 * whether saving appends the entry and sets its creation time, and it hides the delete menu
	 * item.
	 */
	private boolean isNew;

	/**
	 * For an existing entry this is the object held in the category's list, so collectValues
	 * changes the stored data in place.
	 */
	private CategoryEntry entry;

	/**
	 * Taken from the vault by the categoryIndex extra; its field list sets both the row order and
	 * the order of values kept in instance state.
	 */
	private Category category;
	
	/**
	 * Maps category field to their value editors.
	 */
	private Map<CategoryField, EditText> fieldViews;

	/**
	 * Keeps track of the last field that triggered an empty value validation error.
	 */
	private CategoryField emptyField;
	
	/**
	 * Editor that last opened the password generator; onActivityResult writes the generated
	 * password into it, and instance state keeps its field name so a recreated activity can still
	 * fill it.
	 */
	private EditText passwordField;
	
	/**
	 * Listener for "Generate password" button.
	 */
	private final class TagClickListener implements View.OnClickListener
	{
		/**
		 * Each generator icon carries its own value editor as tag, set in onCreate, so one
		 * listener instance serves every hidden field.
		 */
		public void onClick(View v)
		{
			EditText passwordField = (EditText) v.getTag();
			openPasswordGenerator(passwordField);
		}
	}

	private void cancelAndFinish()
	{
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	private boolean hasChanges()
	{
		// anyMatch stops at the first changed field, comparing each editor with the stored value
		// through isFieldChanged.
		final Map<CategoryField, String> map = entry.getValues();

		return category.getFields().stream()
						.anyMatch(p->isFieldChanged(map, p));
	}
	
	private void finishWithDeleted(boolean entryDeleted)
	{
		// The whole vault is saved before finishing, so both saving and deleting reach storage;
		// the deleted extra tells the caller whether the entry still exists.
		VaultManager.getInstance().save(this);
		Intent result = new Intent();
		result.putExtra("deleted", entryDeleted);
		setResult(RESULT_OK, result);
		finish();
	}
	
	private boolean isFieldChanged(Map<CategoryField, String> map, CategoryField field)
	{
		EditText editField = fieldViews.get(field);
		String newValue = editField.getText().toString();
		// A field with no stored value gives a null old value here, which is passed on to
		// isEmptyOrEqual.
		String oldValue = map.get(field);
		
		return !StringUtils.isEmptyOrEqual(newValue, oldValue);
	}
	
	private void saveOrCancel()
	{
		// An untouched form leaves without writing the vault at all.
		if(hasChanges() == false)
		{
			// case 0: entry was not modified and user pressed 'save' 
			cancelAndFinish();		
		}
		else
		{
			// case 1: entry was modified and user pressed 'save'
			saveEntry();
		}
	}

	private void openPasswordGenerator(EditText passwordField)
	{
		// When canUseFingerprint returns false no generator starts; the activity is bound to the
		// VaultManager instead and passwordField stays unchanged.
		if(VaultManager.getInstance().canUseFingerprint())
		{
			// remember for onActivityResult
			this.passwordField = passwordField;
			
			Intent intent = new Intent(this, PasswordGeneratorActivity.class);
			// Request code 1 is the one handled in onActivityResult.
			startActivityForResult(intent, 1);
		}
		else
		{
			VaultManager.getInstance().bindActivity(this);
		}
	}
	
	private void saveEntry()
	{
		// start saving
		if(!collectValues())
		{
			// abort saving
			return;
		}
		
		// One timestamp for both fields, so a new entry gets identical creation and modification
		// times.
		Date now = new Date(System.currentTimeMillis());
		
		if(isNew)
		{
			// Appending only after collectValues succeeded keeps an entry with a blank required
			// field out of the category.
			category.getEntries().add(entry);
			entry.setCreatedAt(now);
		}
		
		entry.setModifiedAt(now);
		ActivityTracker.getInstance().setPendingReviewCheck(true);
		finishWithDeleted(false);
	}

	private boolean collectValues()
	{
		final Map<CategoryField, String> map = this.entry.getValues();
		final List<CategoryField> fields = category.getFields();

		// Nothing is written unless every required field passes, so a failed check leaves the
		// entry's map untouched.
		if(!validateRequiredFields(fields))
		{
			return false;
		}
		
		for(CategoryField field: fields)
		{
			EditText editField = fieldViews.get(field);
			String value = editField.getText().toString();
			
			// Non-empty text is normalised with replaceControlChars before storing; empty text
			// removes the key, so clearing an optional field deletes it from the map instead of
			// storing an empty string.
			if(value.length() > 0)
			{
				// new value is not empty
				// normalize that
				value = StringUtils.replaceControlChars(value);
				map.put(field, value);
			}
			else
			{
				// new value is empty
				map.remove(field);
			}
		}
		
		return true;
	}
	
	/**
	 * Checks that all fields that are marked as required have a non-empty value.
	 * If this is not the case, there is no valid state for the entry data.
	 * 
	 * @return True if validation passes, false otherwise.
	 */
	private boolean validateRequiredFields(List<CategoryField> fields)
	{
		// Stops at the first blank required field in category order: with two such fields only the
		// earlier one gets focus and is reported.
		for(CategoryField field: fields)
		{
			EditText editField = fieldViews.get(field);
			String value = editField.getText().toString();
			
			if(category.isRequired(field) && StringUtils.isBlank(value))
			{
				// failed required check
				editField.requestFocus();
				// Must be set before showDialog, because onCreateDialog builds the message of
				// dialog 22 from this field's name.
				emptyField = field;
				showDialog(22);
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// onCreate also returns early while locked, so fieldViews and the rows may not exist here.
		if(super.isLocked())
		{
			return;
		}
		
		if(resultCode == RESULT_OK && data != null)
		{
			// check if request code matches the request code we sent
			switch (requestCode)
			{
				case 1:
				{
					// The generator returns its result under the PASSWORD extra.
					CharSequence password = data.getCharSequenceExtra("PASSWORD");
					EditText passwordField  = this.passwordField;
					
					// Null when no generator target was set or restored.
					if (passwordField != null)
					{
					    passwordField.setText(password);
					}
					
					break;
				}
	
				default:
					break;
			}
		}
	}	
	
	//========================================================================
	//	Callbacks
	//========================================================================
	
	@Override
	public void onBackPressed()
	{
		// Unsaved edits open dialog 21, whose buttons either save or discard.
		if(hasChanges())
		{
			showDialog(21);
		}
		else
		{
			cancelAndFinish();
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
		
	    setContentView(LayoutRes.entry_details_editor);

		Intent intent = getIntent();
		TableLayout tableLayout = (TableLayout) findViewById(IdRes.LayoutView);

		CircularImageView categoryFlag = (CircularImageView) findViewById(IdRes.CategoryFlag);
		categoryFlag.setVisibility(View.VISIBLE);
		TextView categoryTitle = (TextView) findViewById(IdRes.CategoryTitle);

		Bundle extras = intent.getExtras(); 
		// These extras match those sent by the viewer's openEditor; both indexes point into the
		// vault's current lists.
		isNew = extras.getBoolean("isNew");
		int categoryIndex = extras.getInt("categoryIndex");

		category = VaultManager.getInstance().getVault().getCategories().get(categoryIndex);
		
		categoryFlag.setImage(category.getImageUri(), category.getImageColor());

		categoryTitle.setText(getResources().getString(StringRes.title_activity_entry_details, category.getName()));

		if(isNew)
		{
			// A new entry is only built here; it joins the category's list in saveEntry.
			entry = new CategoryEntry(category);
		}
		else
		{
			int index = extras.getInt("categoryEntryIndex");
			entry = category.getEntries().get(index);
		}
		
		// listener for the password generator buttons
		TagClickListener listener = new TagClickListener();
		
		// one editable row per field
		
		fieldViews = new HashMap<CategoryField, EditText>();

		// populate layout
		
		Map<CategoryField, String> map = entry.getValues();
		
		// create views
		for(CategoryField field: category.getFields())
		{
			String fieldTitle = field.getName();
			String value = map.get(field);
			
			TableRow tableRow;
			
			if(field.isHidden())
			{
				// The secret layout also holds the generator icon looked up below.
				tableRow = (TableRow) getLayoutInflater().inflate(LayoutRes.entry_details_row_editable_secret, null);
			}
			else
			{
				tableRow = (TableRow) getLayoutInflater().inflate(LayoutRes.entry_details_row_editable, null);
			}
			
			TextView titleView = (TextView) tableRow.findViewById(IdRes.TitleView);
			EditText valueView = (EditText) tableRow.findViewById(IdRes.ValueView);

			// prepare for tag
			if(field.isHidden())
			{
				ImageView keyView = (ImageView) tableRow.findViewById(IdRes.GeneratorView);
				keyView.setOnClickListener(listener);
				keyView.setTag(valueView);
			}
			
			titleView.setText(fieldTitle);
			// A field with no stored value passes null, which TextView shows as empty text.
			valueView.setText(value);
			
			valueView.addTextChangedListener(super.getSearchTextWatcher());
			
			// Keyed by field object, so the other methods find each row's editor without walking
			// the layout.
			fieldViews.put(field, valueView);
			
			tableLayout.addView(tableRow);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(super.isLocked())
		{
			return null;
		}
		
		switch(id)
		{
			case 1:
				CategoryField field = category.getTitleField();
				// Names the entry by the value of the category's title field.
				return Dialogs.createDeleteDialog(this, entry.getValues().get(field), new DeleteConfirmListener());
				
			case 21:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(StringRes.alert_dialog_save_changes_title);
				builder.setIcon(Dialogs.getAlertIcon(this));
				builder.setCancelable(true);
				builder.setPositiveButton(StringRes.alert_dialog_save_changes_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saving may stop at dialog 22 if a required field is blank.
						saveEntry();
					}
				});
				builder.setNegativeButton(StringRes.alert_dialog_save_changes_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelAndFinish();
					}
				});
				return builder.create();
			}
			
			case 22:
			{
				// emptyField is set by validateRequiredFields or restored from instance state
				// before this dialog is built.
				String message = getResources().getString(StringRes.error_field_must_not_be_empty, emptyField.getName());
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(StringRes.alert_dialog_required_field_empty_title);
				builder.setIcon(Dialogs.getAlertIcon(this));
				builder.setMessage(message);
				builder.setPositiveButton(StringRes.ok, null);
				builder.setCancelable(true);
				return builder.create();
			}
			
			default:
				return null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(super.isLocked())
		{
			return false;
		}
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.entry_details_editor_activity_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{  
		int itemId = item.getItemId();
		if(itemId == IdRes.delete_entry)
		{
			// to ask the user for confirmation, show the specified dialog
			showDialog(1);
			return true;
		}
		if(itemId == IdRes.save_entry)
		{
			// user wants to save changes
			saveOrCancel();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(super.isLocked())
		{
			return false;
		}
		
		MenuItem deleteItem = menu.findItem(IdRes.delete_entry);
		// Delete is hidden for a new entry, which is not in the category's list yet.
		deleteItem.setVisible(!isNew);
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Runs after onCreate has built rows from the stored entry, so writing the saved texts
		// over them brings back unsaved edits. Values are matched by position, which needs the
		// field list to have the same order and size as when saved.
		super.onRestoreInstanceState(savedInstanceState);
		
		if(super.isLocked())
		{
			return;
		}
		
		if(savedInstanceState != null)
		{
			ArrayList<String> values = savedInstanceState.getStringArrayList("values");
			List<CategoryField> fields = category.getFields();
			int len = fields.size();
			
			if(values.size() != len)
			{
				// should not happen, if it does, the activity should be finished
				throw new IllegalStateException("Illegal size of array in savedInstanceState.");
			}
			
			String focusedFieldName = savedInstanceState.getString("focusedFieldName");
			String passwordFieldName = savedInstanceState.getString("passwordValueFieldName");
	
			for(int i = 0; i < len; i ++)
			{
				final CategoryField field = fields.get(i);
				EditText editText = fieldViews.get(field);
				editText.setText(values.get(i));
				
				// Fields are matched by name; if two fields share a name, the later one in
				// category order takes focus and becomes passwordField.
				if(field.getName().equals(focusedFieldName))
				{
					editText.requestFocus();
				}
				
				// if there is a passwordFieldName, make sure Views are updated
				if(field.getName().equals(passwordFieldName))
				{
					passwordField = editText;
				}
			}
			
			String emptyFieldName = savedInstanceState.getString("emptyFieldName");
			// Only a non-empty stored name is looked up; otherwise emptyField keeps its current
			// value.
			if(!StringUtils.isEmpty(emptyFieldName))
			{
				emptyField = CategoryField.findByName(emptyFieldName, fields);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(super.isLocked())
		{
			// Returns before super.onSaveInstanceState, so no state at all is saved while locked.
			return;
		}
		
		// One string per category field in category order, the order onRestoreInstanceState reads
		// them back in.
		ArrayList<String> values = new ArrayList<String>();
		
		for(CategoryField field: category.getFields())
		{
			EditText editText = fieldViews.get(field);
			values.add(editText.getText().toString());
			
			// store name of focused / changed field
			if(editText.hasFocus())
			{
				outState.putString("focusedFieldName", field.getName());
			}
			
			// check for password field
			if(editText == passwordField)
			{
				outState.putString("passwordValueFieldName", field.getName());
			}
		}
		
		outState.putStringArrayList("values", values);
		
		// store empty field if one exists
		CategoryField emptyField = this.emptyField;
		if(emptyField != null)
		{
			outState.putString("emptyFieldName", emptyField.getName());
		}
		
		super.onSaveInstanceState(outState);
	}

	private class DeleteConfirmListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Removes the entry and finishes with deleted set to true, which makes the viewer
			// close as well.
			category.getEntries().remove(entry);
			finishWithDeleted(true);
		}
	}

}
