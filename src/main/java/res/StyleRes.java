package res;

import org.elbetra.free.R;

/** The app's own style resources, under the names the code uses. */
public final class StyleRes {
    public static final int AWT_Theme = R.style.AWT_Theme;
    public static final int AWT_Theme_Black = R.style.AWT_Theme_Black;
    public static final int AWT_Theme_White = R.style.AWT_Theme_White;
    public static final int preference_light = R.style.preference_light;

    private StyleRes() {
    }
}
