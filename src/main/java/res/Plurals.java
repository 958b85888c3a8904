package res;

import org.elbetra.free.R;

/** The app's own plurals resources, under the names the code uses. */
public final class Plurals {
    public static final int imported_entries = R.plurals.imported_entries;
    public static final int updated_categories = R.plurals.updated_categories;

    private Plurals() {
    }
}
