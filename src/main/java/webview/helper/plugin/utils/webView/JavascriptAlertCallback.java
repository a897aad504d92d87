package webview.helper.plugin.utils.webView;

/**
 * The answer to a JavaScript alert, confirm or prompt dialog.
 */
interface JavascriptAlertCallback {

    void onAlertDismissed(boolean confirmed, String text);
}
