package app.behavior;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import com.google.android.material.appbar.AppBarLayout;

import shape.ElevationDrawable;

public final class HeaderOffsetListener implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout appBarLayout;
    public final ElevationDrawable elevationHelper;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = (float) ((Float) valueAnimator.getAnimatedValue());
        this.elevationHelper.setElevation(floatValue);
        Drawable drawable = this.appBarLayout.p;
        if (drawable instanceof ElevationDrawable) {
            ((ElevationDrawable) drawable).setElevation(floatValue);
        }
        this.appBarLayout.getClass();
        throw null;
    }

    public HeaderOffsetListener(AppBarLayout appBarLayout, ElevationDrawable elevationDrawable) {
        this.appBarLayout = appBarLayout;
        this.elevationHelper = elevationDrawable;
    }
}
