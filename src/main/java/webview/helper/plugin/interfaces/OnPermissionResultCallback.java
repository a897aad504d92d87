package webview.helper.plugin.interfaces;

/**
 * Receives whether a permission request was granted.
 */
public interface OnPermissionResultCallback {

    /**
     * Callback on permission result.
     *
     * @param result permission request result
     */
    void onPermissionResult(boolean result);
}
