/*
 * Gives every screen one permission check. checkPermissions either answers at once or stores its
 * callback. onRequestPermissionsResult later takes that callback back and sorts the answer into
 * one of three outcomes.
 */
package com;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. checkPermissions asks for runtime permissions and tells the callback
 * whether they were granted, refused (may be asked again) or refused for good.
 */
public class BaseActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 4321;
    /**
     * Only one request is pending at a time; a second call before the answer replaces the first
     * callback.
     */
    private PermissionCallback permissionCallback;

    /**
     * Calls onGranted at once when every permission is already held. Otherwise the system asks,
     * and onRequestPermissionsResult reports the answer.
     */
    public void checkPermissions(String[] permissions, PermissionCallback callback) {
        boolean granted = true;
        // One missing permission is enough to ask for the whole array again, including those
        // already held.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted();
            return;
        }
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCallback == null) {
            return;
        }
        PermissionCallback callback = permissionCallback;
        // The field is cleared before the call, so the callback can start a new request.
        permissionCallback = null;
        // An empty result means the request was interrupted; it counts as refused.
        boolean denied = grantResults.length == 0;
        boolean canAskAgain = grantResults.length == 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // No rationale after a refusal means "don't ask again" was chosen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    canAskAgain = true;
                }
            }
        }
        // A refusal that may be asked again wins over refusals for good: one of each gives
        // onDenied. onDeniedForever fires only when every refused permission lacks a rationale.
        if (!denied) {
            callback.onGranted();
        } else if (canAskAgain) {
            callback.onDenied();
        } else {
            callback.onDeniedForever();
        }
    }
}
