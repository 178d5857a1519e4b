/*
 * Shows floating balloons over a RelativeLayout: three balloon drawables share one layout-params
 * object anchored at the bottom centre, and a view is expected to be moved along animated PointF
 * positions. BalloonUpdateListener moves a view to each animated point and fades it out.
 * ViewRemovingListener detaches the view from this layout when its animation ends. randomPoint
 * draws random targets inside the size that onMeasure stores, so it only works after a measure
 * pass. The four interpolators are kept in an array so a caller can pick one by index.
 */
package com.prinotor.bdayvideomaker.Views.DViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.prinotor.bdayvideomaker.R;

import java.util.Random;

public class DHeartShapeView extends RelativeLayout {
    /**
     * Measured size in pixels, copied in onMeasure; both stay 0 until the first measure pass.
     */
    public int height;
    public int width;
    private Interpolator linearInterpolator = new LinearInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public Random random = new Random();
    public Drawable[] balloonDrawables = new Drawable[3];
    public int balloonHeight;
    public int balloonWidth;
    public LayoutParams balloonLayoutParams;

    /**
     * Moves a view to each PointF the animator produces and sets its alpha to one minus the
     * animated fraction, so it fades from opaque to invisible; at fraction 0.75 the alpha is 0.25.
     */
    public final class BalloonUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View view;

        public BalloonUpdateListener(View view) {
            this.view = view;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            PointF point = (PointF) animation.getAnimatedValue();
            this.view.setX(point.x);
            this.view.setY(point.y);
            this.view.setAlpha(1.0f - animation.getAnimatedFraction());
        }
    }

    /**
     * Filled in the constructor at indexes 0 to 3: linear, accelerate, decelerate,
     * accelerate-decelerate.
     */
    public Interpolator[] interpolators;

    /**
     * Removes the animated view from this layout once its animation ends, so finished balloons are
     * not left behind as children.
     */
    public final class ViewRemovingListener extends AnimatorListenerAdapter {
        private View view;

        public ViewRemovingListener(View view) {
            this.view = view;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            DHeartShapeView.this.removeView(this.view);
        }
    }

    public DHeartShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable drawable1 = getResources().getDrawable(R.drawable.ballon_1);
        Drawable drawable2 = getResources().getDrawable(R.drawable.ballon_2);
        Drawable drawable3 = getResources().getDrawable(R.drawable.ballon_3);
        this.balloonDrawables[0] = drawable1;
        this.balloonDrawables[1] = drawable2;
        this.balloonDrawables[2] = drawable3;
        // All balloons are sized from the first drawable's intrinsic size, so the other two images
        // are laid out at that size.
        this.balloonHeight = drawable1.getIntrinsicHeight();
        this.balloonWidth = drawable1.getIntrinsicWidth();
        this.balloonLayoutParams = new LayoutParams(this.balloonWidth, this.balloonHeight);
        // Balloons start at the bottom centre. This one params object is shared by every balloon.
        this.balloonLayoutParams.addRule(CENTER_HORIZONTAL, TRUE);
        this.balloonLayoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        this.interpolators = new Interpolator[4];
        this.interpolators[0] = this.linearInterpolator;
        this.interpolators[1] = this.accelerateInterpolator;
        this.interpolators[2] = this.decelerateInterpolator;
        this.interpolators[3] = this.accelerateDecelerateInterpolator;
    }

    /**
     * x is drawn from 0 to width-101 and y from 0 to height-101, then divided by i; width and
     * height must exceed 100 and i must be non-zero. The division is integer division before the
     * float cast, so with height 1100 and i 2 a draw of 999 gives y 499.
     */
    public final PointF randomPoint(int i) {
        PointF pointF = new PointF();
        pointF.x = (float) this.random.nextInt(this.width - 100);
        pointF.y = (float) (this.random.nextInt(this.height - 100) / i);
        return pointF;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Read after super.onMeasure, which is what sets the measured values.
        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();
    }
}
