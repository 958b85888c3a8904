package res;

import org.elbetra.free.R;

/** The app's own color resources, under the names the code uses. */
public final class ColorRes {
    public static final int appActiveColor = R.color.appActiveColor;
    public static final int primary = R.color.primary;
    public static final int red = R.color.red;
    public static final int secondary = R.color.secondary;
    public static final int success_color = R.color.success_color;

    private ColorRes() {
    }
}
