package res;

import org.elbetra.free.R;

/** The app's own xml resources, under the names the code uses. */
public final class PreferenceXml {
    public static final int auto_locking = R.xml.auto_locking;
    public static final int auto_reset = R.xml.auto_reset;
    public static final int preferences = R.xml.preferences;

    private PreferenceXml() {
    }
}
