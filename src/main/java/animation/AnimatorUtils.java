/*
 * Adds a placeholder animator to an AnimatorSet so the set lasts at least as long as its longest
 * member, start delay included.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.List;

public class AnimatorUtils {

	public static void playTogetherWithPause(AnimatorSet animatorSet, List<Animator> animators) {
		long totalTime = 0;
		for (int i = 0, n = animators.size(); i < n; i++) {
			Animator animator = animators.get(i);
			totalTime = Math.max(totalTime, animator.getStartDelay() + animator.getDuration());
		}
		// ofInt(0, 0) changes nothing and only fills time. For example, members with delay 100 and
		// duration 300, and delay 0 and duration 500, give 500. It is inserted at index 0 of the
		// caller's list, so that list must accept add.
		Animator delayAnimator = ValueAnimator.ofInt(0, 0);
		delayAnimator.setDuration(totalTime);
		animators.add(0, delayAnimator);

		animatorSet.playTogether(animators);
	}
}
