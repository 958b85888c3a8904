package res;

import org.elbetra.free.R;

/** The app's own bool resources, under the names the code uses. */
public final class BoolDefaultsRes {
    public static final int default_lock_on_inactivity = R.bool.default_lock_on_inactivity;
    public static final int default_lock_on_startup = R.bool.default_lock_on_startup;
    public static final int default_show_hidden_fields = R.bool.default_show_hidden_fields;
    public static final int default_sync = R.bool.default_sync;
    public static final int default_use_secondary = R.bool.default_use_secondary;

    private BoolDefaultsRes() {
    }
}
