/*
 * Animatable alpha property for Drawables. Below KitKat, where Drawable.getAlpha is unavailable,
 * it caches each value it sets and reads that cache back.
 */
package animation;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;

import java.util.WeakHashMap;

public class DrawableAlphaProperty extends Property<Drawable, Integer> {

    public static final Property<Drawable, Integer> DRAWABLE_ALPHA = new DrawableAlphaProperty();

    /**
     * Weak keys let drawables be garbage-collected while cached. The map is only filled below
     * KitKat.
     */
    private final WeakHashMap<Drawable, Integer> alphaMap = new WeakHashMap<>();

    private DrawableAlphaProperty() {
        super(Integer.class, "drawableAlphaCompat");
    }

    @Override
    public Integer get(Drawable object) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return object.getAlpha();
        } else {
            if (alphaMap.containsKey(object)) {
                return alphaMap.get(object);
            } else {
                // A drawable never set through this property below KitKat reports 255, fully
                // opaque.
                return 255;
            }
        }
    }

    @Override
    public void set(Drawable object, Integer value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alphaMap.put(object, value);
        }
        object.setAlpha(value);
    }
}
