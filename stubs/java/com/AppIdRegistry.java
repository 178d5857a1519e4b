// Stand-in for the AdMob SDK's registration of the app id: does nothing.
package com;

import android.content.Context;

public class AppIdRegistry {
    public static void register(Context context, String appId) {
    }
}
