/*
 * Animatable property that applies one alpha value to each direct child of a ViewGroup and keeps
 * that value as a tag on the group.
 */
package animation;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import res.IdRes;

/**
 * Like {@link android.view.View#ALPHA}, but for alpha of all children of the given {@link android.view.ViewGroup}.
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");


    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup v) {
        // The value comes from the tag, not from the children. A group never set through this
        // property reports 1, fully opaque.
        Float a = (Float) v.getTag(IdRes.children_alpha);
        return a != null ? a : 1.f;
    }

    @Override
    public void set(ViewGroup v, Float value) {
        v.setTag(IdRes.children_alpha, value);

        // Only the current direct children are changed; children added later keep their own alpha.
        for (int i = 0, n = v.getChildCount(); i < n; i++) {
            View vi = v.getChildAt(i);
            vi.setAlpha(value);
        }
    }
}
