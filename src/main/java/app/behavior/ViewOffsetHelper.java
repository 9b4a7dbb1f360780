/*
 * Places a view at its recorded layout position plus offsetTop, shifting it only by the difference
 * from where it is now.
 */
package app.behavior;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewOffsetHelper {
    public int layoutLeft;
    public int layoutTop;
    public int offsetTop;
    public final View view;

    public final void applyOffsets() {
        // With layoutTop 100, top 80 and offsetTop -50, it shifts -30 to reach 50; left always
        // returns to layoutLeft.
        ViewCompat.offsetTopAndBottom(this.view, this.offsetTop - (this.view.getTop() - this.layoutTop));
        ViewCompat.offsetLeftAndRight(this.view, 0 - (this.view.getLeft() - this.layoutLeft));
    }

    public ViewOffsetHelper(View view) {
        this.view = view;
    }
}
