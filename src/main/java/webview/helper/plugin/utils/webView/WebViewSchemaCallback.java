/*
 * Receives the named navigation, error and schema events the WebView client emits.
 */
package webview.helper.plugin.utils.webView;

import webview.helper.plugin.event.WebViewEvent;

interface WebViewSchemaCallback {
    void onSchemaReceived(WebViewEvent schemaObject);
}
