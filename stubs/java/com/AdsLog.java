// Stand-in for the AdMob SDK's logger: writes to logcat under the tag "Ads".
package com;

import android.util.Log;

public class AdsLog {
    public static void warn(String message) {
        Log.w("Ads", message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
