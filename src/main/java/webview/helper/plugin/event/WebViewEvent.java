package webview.helper.plugin.event;

/**
 * A page event of a WebView: the client method that saw it and the url it concerns.
 */
public class WebViewEvent {

    private final String mMethod;
    private final String mUrl;

    public WebViewEvent(String method, String url) {
        this.mMethod = method;
        this.mUrl = url;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }
}
