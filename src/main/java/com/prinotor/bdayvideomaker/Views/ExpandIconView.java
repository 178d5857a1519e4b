/*
 * Draws a three-point chevron centred in the view with a black, round-capped stroke. Its shape
 * depends on state only as read by updateArrow, so changing state without calling updateArrow
 * leaves the drawing unchanged.
 */
package com.prinotor.bdayvideomaker.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Chevron on the tray's header. The owner sets fraction and state and calls updateArrow():
 * state 0 (MORE) points up, 1 (LESS) points down, 2 (INTERMEDIATE) is a flat line.
 */
public class ExpandIconView extends View {
    public float fraction = 0.0f;
    public int state = 0;
    private float tip;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ExpandIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A 3dp stroke, converted to pixels by the screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        updateArrow();
    }

    public void updateArrow() {
        // -1 puts the tip above the arms (up), 1 below them (down), 0 on their line (flat).
        if (state == 0) {
            tip = -1.0f;
        } else if (state == 1) {
            tip = 1.0f;
        } else {
            tip = 0.0f;
        }
        // Only a redraw is requested; onDraw rebuilds the path from tip.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The arms span 60% of the shorter side and the tip sits half an arm off their line. A
        // 100x50 view gives half 15 and rise 7.5, so the up state draws (35,32.5), (50,17.5),
        // (65,32.5).
        float half = Math.min(getWidth(), getHeight()) * 0.3f;
        float rise = half * 0.5f;
        path.reset();
        path.moveTo(cx - half, cy - tip * rise);
        path.lineTo(cx, cy + tip * rise);
        path.lineTo(cx + half, cy - tip * rise);
        canvas.drawPath(path, paint);
    }
}
