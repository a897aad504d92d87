package webview.helper.plugin.interfaces;

/**
 * Delivers data once an activity can receive it.
 */
public interface OnReadyCallback {

    /**
     * Called when an activity is ready to receive data.
     *
     * @param data object to send to activity
     */
    void onReady(Object data);

}
