/*
 * Interpolates between two matrices element by element across all nine values.
 */
package animation;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final float startValues[] = new float[9];
    private final float endValues[] = new float[9];

    private final Matrix result = new Matrix();

    /**
     * Returns the same reused Matrix on every call, so one instance must not serve two animations
     * at once, and callers must copy the result to keep it.
     */
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {

        startValue.getValues(startValues);
        endValue.getValues(endValues);

        for (int i = 0; i < 9; i++) {
            float diff = endValues[i] - startValues[i];
            // Overwriting endValues in place works because endValue refills it at the start of
            // each call.
            endValues[i] = startValues[i] + (fraction * diff);
        }

        result.setValues(endValues);
        return result;
    }
}
