/*
 * Error states the WebView client reports through its callback's onError.
 */
package webview.helper.plugin.utils.webView;

enum WebViewStatus {
    CRASHED_BUT_RECOVERABLE,
    CRASHED,
    SSL_LOADING_ABORTED
}
