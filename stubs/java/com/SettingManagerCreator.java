// Stand-in for the AdMob SDK's creator of the remote settings manager.
package com;

import android.content.Context;

public class SettingManagerCreator {
    public SettingManagerCreator(ClientFactory clientFactory, Context context) {
    }

    public AdsSettingService create(Context context, boolean flag) {
        return new AdsSettingService();
    }
}
