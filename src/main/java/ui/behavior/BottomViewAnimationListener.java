package ui.behavior;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

public final class BottomViewAnimationListener extends AnimatorListenerAdapter {
	public final HideBottomViewOnScrollBehavior behavior;

	public BottomViewAnimationListener(HideBottomViewOnScrollBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// This runs when the animation finishes or is cancelled, and then clears field d of the
		// behavior.
		behavior.d = null;
	}
}
