// Stand-in for the device's own copy of the app's ApplicationInfo that FFmpegAndroid writes to.
package com.prinotor.stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's private copy of the app's ApplicationInfo, which FFmpegAndroid 0.3.2's
 * Util.isDebug overwrites ({@code getApplicationInfo().flags &= FLAG_DEBUGGABLE}). Under Robolectric
 * that object is shared with the PackageManager, so FLAG_INSTALLED vanishes and later look-ups of
 * the app's own package throw (Glide: "Unable to find metadata to parse GlideModules"). This shadow
 * reads the flag without writing it.
 */
@Implements(className = "com.github.hiteshsondhi88.libffmpeg.Util", isInAndroidSdk = false)
public class ShadowFfmpegUtil {
    @Implementation
    protected static boolean isDebug(Context context) {
        return (context.getApplicationContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
