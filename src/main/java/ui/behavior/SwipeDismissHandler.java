package ui.behavior;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import compat.ViewCommand;

import view.ViewHelper;

public final class SwipeDismissHandler implements ViewCommand {
	public final SwipeDismissBehavior behavior;

	public SwipeDismissHandler(SwipeDismissBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public final boolean dismissView(View view) {
		// The view is moved only when s accepts it; otherwise it is left untouched.
		boolean result = behavior.s(view);
		if (result) {
			boolean isRtl = ViewHelper.RtlSupport.getLayoutDirection(view) == 1;
			int swipeDirection = behavior.c;
			// Layout direction 1 means RTL. With c 0 in RTL or c 1 in LTR, the view moves one full
			// width left; otherwise it moves right.
			boolean dismissToLeft = swipeDirection == 0 && isRtl || swipeDirection == 1 && !isRtl;
			int distance = view.getWidth();
			ViewHelper.offsetLeftAndRight(view, dismissToLeft ? -distance : distance);
			view.setAlpha(0F);
			return true;
		}
		return false;
	}
}
