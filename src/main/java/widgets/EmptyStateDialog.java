/*
 * Shows a multiple-choice list of the sample categories the open vault lacks, with all of them
 * checked, and adds the checked ones when the positive button is pressed. setContext fills the
 * list and keeps the activity; onClick then uses both to add samples, save the vault and refresh
 * the activity's list. setContext therefore has to run before the dialog's positive button can be
 * pressed.
 */
package widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.auth.SampleCategories;
import app.auth.VaultManager;
import app.utils.ColorUtils;

import model.CategoryRepository;

import org.elbetra.ui.CategoriesEditorActivity;

import res.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the sample categories missing from the vault and adds the checked ones.
 */
public class EmptyStateDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final ListView listView;
    /**
     * List positions match indexes here, so a checked position i in the ListView stands for
     * missing.get(i).
     */
    private final List<String> missing = new ArrayList<String>();
    /**
     * Set only by setContext; onClick uses it for colors, saving and refreshing.
     */
    private CategoriesEditorActivity activity;

    public EmptyStateDialog(Context context) {
        super(context);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setTitle(StringRes.category_editor_samples);
        setView(listView);
        setButton(BUTTON_POSITIVE, context.getString(StringRes.category_editor_add_samples), this);
        // A null listener means Cancel only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setContext(CategoriesEditorActivity activity) {
        this.activity = activity;
        SampleCategories samples = SampleCategories.getInstance();
        samples.loadFieldNames(activity);
        CategoryRepository vault = VaultManager.getInstance().getVault();
        // Cleared first so that calling setContext again does not list a sample twice.
        missing.clear();

        // Each of the six sample names is kept only if hasSample finds it absent from the vault.
        for (String name : new String[] {SampleCategories.laptopCategory, SampleCategories.cardCategory,
                SampleCategories.bankCategory, SampleCategories.shoppingCategory,
                SampleCategories.loginCategory, SampleCategories.websiteCategory}) {
            if (!samples.hasSample(name, vault)) {
                missing.add(name);
            }
        }

        listView.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_multiple_choice, missing));

        // Every offered sample starts checked, so pressing Add at once adds them all.
        for (int i = 0; i < missing.size(); i++) {
            listView.setItemChecked(i, true);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CategoryRepository vault = VaultManager.getInstance().getVault();
        int[] colors = ColorUtils.getPresetColors(activity);
        // Positions never checked read as false from the SparseBooleanArray, so the loop can ask
        // for any index.
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        for (int i = 0; i < missing.size(); i++) {
            if (checked.get(i)) {
                SampleCategories.getInstance().addSample(missing.get(i), vault, colors);
            }
        }

        // One save after all additions, then the activity redraws its list with the new
        // categories.
        VaultManager.getInstance().save(activity);
        activity.refreshList();
    }
}
