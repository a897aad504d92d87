package webview.helper.plugin.utils.webView;

import android.webkit.WebView;

/**
 * Loading progress and failures of a WebView, as WebViewClientSettings reports them.
 */
interface WebViewClientCallback {

    void onLoadingStarted(WebView webView);

    void onLoadingFinished(WebView webView);

    void onError(WebViewStatus error);
}
