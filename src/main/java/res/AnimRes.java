package res;

import org.elbetra.free.R;

/** The app's own anim resources, under the names the code uses. */
public final class AnimRes {
    public static final int shake = R.anim.shake;

    private AnimRes() {
    }
}
