package res;

import org.elbetra.free.R;

/** The app's own attr resources, under the names the code uses. */
public final class AttrRes {
    public static final int homeButtonTextEnabledColor = R.attr.homeButtonTextEnabledColor;
    public static final int ic_biometric_face = R.attr.ic_biometric_face;
    public static final int ic_biometric_generic = R.attr.ic_biometric_generic;
    public static final int lockHomeButtonIcon = R.attr.lockHomeButtonIcon;
    public static final int unlockHomeButtonIcon = R.attr.unlockHomeButtonIcon;

    private AttrRes() {
    }
}
