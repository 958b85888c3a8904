/*
 * Gives the app's layout resource ids names of its own by copying each one from R.layout of
 * org.elbetra.free, so code can refer to LayoutRes instead of R. Every constant needs a matching
 * layout file, because R.layout has fields only for existing resources; renaming or deleting a
 * layout breaks compilation here.
 */
package res;

import org.elbetra.free.R;

/** The app's own layout resources, under the names the code uses. */
public final class LayoutRes {
    /**
     * Constants are kept in alphabetical order of resource name, so a new layout goes in its
     * alphabetical place.
     */
    public static final int activity_categories = R.layout.activity_categories;
    public static final int activity_categories_editor = R.layout.activity_categories_editor;
    public static final int activity_category_editor_details = R.layout.activity_category_editor_details;
    public static final int activity_choose_algorithm_begin = R.layout.activity_choose_algorithm_begin;
    public static final int activity_generator = R.layout.activity_generator;
    public static final int activity_unlock = R.layout.activity_unlock;
    public static final int categories_editor_empty_view = R.layout.categories_editor_empty_view;
    public static final int categories_empty_view = R.layout.categories_empty_view;
    public static final int category_field_row = R.layout.category_field_row;
    public static final int choose_algorithm_info = R.layout.choose_algorithm_info;
    public static final int choose_custom_algorithm = R.layout.choose_custom_algorithm;
    public static final int choose_password = R.layout.choose_password;
    public static final int cloud_dialog = R.layout.cloud_dialog;
    public static final int dialog_category_editor_warning = R.layout.dialog_category_editor_warning;
    public static final int divider = R.layout.divider;
    public static final int empty_list_text = R.layout.empty_list_text;
    public static final int entries = R.layout.entries;
    public static final int entry_details_editor = R.layout.entry_details_editor;
    /**
     * The three entry_details_row variants are separate layouts with separate ids, and the calling
     * code chooses among them.
     */
    public static final int entry_details_row = R.layout.entry_details_row;
    public static final int entry_details_row_editable = R.layout.entry_details_row_editable;
    public static final int entry_details_row_editable_secret = R.layout.entry_details_row_editable_secret;
    public static final int entry_details_viewer = R.layout.entry_details_viewer;
    public static final int entry_list_item = R.layout.entry_list_item;
    public static final int fingerprint_dialog = R.layout.fingerprint_dialog;
    public static final int hidden_field_warn_checkbox = R.layout.hidden_field_warn_checkbox;
    public static final int images_grid = R.layout.images_grid;
    public static final int info_dialog = R.layout.info_dialog;
    /**
     * Each constant name is identical to its resource name in R.layout, main included.
     */
    public static final int main = R.layout.main;
    public static final int no_categories_view = R.layout.no_categories_view;
    public static final int spinner_item = R.layout.spinner_item;
    public static final int tabs = R.layout.tabs;

    /**
     * The private constructor keeps this class a holder of constants only.
     */
    private LayoutRes() {
    }
}
