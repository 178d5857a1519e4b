/*
 * Builds a view that asks the Facebook Audience Network for a native banner ad as soon as it is
 * constructed, showing a "Loading Ad" placeholder meanwhile. The listener hides the placeholder on
 * either outcome and, on success, renders the ad into the 120-high template and appends it to this
 * layout.
 */
package com.prinotor.bdayvideomaker.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.prinotor.bdayvideomaker.R;

public class FBNativeBanner120 extends LinearLayout {
    public FBNativeBanner120(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The 200 height is in pixels, not dp, so this placeholder's on-screen size varies with
        // screen density.
        final TextView loadingView = new TextView( getContext() );
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setText("Loading Ad");
        loadingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 200));
        addView(loadingView);

        final NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes();
        // The ad placement ID is read from the fb_native_banner string resource.
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(getContext(), getResources().getString(R.string.fb_native_banner));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadingView.setVisibility(GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // GONE frees the placeholder's space, so the ad view added below takes its place.
                loadingView.setVisibility(GONE);

                adViewAttributes.setBackgroundColor(Color.WHITE);
                adViewAttributes.setTitleTextColor(Color.BLACK);
                adViewAttributes.setDescriptionTextColor(Color.BLACK);
                adViewAttributes.setButtonBorderColor(Color.RED);
                adViewAttributes.setButtonTextColor(Color.RED);

                // The colors set just above only take effect because they are applied before this
                // render call.
                View adView = NativeBannerAdView.render(getContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120, adViewAttributes);
                addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        // The request starts here in the constructor, so each new instance of this view triggers
        // its own ad load.
        nativeBannerAd.loadAd();
    }
}
