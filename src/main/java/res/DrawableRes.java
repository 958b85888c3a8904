package res;

import org.elbetra.free.R;

/** The app's own drawable resources, under the names the code uses. */
public final class DrawableRes {
    public static final int default_image = R.drawable.default_image;
    public static final int ic_fp_40px = R.drawable.ic_fp_40px;
    public static final int ic_fp_error = R.drawable.ic_fp_error;
    public static final int ic_fp_success = R.drawable.ic_fp_success;

    private DrawableRes() {
    }
}
