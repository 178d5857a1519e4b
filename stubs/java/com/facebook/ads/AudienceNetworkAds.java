// Stand-in for com.facebook.ads.AudienceNetworkAds (Facebook Audience Network SDK): start-up does nothing.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
