// Stand-in for the device's answer to FFmpegAndroid's CPU question.
package com.prinotor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device CPU that FFmpegAndroid 0.3.2's native ArmArchHelper.cpuArchFromJNI()
 * describes. Robolectric reports Build.CPU_ABI "armeabi-v7a", so the library asks this native
 * method, which returns null on the host; a device answers with its CPU string, here an ARMv7 one
 * (isARM_v7_CPU looks for "v7").
 */
@Implements(className = "com.github.hiteshsondhi88.libffmpeg.ArmArchHelper", isInAndroidSdk = false)
public class ShadowArmArchHelper {
    @Implementation
    protected String cpuArchFromJNI() {
        return "ARMv7 Processor rev 10 (v7l)";
    }
}
