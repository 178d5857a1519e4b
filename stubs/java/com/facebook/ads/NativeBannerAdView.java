// Stand-in for com.facebook.ads.NativeBannerAdView (Facebook Audience Network SDK): render gives a plain empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_120
    }

    public static View render(Context context, NativeBannerAd nativeBannerAd, Type type, NativeAdViewAttributes attributes) {
        return new View(context);
    }
}
