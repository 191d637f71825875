/*
 * Stand-in for the host app's plug-in API, which is not to be had: the activity that shows the
 * pages and asks for permissions on a plug-in's behalf.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PluginActivity extends Activity {

    public interface PermissionCallback {
        void onPermissionResult(boolean granted);
    }

    private static final int PERMISSION_REQUEST = 1;

    private PermissionCallback pendingCallback;
    private int pendingRationaleResId;

    /**
     * Reports true at once when every permission is held, else asks for them; a refusal shows the
     * rationale before reporting false.
     */
    public void requestPermission(PermissionCallback callback, int rationaleResId, String... permissions) {
        boolean held = true;
        for (String permission : permissions) {
            held &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            callback.onPermissionResult(true);
            return;
        }
        pendingCallback = callback;
        pendingRationaleResId = rationaleResId;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = pendingCallback;
        if (requestCode != PERMISSION_REQUEST || callback == null) return;
        pendingCallback = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            PluginUtils.showMessage(this, getString(pendingRationaleResId));
        }
        callback.onPermissionResult(granted);
    }
}
