// Stand-in for the AdMob SDK's settings manager behind MobileAds.initialize; there is no ad service, so it only keeps what the splash sets.
package com;

import android.content.Context;

public class AdsSettingManager {
    public static final Object lock = new Object();
    private static final AdsSettingManager instance = new AdsSettingManager();
    public AdsSettingService service;
    public InitStatus initStatus;

    public static AdsSettingManager getInstance() {
        return instance;
    }

    public void notifyInitialized(Context context) {
    }
}
