// Stand-in for com.facebook.ads.AdError (Facebook Audience Network SDK): the error a failed load reports.
package com.facebook.ads;

public class AdError {
    /**
     * Unlike the SDK's AdError, it carries no error code or message.
     */
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
