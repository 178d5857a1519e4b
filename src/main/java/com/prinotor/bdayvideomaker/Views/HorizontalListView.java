/*
 * An AdapterView that creates every adapter view up front, with no recycling, and positions them
 * by an integer scrollOffset applied in onLayout rather than by View scrolling. Drags from the
 * GestureDetector change the offset directly. Flings run a Scroller that computeScroll steps each
 * frame. Both clamp the offset to 0 through contentWidth minus the view's width and then request
 * layout. Any adapter change rebuilds every child and returns the row to its start.
 */
package com.prinotor.bdayvideomaker.Views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays out every view of its adapter in one row (each as wide as it wants, as high as this view)
 * and scrolls them sideways by drag or fling. A tap reaches a child that handles clicks itself;
 * a tap on any other child reports it as an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Pixels scrolled from the left; each child is laid out at its running x minus this value.
     */
    private int scrollOffset = 0;
    /**
     * Sum of child widths, known only after onLayout. Before the first layout getMaxOffset is 0,
     * so no scrolling takes effect.
     */
    private int contentWidth = 0;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch down stops a running fling, and returning true lets the detector follow
                // the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, positive when the finger moves
                // left, so the content follows the finger.
                scrollToOffset(scrollOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling has a negative velocityX but must
                // raise the offset; the 0 to max bounds keep the fling inside the content.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, getMaxOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Children are added in adapter order, so index i is the adapter position. A
                    // clickable child is skipped and left to its own click handling.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && !child.isClickable()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
        // Every tap is a single tap: quick taps on neighbouring cells are no double tap.
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first so its notifications no longer reach this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void reset() {
        // The old content width no longer applies, so both the offset and any fling are reset.
        scrollOffset = 0;
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // convertView is always null, so every row is newly created and all of them stay
                // live at once.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Views without layout params get their natural width and the full height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // Layout requests are suppressed for each child; a single requestLayout follows
                // the whole batch.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    private int getMaxOffset() {
        // For example, 1200 pixels of content in a 720-wide view gives a maximum of 480; content
        // narrower than the view gives 0.
        return Math.max(0, contentWidth - getWidth());
    }

    private void scrollToOffset(int offset) {
        scrollOffset = Math.max(0, Math.min(getMaxOffset(), offset));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each child take its natural width, while the parent's
            // height spec is passed through.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // resolveSize caps the summed width at what the parent allows, so the view can be narrower
        // than contentWidth, which is what makes scrolling possible.
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Off-screen children are laid out too, at negative positions or beyond the right
            // edge.
            child.layout(x - scrollOffset, 0, x - scrollOffset + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the fling runs; each step moves the offset and
        // schedules the next frame.
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The children see the touches until they turn into a drag, which scrolls the row.
        return gestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // onInterceptTouchEvent has given the down to the detector already.
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN || gestureDetector.onTouchEvent(ev);
    }
}
