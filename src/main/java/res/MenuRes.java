/*
 * Copies each menu resource id from R.menu under the same name, in alphabetical order, so a menu
 * file must exist for every constant listed.
 */
package res;

import org.elbetra.free.R;

/** The app's own menu resources, under the names the code uses. */
public final class MenuRes {
    public static final int categories = R.menu.categories;
    public static final int categories_editor = R.menu.categories_editor;
    public static final int category_editor_details = R.menu.category_editor_details;
    public static final int entries_menu = R.menu.entries_menu;
    public static final int entry_details_editor_activity_menu = R.menu.entry_details_editor_activity_menu;
    public static final int entry_details_viewer_activity_menu = R.menu.entry_details_viewer_activity_menu;
    public static final int home_menu = R.menu.home_menu;
    public static final int select_icon = R.menu.select_icon;

    /**
     * The private constructor keeps this class a holder of constants only.
     */
    private MenuRes() {
    }
}
