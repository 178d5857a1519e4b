// Stand-in for com.facebook.ads.AdIconView (Facebook Audience Network SDK): a plain empty view.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdIconView extends MediaView {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
