/*
 * Draws one movable, resizable bitmap over the whole view through a matrix that only ever holds
 * scale and translation. place sets the first matrix once the view has a size, onTouchEvent
 * changes it by drag and pinch, and onDraw and the hit tests read it back. The OperationListener
 * is told about removal, selection and raising, while the owner switches edit mode with setInEdit.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Full-size overlay that draws one bitmap through a translate/scale matrix. While in edit it shows
 * a border and a delete handle on the top-right corner, and one finger drags it, two fingers scale
 * it. Touches that miss the bitmap (and the handle) are not taken, so views below still get them.
 */
public class StickerView extends ImageView {
    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    /**
     * Scratch matrix for the hit tests, refilled from matrix on each use.
     */
    private final Matrix inverse = new Matrix();
    /**
     * Reused by drawing and hit tests to hold the bitmap's on-screen box.
     */
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private boolean inEdit;
    /**
     * setBitmap clears this so a new bitmap is centred again. Once place succeeds it stays set, so
     * later size changes keep the user's position.
     */
    private boolean placed;
    private boolean moving;
    private float lastX;
    private float lastY;
    /**
     * Finger spacing at the last pinch step; 0 means the next two-finger move only records a new
     * spacing.
     */
    private float lastDistance;
    private OperationListener operationListener;

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.RED);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStrokeWidth(2 * density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        // If the view has no size yet, onSizeChanged places the bitmap later.
        place();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        // The resource is decoded into the bitmap field rather than set as the ImageView drawable,
        // so it is drawn through the matrix.
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Centres the bitmap, shrunk to at most half of the view each way, once the view has a size.
     */
    private void place() {
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A 400x600 bitmap in a 1000x800 view gets min(1.25, 0.667) = 0.667, is drawn at 267x400
        // and is moved to (367, 200). The outer 1.0 cap means small bitmaps are never enlarged.
        float scale = Math.min(1.0f, Math.min(getWidth() * 0.5f / bitmap.getWidth(), getHeight() * 0.5f / bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so nothing but this bitmap and its frame is painted.
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        if (inEdit) {
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // With only scale and translation, the mapped box fits the bitmap exactly.
            matrix.mapRect(bounds);
            canvas.drawRect(bounds, borderPaint);
            float cross = handleRadius * 0.5f;
            canvas.drawCircle(bounds.right, bounds.top, handleRadius, handlePaint);
            canvas.drawLine(bounds.right - cross, bounds.top - cross, bounds.right + cross, bounds.top + cross, crossPaint);
            canvas.drawLine(bounds.right - cross, bounds.top + cross, bounds.right + cross, bounds.top - cross, crossPaint);
        }
    }

    private boolean isOnHandle(float x, float y) {
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        float dx = x - bounds.right;
        float dy = y - bounds.top;
        // 2.25 is 1.5 squared, so a touch within one and a half handle radii of the corner counts
        // as a hit.
        return dx * dx + dy * dy <= handleRadius * handleRadius * 2.25f;
    }

    private boolean isOnBitmap(float x, float y) {
        float[] point = {x, y};
        // Maps the touch back into bitmap pixels, so the test stays correct at any scale.
        matrix.invert(inverse);
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] < bitmap.getWidth() && point[1] < bitmap.getHeight();
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (bitmap == null) {
                    // Returning false on the first event sends the rest of this gesture to other
                    // views.
                    return false;
                }
                if (inEdit && isOnHandle(event.getX(), event.getY())) {
                    if (operationListener != null) {
                        // The view does not remove itself; the listener decides what happens.
                        operationListener.onRemove(this);
                    }
                    return true;
                }
                if (!isOnBitmap(event.getX(), event.getY())) {
                    return false;
                }
                if (operationListener != null) {
                    // A sticker that is not yet in edit is only selected by this touch; moves
                    // change it only while inEdit is set.
                    if (!inEdit) {
                        operationListener.onSelect(this);
                    }
                    operationListener.onBringToFront(this);
                }
                moving = true;
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets the spacing; a third finger leaves it as it is.
                if (event.getPointerCount() == 2) {
                    lastDistance = distance(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inEdit) {
                    return true;
                }
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    if (lastDistance > 0) {
                        float scale = distance / lastDistance;
                        // Scales about the midpoint of the first two fingers by the spacing ratio:
                        // fingers going from 100 to 150 px apart grow the sticker by 1.5.
                        matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastDistance = distance;
                } else if (moving) {
                    // The translation is the finger's step since the last event, so the sticker
                    // keeps its offset from the finger.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on dragging from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                // Zeroing the spacing stops a jump when the finger count drops from three to two
                // and the spacing changes.
                lastDistance = 0;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moving = false;
                return true;
        }
        return true;
    }

    public interface OperationListener {
        void onRemove(StickerView stickerView);

        void onSelect(StickerView stickerView);

        void onBringToFront(StickerView stickerView);
    }
}
