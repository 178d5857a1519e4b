/*
 * Places the panel by slideOffset, between a collapsed top (height minus the handle's height) and
 * an expanded top raised by the panel's height minus the handle's. onInterceptTouchEvent decides
 * at the touch down whether a gesture started on the handle. onTouchEvent then drags the panel or
 * treats the gesture as a tap. On release, smoothSlideTo animates to 0 or 1 and reports every step
 * and the final state to the PanelSlideListener. Both child 0 and child 1 must exist. The handle
 * is the drag view if one is set, otherwise the whole panel.
 */
package com.prinotor.bdayvideomaker.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the main content (first) and a panel (second) that slides up over it.
 * Collapsed, only the panel's drag view shows, along the bottom edge; expanded, the panel's top
 * sits at height minus the panel's height (0 for a MATCH_PARENT panel). A tap on the drag view
 * toggles the two states, and dragging it moves the panel; on release it settles on the nearer end.
 */
public class VerticalSlidingPanel extends ViewGroup {
    private View dragView;
    /**
     * The default false makes the panel take every touch that starts on the handle.
     */
    private boolean dragViewTouchEvents = false;
    private PanelSlideListener panelSlideListener;
    /** 0 = collapsed, 1 = expanded. */
    private float slideOffset = 0.0f;
    /**
     * How far a finger must move before the gesture counts as a drag.
     */
    private final int touchSlop;
    private float initialX;
    private float initialY;
    /**
     * Y of the previous move, so each move applies only its own delta.
     */
    private float lastY;
    /**
     * Set at each touch down and kept for the rest of that gesture.
     */
    private boolean inDragView;
    private boolean dragging;
    /**
     * Kept so that a new slide or a drag can cancel the running one.
     */
    private ValueAnimator animator;

    public VerticalSlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragView(View dragView) {
        this.dragView = dragView;
        // This fires when the drag view itself receives the tap, which happens when drag view
        // touch events are enabled; otherwise onTouchEvent toggles on release.
        dragView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * true: the drag view's children keep their own taps and the panel takes only drags.
     * false: the panel takes every touch that starts on the drag view.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    private View getPanel() {
        // Chosen by child position, so the second child added is always the one that slides.
        return getChildAt(1);
    }

    private View getHandle() {
        return dragView != null ? dragView : getPanel();
    }

    private int getCollapsedTop() {
        // Uses laid-out heights, so it is only meaningful after a layout pass.
        return getHeight() - getHandle().getHeight();
    }

    private int getSlideRange() {
        // For example, a 600-pixel panel with an 80-pixel handle gives 520; the range is 0 when
        // the panel is no taller than its handle.
        return getPanel().getHeight() - getHandle().getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View panel = getPanel();
        // measureChild applies the panel's layout params against this view's spec, so MATCH_PARENT
        // gives it the full height.
        measureChild(panel, widthMeasureSpec, heightMeasureSpec);
        // The drag view is measured with the panel; the main content ends above it.
        int handleHeight = getHandle().getMeasuredHeight();
        // The main content gets the exact width and the height left above the handle, for example
        // 1920 - 80 = 1840.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - handleHeight), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        View panel = getPanel();
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        int range = panel.getMeasuredHeight() - getHandle().getMeasuredHeight();
        // Same formula as setSlideOffset but with measured sizes, so a relayout keeps the panel
        // where slideOffset puts it. With height 1920, handle 80, a full-height panel and offset
        // 1: 1920 - 80 - 1840 = 0.
        int top = (b - t) - getHandle().getMeasuredHeight() - (int) (slideOffset * range);
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    private void setSlideOffset(float offset) {
        // Clamping stops a drag past either end at that end.
        slideOffset = Math.max(0.0f, Math.min(1.0f, offset));
        View panel = getPanel();
        int top = getCollapsedTop() - (int) (slideOffset * getSlideRange());
        // The panel is moved by its difference from the current top instead of by a relayout, so
        // no layout pass runs per step.
        panel.offsetTopAndBottom(top - panel.getTop());
        invalidate();
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(slideOffset);
        }
    }

    private void smoothSlideTo(final float target) {
        if (animator != null) {
            // Only one animation may drive slideOffset at a time.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Per-animator flag: a cancel is followed by onAnimationEnd, and a cancelled slide
            // must not report a final state.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled || panelSlideListener == null) {
                    return;
                }
                // Callers pass exactly 1.0f or 0.0f, so the equality test is exact.
                if (target == 1.0f) {
                    panelSlideListener.onPanelExpanded();
                } else {
                    panelSlideListener.onPanelCollapsed();
                }
            }
        });
        animator.start();
    }

    private void toggle() {
        // Below halfway the panel expands, otherwise it collapses; a panel at exactly 0.5
        // collapses.
        smoothSlideTo(slideOffset < 0.5f ? 1.0f : 0.0f);
    }

    private boolean isInDragView(float x, float y) {
        View handle = getHandle();
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        // Maps the handle's bounds into this view's coordinates, so a handle nested inside the
        // panel still hit-tests correctly.
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = ev.getX();
                initialY = ev.getY();
                lastY = initialY;
                dragging = false;
                inDragView = isInDragView(initialX, initialY);
                // Intercepting the down hands the whole gesture to onTouchEvent. With drag view
                // touch events enabled, the children keep the gesture and only a drag is taken
                // later.
                return inDragView && !dragViewTouchEvents;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not from the previous move.
                float dy = Math.abs(ev.getY() - initialY);
                // A mainly vertical move past the slop that started on the drag view becomes a drag.
                if (inDragView && dy > touchSlop && dy > Math.abs(ev.getX() - initialX)) {
                    dragging = true;
                    // lastY restarts here, so the drag begins without a jump the size of the slop.
                    lastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down that no child took reaches here; refusing it when it is off the handle
                // keeps the rest of that gesture away.
                return inDragView;
            case MotionEvent.ACTION_MOVE:
                // When the down itself was intercepted, the slop is checked here instead, on
                // vertical distance only.
                if (!dragging && Math.abs(ev.getY() - initialY) > touchSlop) {
                    dragging = true;
                }
                // A zero range would divide by zero, so the panel doesn't move then.
                if (dragging && getSlideRange() > 0) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    // A downward move lowers the offset; with a range of 520, a 52-pixel move up
                    // raises it by 0.1.
                    setSlideOffset(slideOffset - (ev.getY() - lastY) / getSlideRange());
                }
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Above halfway the panel settles expanded; at exactly 0.5 it collapses,
                    // matching toggle.
                    smoothSlideTo(slideOffset > 0.5f ? 1.0f : 0.0f);
                } else if (inDragView) {
                    // A touch that began on the handle and never became a drag counts as a tap.
                    toggle();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag settles on the nearer end just as a release does.
                    smoothSlideTo(slideOffset > 0.5f ? 1.0f : 0.0f);
                }
                dragging = false;
                return true;
        }
        return false;
    }

    public interface PanelSlideListener {
        void onPanelSlide(float slideOffset);

        void onPanelExpanded();

        void onPanelCollapsed();
    }
}
