// Stand-in for com.facebook.ads.NativeAdBase (Facebook Audience Network SDK): there is no ad to give, so every load reports no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private NativeAdListener adListener;

    NativeAdBase(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports no fill through the main looper, so a listener set after this call still hears it.
     */
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(NativeAdBase.this, AdError.NO_FILL);
                }
            }
        });
    }
}
