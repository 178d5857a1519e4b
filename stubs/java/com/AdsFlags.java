// Stand-in for the AdMob SDK's flags: the stand-in SDK offers no initialization, so both init flags are off.
package com;

import android.content.Context;

public class AdsFlags {
    public static final Flag<Boolean> initEnabled = new Flag<>(false);
    public static final Flag<Boolean> initEnabledFallback = new Flag<>(false);

    public static void init(Context context) {
    }
}
