/*
 * Exercises the coordinator-layout behaviors and listeners on Robolectric: each test adds views
 * with a behavior to a CoordinatorLayout hosted in a resumed activity, drives layout, touches or
 * animations through the main looper, and checks positions, elevations, alpha or a private
 * animator field.
 */
package app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dratelio.downloader.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import ui.behavior.BottomViewAnimationListener;
import ui.behavior.SwipeDismissHandler;

@RunWith(RobolectricTestRunner.class)
public class BehaviorsTest {
    private CoordinatorLayout parent;
    /**
     * Down time of the current gesture; touch offsets event times from it, so resetting it starts
     * a new time base for velocity.
     */
    private long t0;

    @Before
    public void attach() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        // The Material theme is set before any Material view such as AppBarLayout is created, as
        // those views require it.
        c.get().setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
        parent = new CoordinatorLayout(c.get());
        c.get().setContentView(parent);
        // Resuming and making visible attaches the window, so later layout passes give real sizes.
        c.start().resume().visible();
    }

    /**
     * Height -1 is MATCH_PARENT; the view is laid out at once so each test starts from its settled
     * position.
     */
    private <T extends View> T add(T child, int height, CoordinatorLayout.Behavior<?> behavior) {
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(-1, height);
        lp.setBehavior(behavior);
        parent.addView(child, lp);
        layout();
        return child;
    }

    private void layout() {
        parent.requestLayout();
        // Idling two seconds of looper time runs the layout pass and any pending animation before
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void touch(int action, int y, long t) {
        // Every event uses t0 as down time and x 10, so only y and the time offset vary.
        MotionEvent e = MotionEvent.obtain(t0, t0 + t, action, 10, y, 0);
        parent.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void offsetStaysAcrossLayouts() {
        ViewOffsetBehavior<View> b = new ViewOffsetBehavior<>();
        // The pending offset is applied on the first layout, giving top 25.
        b.pendingOffset = 25;
        View v = add(new View(parent.getContext()), 50, b);
        // Shifting by hand to 32 is undone by the next layout, which restores the kept offset of
        // 25.
        v.offsetTopAndBottom(7);
        layout();
        assertEquals(25, v.getTop());
        assertEquals(25, b.getTopAndBottomOffset());
    }

    @Test
    public void headerDragsAndFlingsBetweenItsBounds() {
        // A header 100 tall whose drag is always allowed; while dragging its top stays within
        // -100..0.
        View h = add(new View(parent.getContext()), 100, new HeaderBehavior<View>() {
            @Override
            public boolean canDragView(View v) { return true; }
        });
        t0 = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 0);
        // Moving from y 50 to 20 drags by -30.
        touch(MotionEvent.ACTION_MOVE, 20, 10);
        assertEquals(-30, h.getTop());
        // A drag past -height clamps at -100.
        touch(MotionEvent.ACTION_MOVE, -300, 20);
        assertEquals(-100, h.getTop());
        // A drag far down clamps at 0.
        touch(MotionEvent.ACTION_MOVE, 400, 30);
        assertEquals(0, h.getTop());
        // Measured from the last y 400, y 330 gives -70, and the following layout keeps it.
        touch(MotionEvent.ACTION_MOVE, 330, 40);
        layout();
        assertEquals(-70, h.getTop());
        // A slow flick down after a pause: the fling carries the header to 0 and no further.
        t0 = SystemClock.uptimeMillis();
        // No new ACTION_DOWN: moves from 340 to 370 continue from y 330 in steps of +10, taking
        // top from -70 to -30.
        for (int i = 0; i <= 3; i++) touch(MotionEvent.ACTION_MOVE, 340 + 10 * i, 10 * i);
        touch(MotionEvent.ACTION_UP, 370, 40);
        assertEquals(-30, h.getTop());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, h.getTop());
        // A fast flick up flings it to -height.
        t0 = SystemClock.uptimeMillis();
        // Top starts at 0; moves to 60, 40 and 20 drag by -60 within 30 ms.
        touch(MotionEvent.ACTION_DOWN, 80, 0);
        for (int i = 1; i <= 3; i++) touch(MotionEvent.ACTION_MOVE, 80 - 20 * i, 10 * i);
        touch(MotionEvent.ACTION_UP, 20, 40);
        assertEquals(-60, h.getTop());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(-100, h.getTop());
    }

    @Test
    public void scrollingViewLiesBelowItsAppBar() {
        // With a null behavior the AppBarLayout uses its own default one and sits at the top, 100
        // tall.
        AppBarLayout bar = add(new AppBarLayout(parent.getContext()), 100, null);
        // The subclass supplies the dependency lookup: any AppBarLayout counts, and the first one
        // in the list is used.
        ScrollingViewBehavior b = new ScrollingViewBehavior() {
            @Override
            public boolean layoutDependsOn(CoordinatorLayout p, View child, View dependency) {
                return dependency instanceof AppBarLayout;
            }

            @Override
            public AppBarLayout findFirstDependency(List list) {
                return list.isEmpty() ? null : (AppBarLayout) list.get(0);
            }
        };
        // Match-parent height: the view sits below the bar yet keeps the parent's full height
        // instead of shrinking by 100.
        View v = add(new View(parent.getContext()), -1, b);
        assertEquals(100, bar.getBottom());
        assertEquals(100, v.getTop());
        assertEquals(parent.getHeight(), v.getHeight());
        // An overlap of 30 pulls the top up from 100 to 70 on the next layout.
        b.overlap = 30;
        layout();
        assertEquals(70, v.getTop());
    }

    @Test
    public void headerOffsetListenerLiftsBothBackgrounds() {
        AppBarLayout bar = add(new AppBarLayout(parent.getContext()), 100, null);
        MaterialShapeDrawable background = new MaterialShapeDrawable();
        // The status bar foreground must be a MaterialShapeDrawable for the cast in the assertion
        // below.
        bar.setStatusBarForeground(new MaterialShapeDrawable());
        ValueAnimator a = ValueAnimator.ofFloat(0f, 12f);
        a.addUpdateListener(new HeaderOffsetListener(bar, background));
        // Setting the fraction to 1 pushes the end value 12 to the listener at once without
        // running the animator.
        a.setCurrentFraction(1f);
        assertEquals(12f, background.getElevation(), 0f);
        assertEquals(12f, ((MaterialShapeDrawable) bar.getStatusBarForeground()).getElevation(), 0f);
    }

    @Test
    public void bottomViewAnimationEndClearsCurrentAnimator() throws Exception {
        HideBottomViewOnScrollBehavior<View> b = new HideBottomViewOnScrollBehavior<>();
        b.slideDown(add(new View(parent.getContext()), 50, b));
        // The field is private in the library, so it is read by reflection; slideDown must have
        // set it.
        Field f = HideBottomViewOnScrollBehavior.class.getDeclaredField("currentAnimator");
        f.setAccessible(true);
        assertTrue(f.get(b) != null);
        // Called with a null animator; the end callback alone must clear the behavior's reference.
        new BottomViewAnimationListener(b).onAnimationEnd(null);
        assertNull(f.get(b));
    }

    @Test
    public void swipeDismissMovesTheViewOffByItsWidthAndHidesIt() {
        View any = new View(parent.getContext()), left = new View(parent.getContext()), kept = new View(parent.getContext());
        // Each view is laid out 200 wide, the distance a dismissal moves it.
        for (View v : new View[] {any, left, kept}) v.layout(0, 0, 200, 40);
        SwipeDismissBehavior<View> endToStart = new SwipeDismissBehavior<>();
        endToStart.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START);
        // The default swipe direction moves the view right by its width; end-to-start moves it
        // left, in left-to-right layout.
        assertTrue(new SwipeDismissHandler(new SwipeDismissBehavior<>()).perform(any, null));
        assertTrue(new SwipeDismissHandler(endToStart).perform(left, null));
        assertEquals(200, any.getLeft());
        assertEquals(-200, left.getLeft());
        // The sum is 0 only if each dismissed view ends fully transparent.
        assertEquals(0f, any.getAlpha() + left.getAlpha(), 0f);
        // When the behavior refuses to dismiss, perform returns false and leaves position and
        // alpha untouched.
        assertFalse(new SwipeDismissHandler(new SwipeDismissBehavior<View>() {
            @Override
            public boolean canSwipeDismissView(View view) { return false; }
        }).perform(kept, null));
        assertEquals(0, kept.getLeft());
        assertEquals(1f, kept.getAlpha(), 0f);
    }
}
