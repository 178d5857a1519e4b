/*
 * Makes each cell square by passing the width spec as the height spec as well. A 360-pixel-wide
 * column therefore measures the layout and its children at 360x360, whatever height the grid
 * allowed.
 */
package com.prinotor.bdayvideomaker.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Container of a selected-image cell; its height always equals the width the grid gives it.
 */
public class ImageSelectionScaleCardLayout extends RelativeLayout {

    public ImageSelectionScaleCardLayout(Context context) {
        super(context);
    }

    public ImageSelectionScaleCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
