package app.behavior;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.shape.MaterialShapeDrawable;

public final class HeaderOffsetListener implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout appBarLayout;
    public final MaterialShapeDrawable elevationHelper;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = (float) ((Float) valueAnimator.getAnimatedValue());
        this.elevationHelper.setElevation(floatValue);
        Drawable drawable = this.appBarLayout.getStatusBarForeground();
        if (drawable instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable) drawable).setElevation(floatValue);
        }
    }

    public HeaderOffsetListener(AppBarLayout appBarLayout, MaterialShapeDrawable elevationDrawable) {
        this.appBarLayout = appBarLayout;
        this.elevationHelper = elevationDrawable;
    }
}
