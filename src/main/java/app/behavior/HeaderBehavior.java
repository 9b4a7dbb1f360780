/*
 * Lets the user drag a CoordinatorLayout child vertically by changing its top-and-bottom offset,
 * then fling it with an OverScroller. onInterceptTouchEvent decides on ACTION_DOWN whether a drag
 * may start, and it claims the gesture once movement passes the touch slop. onTouchEvent then
 * turns each move into a clamped offset and, on ACTION_UP, starts a fling whose frames
 * FlingRunnable applies until the scroller stops. Both handlers share the pointer id, last Y, drag
 * flag and VelocityTracker. The tracker is obtained on a draggable ACTION_DOWN and recycled on
 * ACTION_UP or ACTION_CANCEL.
 */
package app.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;

public abstract class HeaderBehavior<V extends View> extends ViewOffsetBehavior<V> {
    /**
     * -1 means no pointer is tracked; it is set from the first pointer on a draggable ACTION_DOWN
     * and switched on ACTION_POINTER_UP.
     */
    public int activePointerId = -1;
    public FlingRunnable flingRunnable;
    public boolean isDragging;
    public int lastTouchY;
    public OverScroller scroller;
    /**
     * -1 until the first intercepted event, when the scaled slop for the parent's context is
     * loaded and cached.
     */
    public int touchSlop = -1;
    public VelocityTracker velocityTracker;

    /**
     * One animation-frame step of a fling: each run advances the shared scroller and applies its Y
     * as the offset, reposting itself until the scroller finishes, then calls onFlingFinished.
     */
    public final class FlingRunnable implements Runnable {
        public final V target;
        public final CoordinatorLayout parent;

        @Override
        public final void run() {
            if (this.target != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    // Unbounded because the fling was already limited to the range given to
                    // scroller.fling.
                    applyUnboundedOffset(this.parent, this.target, scroller.getCurrY());
                    ViewCompat.postOnAnimation(this.target, this);
                    return;
                }
                onFlingFinished(this.target, this.parent);
            }
        }

        public FlingRunnable(CoordinatorLayout coordinatorLayout, V view) {
            parent = coordinatorLayout;
            target = view;
        }
    }

    /**
     * Returns false here, so no drag starts unless a subclass allows it.
     */
    public boolean canDragView(V v) {
        return false;
    }

    /**
     * Lower bound for drag offsets: with a 200 px tall view, drag offsets stay within [-200, 0].
     */
    public int getMaxDragOffset(V v) {
        return -v.getHeight();
    }

    public int getScrollOffset() {
        return getTopAndBottomOffset();
    }

    /**
     * Fling range: a fling moves the offset between minus this value and 0.
     */
    public int getScrollRange(V v) {
        return v.getHeight();
    }

    public void onFlingFinished(View view, CoordinatorLayout coordinatorLayout) {
    }

    public HeaderBehavior() {
    }

    public HeaderBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Passes the full int range as limits, so the target offset is applied without clamping.
     */
    public final void applyUnboundedOffset(CoordinatorLayout coordinatorLayout, View view, int offset) {
        applyHeaderOffset(coordinatorLayout, (V) view, offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public final boolean onInterceptTouchEvent(CoordinatorLayout coordinatorLayout, V v, MotionEvent motionEvent) {
        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(coordinatorLayout.getContext()).getScaledTouchSlop();
        }
        // While a drag is armed, a move farther than the slop from the last Y claims the gesture.
        // Smaller moves fall through and are only fed to the velocity tracker.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && isDragging) {
            int pointerId = activePointerId;
            // A missing pointer id or pointer index gives up interception for this event.
            if (pointerId == -1) {
                return false;
            }
            int pointerIndex = motionEvent.findPointerIndex(pointerId);
            if (pointerIndex != -1) {
                int y = (int) motionEvent.getY(pointerIndex);
                if (Math.abs(y - lastTouchY) > touchSlop) {
                    lastTouchY = y;
                    return true;
                }
            } else {
                return false;
            }
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture forgets the previous pointer. Dragging is armed only when the subclass
            // allows it and the touch lands inside the child.
            activePointerId = -1;
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            isDragging = canDragView(v) && coordinatorLayout.isPointInChildBounds(v, x, y);
            if (isDragging) {
                lastTouchY = y;
                activePointerId = motionEvent.getPointerId(0);
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                // Touching while a fling runs stops it and intercepts at once, so the view can be
                // caught mid-fling; that ACTION_DOWN is not added to the tracker.
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                    return true;
                }
            }
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(motionEvent);
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(CoordinatorLayout coordinatorLayout, V v, MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        boolean consumeUp = false;
        boolean handled = true;
        if (actionMasked != MotionEvent.ACTION_UP) {
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                int pointerIndex = motionEvent.findPointerIndex(this.activePointerId);
                if (pointerIndex == -1) {
                    return false;
                }
                int y = (int) motionEvent.getY(pointerIndex);
                // A finger moving up gives a positive dy. With lastTouchY 300, y 280 and offset
                // -10, dy is 20 and the requested offset is -30, then clamped to
                // [getMaxDragOffset, 0].
                int dy = lastTouchY - y;
                lastTouchY = y;
                int maxDragOffset = getMaxDragOffset(v);
                applyHeaderOffset(coordinatorLayout, v, getScrollOffset() - dy, maxDragOffset, 0);
            } else if (actionMasked != MotionEvent.ACTION_CANCEL) {
                if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    int actionIndex = motionEvent.getActionIndex();
                    // Hands the drag to the other of the first two pointers: lifting index 0 moves
                    // it to index 1, lifting any other index moves it to index 0. Y is rounded by
                    // adding 0.5.
                    int newPointerIndex = 1;
                    if (actionIndex != 0) {
                        newPointerIndex = 0;
                    }
                    this.activePointerId = motionEvent.getPointerId(newPointerIndex);
                    this.lastTouchY = (int) (motionEvent.getY(newPointerIndex) + 0.5f);
                }
            } else {
                // Cancel ends the drag without a fling and releases the tracker.
                this.isDragging = false;
                this.activePointerId = -1;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    this.velocityTracker = null;
                }
            }
        } else {
            if (velocityTracker != null) {
                // The up event is added before velocity is computed so the last position counts.
                // Units of 1000 give pixels per second for the active pointer.
                velocityTracker.addMovement(motionEvent);
                this.velocityTracker.computeCurrentVelocity(1000);
                float yVelocity = this.velocityTracker.getYVelocity(this.activePointerId);
                int scrollRange = getScrollRange(v);
                // Any earlier fling still posted is removed, so only one runnable drives the
                // shared scroller.
                if (this.flingRunnable != null) {
                    v.removeCallbacks(this.flingRunnable);
                    this.flingRunnable = null;
                }
                if (this.scroller == null) {
                    this.scroller = new OverScroller(v.getContext());
                }
                int topAndBottomOffset = getTopAndBottomOffset();
                int minY = -scrollRange;
                int maxY = 0;
                int velocity = Math.round(yVelocity);
                // Flings from the current offset with Y limited to [-scrollRange, 0] and no
                // horizontal travel.
                scroller.fling(0, topAndBottomOffset, 0, velocity, 0, 0, minY, maxY);
                // If the scroller has nothing to animate, the fling ends at once and
                // onFlingFinished runs without posting a frame.
                if (this.scroller.computeScrollOffset()) {
                    this.flingRunnable = new FlingRunnable(coordinatorLayout, v);
                    ViewCompat.postOnAnimation(v, this.flingRunnable);
                } else {
                    onFlingFinished(v, coordinatorLayout);
                }
                consumeUp = true;
            }
            this.isDragging = false;
            this.activePointerId = -1;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                this.velocityTracker = null;
            }
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(motionEvent);
        }
        // Reports the event as handled while a drag is active, or when ACTION_UP was consumed by
        // starting a fling.
        if (!this.isDragging && !consumeUp) {
            handled = false;
        }
        return handled;
    }

    /**
     * Moves the view to offset, clamped to [minOffset, maxOffset], and returns old minus new. With
     * current -20, offset -100 and limits [-80, 0], it applies -80 and returns 60. It returns 0
     * without moving when minOffset is 0, when the current offset already lies outside the limits,
     * or when nothing changes.
     */
    public int applyHeaderOffset(CoordinatorLayout coordinatorLayout, V v, int offset, int minOffset, int maxOffset) {
        int topAndBottomOffset = getTopAndBottomOffset();
        if (minOffset == 0 || topAndBottomOffset < minOffset || topAndBottomOffset > maxOffset) {
            return 0;
        }
        int clamped = MathUtils.clamp(offset, minOffset, maxOffset);
        if (topAndBottomOffset == clamped) {
            return 0;
        }
        // Before the first layout there is no helper, so the offset is kept in pendingOffset for
        // ViewOffsetBehavior.onLayoutChild to apply.
        if (viewOffsetHelper != null) {
            if (viewOffsetHelper.offsetTop != clamped) {
                viewOffsetHelper.offsetTop = clamped;
                viewOffsetHelper.applyOffsets();
            }
        } else {
            pendingOffset = clamped;
        }
        return topAndBottomOffset - clamped;
    }
}
