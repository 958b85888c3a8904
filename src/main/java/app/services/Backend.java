package app.services;

import android.app.Activity;

/**
 * The store side of the app: whether the pro upgrade was bought, and the purchase flow.
 */
public interface Backend {
    boolean isEnabled();

    void bind(Activity activity);
}
