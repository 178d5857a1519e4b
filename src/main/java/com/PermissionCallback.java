/*
 * Exactly one of these methods is called for each check.
 */
package com;

/**
 * Outcome of BaseActivity.checkPermissions.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();

    void onDeniedForever();
}
