package res;

import org.elbetra.free.R;

/** The app's own array resources, under the names the code uses. */
public final class ArrayRes {
    public static final int icons_group = R.array.icons_group;
    public static final int preset_colors = R.array.preset_colors;

    private ArrayRes() {
    }
}
