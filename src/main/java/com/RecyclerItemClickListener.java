/*
 * Turns single taps on RecyclerView children into item clicks with the child's adapter position,
 * watching touches without taking them.
 */
package com;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a RecyclerView item. Touches are not consumed, so the item's own views still
 * get their clicks.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface OnItemClickListener {
        default void onItemClick(View view, int position) {
        }
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Returning true from onSingleTapUp makes onTouchEvent report only the lift of a tap, so
        // drags and flings never count as clicks.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION while the adapter is changing, so
            // listeners must allow -1.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Returning false keeps the RecyclerView scrolling and lets the child's own views receive
        // the gesture.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
