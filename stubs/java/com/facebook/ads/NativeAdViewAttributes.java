// Stand-in for com.facebook.ads.NativeAdViewAttributes (Facebook Audience Network SDK): the colours of a rendered native ad; the stand-in renders none.
package com.facebook.ads;

public class NativeAdViewAttributes {
    public NativeAdViewAttributes setBackgroundColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonBorderColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        return this;
    }
}
