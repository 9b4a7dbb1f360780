/*
 * Sizes and places a scrolling child below the AppBarLayout it depends on in a CoordinatorLayout.
 * Measuring gives a MATCH_PARENT or WRAP_CONTENT child the parent's available height, adjusted by
 * getChildMeasuredHeight. Layout puts the child's frame just under the app bar's bottom edge,
 * resolves gravity, lifts the child by any overlap and records the resulting gap in childOffset.
 * Subclasses supply findFirstDependency and may change the measured-height and overlap-ratio
 * hooks.
 */
package app.behavior;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public abstract class ScrollingViewBehavior extends ViewOffsetBehavior<View> {
    /**
     * Gap between the child's resolved top and the app bar's bottom after the last layout; 0 when
     * no app bar was found.
     */
    public int childOffset = 0;
    /**
     * Scratch rects reused on each layout: the frame offered to the child, and the position
     * Gravity.apply picks inside it.
     */
    public final Rect childRect = new Rect();
    public final Rect resolvedRect = new Rect();
    public int overlap;

    public abstract AppBarLayout findFirstDependency(List list);

    /**
     * Called with the app bar. Returning its measured height, as here, makes the two app bar terms
     * in onMeasureChild cancel.
     */
    public int getChildMeasuredHeight(View view) {
        return view.getMeasuredHeight();
    }

    public float getOverlapRatio(View view) {
        return 1.0f;
    }

    public ScrollingViewBehavior() {
    }

    public ScrollingViewBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final boolean onMeasureChild(CoordinatorLayout coordinatorLayout, View view, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        int childHeight = view.getLayoutParams().height;
        if (childHeight == ViewGroup.LayoutParams.MATCH_PARENT || childHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            AppBarLayout appBar = findFirstDependency(coordinatorLayout.getDependencies(view));
            if (appBar != null) {
                int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                // A size of 0 falls back to the parent's current height. Otherwise, if the app bar
                // fits system windows, the top and bottom insets are added back.
                if (availableHeight > 0) {
                    if (ViewCompat.getFitsSystemWindows(appBar)) {
                        WindowInsetsCompat lastWindowInsets = coordinatorLayout.getLastWindowInsets();
                        if (lastWindowInsets != null) {
                            availableHeight += lastWindowInsets.getSystemWindowInsetTop() + lastWindowInsets.getSystemWindowInsetBottom();
                        }
                    }
                } else {
                    availableHeight = coordinatorLayout.getHeight();
                }
                // Example: available 1000, hook 200 and app bar 250 give a 950 px spec, EXACTLY
                // for MATCH_PARENT and AT_MOST for WRAP_CONTENT.
                coordinatorLayout.onMeasureChild(view, parentWidthMeasureSpec, widthUsed, View.MeasureSpec.makeMeasureSpec(availableHeight + getChildMeasuredHeight(appBar) - appBar.getMeasuredHeight(), childHeight == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST), heightUsed);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void layoutChildAt(CoordinatorLayout coordinatorLayout, View view, int layoutDirection) {
        int offset = 0;
        AppBarLayout appBar = findFirstDependency(coordinatorLayout.getDependencies(view));
        if (appBar != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            Rect rect = this.childRect;
            // The frame starts at the app bar's bottom and is as tall as the parent minus padding
            // and margins, so it reaches below the parent by the app bar's bottom.
            rect.set(coordinatorLayout.getPaddingLeft() + layoutParams.leftMargin, appBar.getBottom() + layoutParams.topMargin, (coordinatorLayout.getWidth() - coordinatorLayout.getPaddingRight()) - layoutParams.rightMargin, ((coordinatorLayout.getHeight() + appBar.getBottom()) - coordinatorLayout.getPaddingBottom()) - layoutParams.bottomMargin);
            WindowInsetsCompat lastWindowInsets = coordinatorLayout.getLastWindowInsets();
            if (lastWindowInsets != null) {
                // Side insets are applied only when the parent fits system windows and the child
                // does not.
                if (ViewCompat.getFitsSystemWindows(coordinatorLayout) && !ViewCompat.getFitsSystemWindows(view)) {
                    rect.left += lastWindowInsets.getSystemWindowInsetLeft();
                    rect.right -= lastWindowInsets.getSystemWindowInsetRight();
                }
            }
            Rect resolved = this.resolvedRect;
            int gravity = layoutParams.gravity;
            if (gravity == Gravity.NO_GRAVITY) {
                gravity = Gravity.TOP | Gravity.START;
            }
            Gravity.apply(gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), this.childRect, this.resolvedRect, layoutDirection);
            if (this.overlap != 0) {
                float overlapRatio = getOverlapRatio(appBar);
                int overlap = this.overlap;
                // Lifts the child by overlapRatio times overlap, clamped to [0, overlap]: with
                // overlap 40 and ratio 0.5, it moves up 20 px.
                offset = MathUtils.clamp((int) (overlapRatio * overlap), 0, overlap);
            }
            view.layout(resolved.left, resolved.top - offset, resolved.right, resolved.bottom - offset);
            // Measured from the resolved top before the overlap lift.
            offset = resolved.top - appBar.getBottom();
        } else {
            coordinatorLayout.onLayoutChild(view, layoutDirection);
        }
        this.childOffset = offset;
    }
}
