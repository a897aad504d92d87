package webview.helper.plugin.interfaces;

/**
 * Notifications about closing a WebView and whether the WebView and its Activity are visible.
 */
public interface WebViewUtilsRequest {

    /**
     * Called when a WebView close request is fired.
     *
     * @param isClosed Is webview closeable ?
     */
    void onCloseRequest(final boolean isClosed);

    /**
     * Called when WebView visibility is changed.
     *
     * @param isVisible Is WebView and Activity visible ?
     */
    void onVisibilityChanged(final boolean isVisible);

    /**
     * Callback to check WebView/Activity states at initialization.
     *
     * @param isVisible Is WebView and Activity visible ?
     */
    void onCurrentVisibility(final boolean isVisible);
}
