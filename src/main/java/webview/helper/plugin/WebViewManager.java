/*
 * Tracks one WebView. It registers itself as a request listener on the WebView's WebViewUtils, so
 * close requests and visibility reports update the shown flag that isWebViewShown returns.
 * EventHelper is a separate holder of an event id and of event names that are added one at a time
 * and cleared together.
 */
package webview.helper.plugin;

import java.util.ArrayList;
import java.util.List;

import webview.helper.plugin.interfaces.WebViewUtilsRequest;
import webview.helper.plugin.utils.webView.WebViewUtils;

/**
 * Pairs a WebView's uuid with its WebViewUtils and follows its visibility through WebViewUtilsRequest.
 */
public class WebViewManager implements WebViewUtilsRequest {

    private final String mId;
    private final WebViewUtils mWebViewUtils;
    /**
     * False until the first report; each report then overwrites it with the latest value.
     */
    private boolean isShown = false;

    public WebViewManager(WebViewHelperPlugin plugin, String id, WebViewUtils webViewUtils) {
        this.mId = id;
        this.mWebViewUtils = webViewUtils;
        // With null utils nothing is registered, so the flag stays false.
        if (webViewUtils != null) {
            webViewUtils.addRequestListener(this);
        }
    }

    public String getId() {
        return mId;
    }

    public WebViewUtils getWebViewInstance() {
        return mWebViewUtils;
    }

    public boolean isWebViewShown() {
        return isShown;
    }

    @Override
    public void onCloseRequest(boolean isClosed) {
        // A close request with isClosed true marks the WebView hidden; false marks it shown.
        isShown = !isClosed;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        isShown = isVisible;
    }

    @Override
    public void onCurrentVisibility(boolean isVisible) {
        isShown = isVisible;
    }

    /**
     * The page event channels asked for a WebView that does not exist yet.
     */
    public static class EventHelper {

        private final String mEventId;
        private final List<String> mEvents = new ArrayList<>();

        public EventHelper(String eventId) {
            this.mEventId = eventId;
        }

        public String getEventId() {
            return mEventId;
        }

        public void addEvent(String event) {
            mEvents.add(event);
        }

        /**
         * Returns the live list, not a copy, so removeAllEvents also empties a list a caller
         * already holds.
         */
        public List<String> getEventsList() {
            return mEvents;
        }

        public void removeAllEvents() {
            mEvents.clear();
        }
    }
}
