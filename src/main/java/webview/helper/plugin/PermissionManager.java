package webview.helper.plugin;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import webview.helper.plugin.interfaces.OnPermissionResultCallback;

/**
 * A pending permission request: the permissions asked, its request code and who waits for the result.
 */
public class PermissionManager {

    private final OnPermissionResultCallback mCallback;
    private final String[] mPermissions;
    private final int mPermissionCode;

    public PermissionManager(OnPermissionResultCallback callback, String[] permissions, int permissionCode) {
        this.mCallback = callback;
        this.mPermissions = permissions;
        this.mPermissionCode = permissionCode;
    }

    public int getPermissionCode() {
        return mPermissionCode;
    }

    public OnPermissionResultCallback getCallback() {
        return mCallback;
    }

    /**
     * @return true when every permission of the request is granted
     */
    public boolean isGranted(Context context) {
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
