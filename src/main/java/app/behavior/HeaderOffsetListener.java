/*
 * Copies an animator's current value to the elevation of a MaterialShapeDrawable. When the app
 * bar's status bar foreground is also a MaterialShapeDrawable, it sets that elevation too, so both
 * surfaces change together on every frame.
 */
package app.behavior;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.shape.MaterialShapeDrawable;

public final class HeaderOffsetListener implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout appBarLayout;
    public final MaterialShapeDrawable elevationDrawable;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values; any other type fails this cast.
        float elevation = (Float) valueAnimator.getAnimatedValue();
        this.elevationDrawable.setElevation(elevation);
        Drawable drawable = this.appBarLayout.getStatusBarForeground();
        if (drawable instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable) drawable).setElevation(elevation);
        }
    }

    public HeaderOffsetListener(AppBarLayout appBarLayout, MaterialShapeDrawable elevationDrawable) {
        this.appBarLayout = appBarLayout;
        this.elevationDrawable = elevationDrawable;
    }
}
