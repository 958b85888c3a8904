package animation;

import android.animation.TypeEvaluator;

/**
 * A type evaluator for functioning similarly to {@link android.animation.ArgbEvaluator} but also applies gamma correction
 * for smoother color transitions.
 */
public class GammaArgbEvaluator implements TypeEvaluator<Integer> {
    private static final GammaArgbEvaluator INSTANCE = new GammaArgbEvaluator();

    public static GammaArgbEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        float startA = ((startValue >> 24) & 0xff) / 255F;
        float startR = (float) Math.pow(((startValue >> 16) & 0xff) / 255F, 2.2);
        float startG = (float) Math.pow(((startValue >>  8) & 0xff) / 255F, 2.2);
        float startB = (float) Math.pow(( startValue        & 0xff) / 255F, 2.2);

        float endA = ((endValue >> 24) & 0xff) / 255F;
        float endR = (float) Math.pow(((endValue >> 16) & 0xff) / 255F, 2.2);
        float endG = (float) Math.pow(((endValue >>  8) & 0xff) / 255F, 2.2);
        float endB = (float) Math.pow(( endValue        & 0xff) / 255F, 2.2);

        // compute the interpolated color in linear space
        float a = startA + fraction * (endA - startA);
        float r = startR + fraction * (endR - startR);
        float g = startG + fraction * (endG - startG);
        float b = startB + fraction * (endB - startB);

        // convert back to sRGB in the [0..255] range
        a = a * 255F;
        r = (float) Math.pow(r, 1.0 / 2.2) * 255F;
        g = (float) Math.pow(g, 1.0 / 2.2) * 255F;
        b = (float) Math.pow(b, 1.0 / 2.2) * 255F;

        return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
    }
}
