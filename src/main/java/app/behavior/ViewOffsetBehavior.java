/*
 * Keeps a vertical offset on a CoordinatorLayout child across layouts. After the child is laid
 * out, ViewOffsetHelper records that position as the base and reapplies the stored offsetTop, then
 * any pendingOffset set before the helper existed.
 */
package app.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public int pendingOffset = 0;
    public ViewOffsetHelper viewOffsetHelper;

    public ViewOffsetBehavior() {
    }

    public ViewOffsetBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, V v, int layoutDirection) {
        layoutChildAt(coordinatorLayout, v, layoutDirection);
        if (this.viewOffsetHelper == null) {
            this.viewOffsetHelper = new ViewOffsetHelper(v);
        }
        // Layout has just reset the view, so its new position becomes the base and the stored
        // offset is put back on top of it.
        this.viewOffsetHelper.layoutTop = this.viewOffsetHelper.view.getTop();
        this.viewOffsetHelper.layoutLeft = this.viewOffsetHelper.view.getLeft();
        this.viewOffsetHelper.applyOffsets();
        int offset = this.pendingOffset;
        // A pending offset of 0 cannot be told apart from none, so only nonzero values are
        // applied; the value is cleared once used.
        if (offset != 0) {
            if (this.viewOffsetHelper.offsetTop != offset) {
                this.viewOffsetHelper.offsetTop = offset;
                this.viewOffsetHelper.applyOffsets();
            }
            this.pendingOffset = 0;
        }
        return true;
    }

    public void layoutChildAt(CoordinatorLayout coordinatorLayout, V v, int layoutDirection) {
        coordinatorLayout.onLayoutChild(v, layoutDirection);
    }

    public final int getTopAndBottomOffset() {
        // 0 until the first layout creates the helper.
        return this.viewOffsetHelper != null ? this.viewOffsetHelper.offsetTop : 0;
    }
}
