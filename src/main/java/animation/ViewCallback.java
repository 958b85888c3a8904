/*
 * Callback for when a view of type T is attached or detached.
 */
package animation;

import android.view.View;

public interface ViewCallback<T extends View> {
    void onViewAttached(T view);
    void onViewDetached(T view);
}
