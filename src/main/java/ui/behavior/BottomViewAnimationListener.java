package ui.behavior;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.lang.reflect.Field;

public final class BottomViewAnimationListener extends AnimatorListenerAdapter {
	public final HideBottomViewOnScrollBehavior behavior;

	public BottomViewAnimationListener(HideBottomViewOnScrollBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// This runs when the animation finishes or is cancelled, and then clears the behavior's
		// private currentAnimator through reflection.
		try {
			Field currentAnimator = HideBottomViewOnScrollBehavior.class.getDeclaredField("currentAnimator");
			currentAnimator.setAccessible(true);
			currentAnimator.set(behavior, null);
		} catch (Exception ignored) {
		}
	}
}
