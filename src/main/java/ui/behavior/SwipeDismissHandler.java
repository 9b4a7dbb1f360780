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
			boolean isRtl = ViewCompat.getLayoutDirection(view) == 1;
			int swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_ANY;
			try {
				// swipeDirection is package-private in SwipeDismissBehavior, so it is read by
				// reflection. Any failure keeps the behavior's default, SWIPE_DIRECTION_ANY.
				Field swipeDirectionField = SwipeDismissBehavior.class.getDeclaredField("swipeDirection");
				swipeDirectionField.setAccessible(true);
				swipeDirection = swipeDirectionField.getInt(behavior);
			} catch (Exception ignored) {
			}
			// Layout direction 1 means RTL. With swipeDirection 0 in RTL or 1 in LTR, the view moves
			// one full width left; otherwise it moves right.
			boolean dismissToLeft = swipeDirection == 0 && isRtl || swipeDirection == 1 && !isRtl;
			int distance = view.getWidth();
			ViewCompat.offsetLeftAndRight(view, dismissToLeft ? -distance : distance);
			view.setAlpha(0F);
			return true;
		}
		return false;
	}
}
