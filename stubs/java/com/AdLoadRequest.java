// Stand-in for the AdMob ad request (com.google.android.gms.ads.AdRequest and its Builder).
package com;

public class AdLoadRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    AdLoadRequest() {
    }

    public static class Builder {
        public AdLoadRequest build() {
            return new AdLoadRequest();
        }
    }
}
