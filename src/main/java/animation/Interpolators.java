/*
 * Shared time interpolators plus linear interpolation helpers that map animation progress onto
 * values.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import curves.AccelerateCurve;
import curves.DecelerateCurve;
import curves.OvershootCurve;

public class Interpolators {
    public static final TimeInterpolator linear = new LinearInterpolator();
    public static final TimeInterpolator accelerate = new AccelerateCurve();
    public static final TimeInterpolator decelerate = new DecelerateCurve();
    public static final TimeInterpolator overshoot = new OvershootCurve();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Unclamped. An x of 0 gives a and an x of 1 gives b; values outside 0..1 extrapolate past
     * them.
     */
    public static float lerp(float a, float b, float x) {
        return a + (b - a) * x;
    }

    /**
     * Holds oldValue below minX and newValue above maxX, and interpolates linearly between them.
     * For example, minX 0.2, maxX 0.6 and x 0.4 give the midpoint. If minX equals maxX and x
     * equals both, the fraction is 0/0 and the result is NaN.
     */
    public static float interpolateClamped(float oldValue, float newValue,
                                           float minX, float maxX, float x) {

        if (x < minX) {
            return oldValue;
        } else if (x > maxX) {
            return newValue;
        } else {
            return lerp(oldValue, newValue, (x - minX) / (maxX - minX));
        }
    }
}
