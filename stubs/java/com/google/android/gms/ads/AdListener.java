// Stand-in for the AdMob ad listener (com.google.android.gms.ads.AdListener): callbacks that do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
