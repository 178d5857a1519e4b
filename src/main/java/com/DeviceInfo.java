/*
 * Carries one context so that later permission checks have one to use.
 */
package com;

import android.content.Context;

/**
 * Holds the context that MyApplication checks the storage permission with.
 */
public class DeviceInfo {
    public Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }
}
