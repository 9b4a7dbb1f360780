package ui.behavior;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Field;

public final class SwipeDismissHandler implements AccessibilityViewCommand {
	public final SwipeDismissBehavior behavior;

	public SwipeDismissHandler(SwipeDismissBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public final boolean perform(View view, CommandArguments arguments) {
		// The view is moved only when canSwipeDismissView accepts it; otherwise it is left untouched.
		boolean result = behavior.canSwipeDismissView(view);
		if (result) {
			boolean isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
			int swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_ANY;
			try {
				// swipeDirection is package-private in SwipeDismissBehavior, so it is read by
				// reflection. Any failure keeps the behavior's default, SWIPE_DIRECTION_ANY.
				Field swipeDirectionField = SwipeDismissBehavior.class.getDeclaredField("swipeDirection");
				swipeDirectionField.setAccessible(true);
				swipeDirection = swipeDirectionField.getInt(behavior);
			} catch (Exception ignored) {
			}
			// With START_TO_END in RTL or END_TO_START in LTR, the view moves one full width left;
			// otherwise it moves right.
			boolean dismissToLeft = swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl || swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl;
			int distance = view.getWidth();
			ViewCompat.offsetLeftAndRight(view, dismissToLeft ? -distance : distance);
			view.setAlpha(0F);
			return true;
		}
		return false;
	}
}
