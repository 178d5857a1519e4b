// Stand-in for the AdMob interstitial (com.google.android.gms.ads.InterstitialAd): there is no ad to give, so every load reports no fill and nothing is ever shown.
package com;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FullScreenAd {
    public final Controller controller = new Controller();
    private AdEventListener adListener;

    public FullScreenAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Reports no fill through the main looper, so a listener set after this call still hears it.
     */
    public void loadAd(AdLoadRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdLoadRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdEventListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The interstitial's inner delegate: it never holds a loaded ad.
     */
    public static final class Controller {
        public boolean isLoaded() {
            return false;
        }

        public void show() {
        }
    }
}
