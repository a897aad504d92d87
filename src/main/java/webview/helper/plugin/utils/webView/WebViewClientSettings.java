/*
 * Turns WebView page-lifecycle callbacks into named events for a schema callback and status
 * changes for a client callback, filtered by the channels in WebViewUtils.mChannels. Each event
 * kind is sent only when its url differs from the last one sent for that kind, and those last urls
 * live in static fields shared by every instance. Page starts, reloads and the external frame
 * redirect inject a JavaScript bridge read from raw resources after a 200 ms delay, optionally
 * followed by a storage override script. SSL errors either proceed at once or wait behind one
 * modal dialog whose answer settles every queued handler.
 */
package webview.helper.plugin.utils.webView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import webview.helper.plugin.event.WebViewEvent;
import webview.helper.plugin.interfaces.OnReadyCallback;
import webview.helper.plugin.utils.PageStatusEnum;

/**
 * Needed because the class overrides the deprecated String overload of shouldOverrideUrlLoading.
 */
@SuppressWarnings("deprecation")
public class WebViewClientSettings extends WebViewClient {

    private final String TAG = "WebViewClientSettings";

    /**
     * Text of the bridge script, null until the first successful read, then reused for every later
     * injection.
     */
    private String mBridgeScript;
    private static final String mDefaultSchema = "ikonwebapp";
    /**
     * When true, SSL errors proceed without asking the user.
     */
    private boolean ignoreSslError;
    private boolean isLoadingStarted;
    /**
     * True while the SSL dialog is on screen, so later errors queue instead of opening a second
     * dialog.
     */
    private boolean isSslErrorPopupShown;
    /**
     * Set to true only inside the evaluateJavascript callback, so it stays false during the 200 ms
     * delay and while the script runs.
     */
    private boolean isBridgeInitialized;
    /**
     * Read when the bridge evaluation completes, so a change affects the next injection.
     */
    private boolean isLocalStorageOverridden;
    /**
     * Handlers waiting for the dialog's answer, from the first error that opened it to the last
     * one that arrived while it was shown.
     */
    private final List<SslErrorHandler> mPendingSslErrorHandlers = new ArrayList<>();

    /**
     * Static, so deduplication is shared across every instance; each field holds the last value
     * sent on its channel.
     */
    private static String mPreviousBeforeLoadUrl = "";
    private static String mPreviousLoadStartUrl = "";
    private static String mPreviousLoadCommitUrl = "";
    private static String mPreviousLoadFinishedUrl = "";
    private static String mPreviousLoadErrorUrl = "";

    private final Context mContext;
    private final WebViewClientCallback mWebViewCallback;
    private final WebViewSchemaCallback mWebViewSchemaCallback;

    /**
     * @param context               Context of the application
     * @param webkitCallback        Interface to implement that will receive the status changes of the WebViewClient
     * @param webkitSchemaCallback  Interface to implement that will receive the schemas from the WebViewClient
     */
    public WebViewClientSettings(Context context,
                                 WebViewClientCallback webkitCallback,
                                 WebViewSchemaCallback webkitSchemaCallback) {
        mContext = context;
        mWebViewCallback = webkitCallback;
        mWebViewSchemaCallback = webkitSchemaCallback;

        mBridgeScript = null;
        ignoreSslError = false;
        isLoadingStarted = false;
        isSslErrorPopupShown = false;
        isBridgeInitialized = false;
        isLocalStorageOverridden = false;
    }

    /**
     * Forwards each newly loaded resource url to the schema callback
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        // Example: resource urls a, a, b, a give three events (a, b, a), because only a repeat of
        // the last sent url is dropped.
        if (WebViewUtils.mChannels.contains(PageStatusEnum.BEFORE_LOAD) && !mPreviousBeforeLoadUrl.equals(url)) {
            mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent("onLoadResource", url));
            mPreviousBeforeLoadUrl = url;
        }
    }

    /**
     * Defines the behavior when the page starts loading
     * It notifies the callbacks and initializes the channel that lets the
     * Javascript code call Java code
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The flag is read back through isUrlLoadingStarted.
        setUrlLoading(true);

        if (WebViewUtils.mChannels.contains(PageStatusEnum.LOAD_START) && !mPreviousLoadStartUrl.equals(url)) {
            this.mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent(WebViewEvents.DID_START_NAVIGATION.toString(), url));
            mPreviousLoadStartUrl = url;
        }

        this.mWebViewCallback.onLoadingStarted(view);

        // A new page has no bridge yet, whatever the previous page had
        isBridgeInitialized = false;
        // The script is injected 200 ms later through a posted handler, not during this call.
        initializeJavascriptBridge(view);
    }

    /**
     * Defines when the webpage has committed a visible document
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);

        // With a commit channel, commits are deduplicated like the other events.
        if (WebViewUtils.mChannels.contains(PageStatusEnum.LOAD_COMMIT)) {
            if (!mPreviousLoadCommitUrl.equals(url)) {
                mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent(WebViewEvents.DID_COMMIT_NAVIGATION.toString(), url));
                mPreviousLoadCommitUrl = url;
            }
        } else if (WebViewUtils.mChannels.contains(PageStatusEnum.LOAD_START)) {
            // Without a commit channel, a commit is reported as a start event with the WebView's
            // current url, with no deduplication and no update of mPreviousLoadStartUrl.
            mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent(WebViewEvents.DID_START_NAVIGATION.toString(), view.getUrl()));
        }
    }

    /**
     * Defines the behavior when the page has just finished loading
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        setUrlLoading(true);

        if (WebViewUtils.mChannels.contains(PageStatusEnum.LOAD_FINISHED) && !mPreviousLoadFinishedUrl.equals(url)) {
            this.mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent(WebViewEvents.DID_FINISH_NAVIGATION.toString(), url));
            mPreviousLoadFinishedUrl = url;
        }

        this.mWebViewCallback.onLoadingFinished(view);
    }

    /**
     * Defines the behavior when an error occurs
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Deduplication uses the description text rather than the url, so two errors in a row with
        // the same description send one event.
        if (WebViewUtils.mChannels.contains(PageStatusEnum.LOAD_ERROR)
                && !mPreviousLoadErrorUrl.equals(error.getDescription().toString())) {
            mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent("onReceivedError", error.getDescription().toString()));
            mPreviousLoadErrorUrl = error.getDescription().toString();
        }
    }

    /**
     * Intercepts each url call from the WebView, forwards the app schema urls to the schema callback
     * and reinitializes the Javascript bridge on the first redirect of the external frame
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This check runs before the schema check, so the bridge is reinjected even when the url
        // is then consumed.
        if (url.startsWith("file://") && url.contains("externalframe.html")) {
            Log.d(TAG, "[shouldOverrideUrlLoading] Reinitializing Javascript Bridge since we got a first redirect");
            reinitializeJavascriptBridge(view);
        }

        // Substring match, so any url containing the schema text anywhere counts; returning true
        // stops the WebView from loading it.
        if (url.contains(mDefaultSchema)) {
            if (WebViewUtils.mChannels.contains(PageStatusEnum.SCHEMA)) {
                mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent("UrlSchema", url));
                return true;
            } else {
                Log.e(TAG, "[shouldOverrideUrlLoading] Schemas events not registered");
                // Without a SCHEMA channel the url falls to the default handling and the WebView
                // loads it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        } else if (WebViewUtils.mChannels.contains(PageStatusEnum.LOAD_START) && !mPreviousLoadStartUrl.equals(url)) {
            mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent(WebViewEvents.DID_START_NAVIGATION.toString(), url));
            mPreviousLoadStartUrl = url;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Callback called when a key is about to get dispatched to the WebView
     *
     * @param view  Simple WebView
     * @param event Key event to handle
     * @return True if the host should not send a key, otherwise False
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    /**
     * When the page requests a resource
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Whenever the server asks the client for a client certificate
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
        Log.d(TAG, "[onReceivedClientCertRequest] WebView asked for client certs");
    }

    /**
     * This callback is called for every page load, when the internal history needs to be updated
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // Fragment navigations may not trigger onPageStarted, so they are reported here; this is
        // not gated by mChannels, and the url it sends is view.getUrl(), not the checked url.
        if (url.contains("#") && !mPreviousLoadStartUrl.equals(url)) {
            mWebViewSchemaCallback.onSchemaReceived(new WebViewEvent(WebViewEvents.DID_START_NAVIGATION.toString(), view.getUrl()));
            mPreviousLoadStartUrl = url;
        }

        // A reload keeps the page's previous bridge state, so it is torn down and injected again.
        if (isReload) {
            Log.d(TAG, "[doUpdateVisitedHistory] Web page reloaded");
            reinitializeJavascriptBridge(view);
        }
    }

    /**
     * When a SSL error occurs
     *
     * @param view    WebView that initiated the SSL error
     * @param handler The SslErrorHandler object that has to get executed
     * @param error   Contains the SslError that occurred
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The switch only logs; every error, known code or not, goes on to the same decision
        // below.
        switch (error.getPrimaryError()) {
            // 0
            case SslError.SSL_NOTYETVALID:
                Log.d(TAG, "[onReceivedSslError] The certificate is not yet valid.");
                break;

            // 1
            case SslError.SSL_EXPIRED:
                Log.d(TAG, "[onReceivedSslError] The certificate has expired.");
                break;

            // 2
            case SslError.SSL_IDMISMATCH:
                Log.d(TAG, "[onReceivedSslError] The certificate Hostname mismatch.");
                break;

            // 3
            case SslError.SSL_UNTRUSTED:
                Log.d(TAG, "[onReceivedSslError] The certificate authority is not trusted.");
                break;

            default:
                break;
        }

        showAcceptOrDeclineCertificateDialog(handler, error.toString());
    }

    /**
     * Settles an SSL error either at once (when errors are ignored) or through a single dialog
     * whose answer applies to every handler queued while it is open.
     */
    public void showAcceptOrDeclineCertificateDialog(final SslErrorHandler handler, String error) {
        if (error != null) {
            Log.e(TAG, "[showAcceptOrDeclineCertificateDialog] Error received: " + error);
        }

        // The ignore flag wins even while a dialog is open, so this handler is not added to the
        // queue.
        if (this.ignoreSslError) {
            handler.proceed();
        } else if (!isSslErrorPopupShown) {
            mPendingSslErrorHandlers.add(handler);
            // getContext() is used to build the dialog, so it must be a context able to show one.
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(getStringResourceByName(mContext, "ssl_error_dialog_title"))
                    .setMessage(getStringResourceByName(mContext, "ssl_dialog_body_certificate_invalid"))
                    .setPositiveButton(getStringResourceByName(mContext, "ssl_error_dialog_continue"), (dialog, which) -> {
                        isSslErrorPopupShown = false;
                        // Example: three errors while the dialog is open leave three handlers
                        // here, and one tap proceeds all three before the list is emptied.
                        for (SslErrorHandler pending : mPendingSslErrorHandlers) pending.proceed();
                        mPendingSslErrorHandlers.clear();
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        isSslErrorPopupShown = false;
                        for (SslErrorHandler pending : mPendingSslErrorHandlers) pending.cancel();
                        mPendingSslErrorHandlers.clear();
                        // Declining also tells the client callback that loading was aborted, once
                        // per dialog rather than once per handler.
                        mWebViewCallback.onError(WebViewStatus.SSL_LOADING_ABORTED);
                    })
                    // Only the two choices close it, so every error gets its answer
                    .setCancelable(false)
                    .create();
            alertDialog.show();
            // Set after show(), and reset by either button before the queue is drained.
            isSslErrorPopupShown = true;
        } else {
            Log.e(TAG, "[showAcceptOrDeclineCertificateDialog] We should show the SSL error popup but it is already shown");
            // Answered with the choice made in the dialog that is shown
            mPendingSslErrorHandlers.add(handler);
        }
    }

    /**
     * Returning true keeps the app alive after losing the renderer; returning false lets the
     * system end the app.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // If the Android version is 8.0 or above and the WebView has not crashed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
            Log.e(TAG, "[onRenderProcessGone] System killed the WebView rendering process to reclaim memory. Recreating...");
            mWebViewCallback.onError(WebViewStatus.CRASHED_BUT_RECOVERABLE);
            Log.e(TAG, "[onRenderProcessGone] Since we are running on Android 8.0 or greater, we can still alive");
        } else {
            Log.e(TAG, "[onRenderProcessGone] The WebView rendering process crashed!");
            Log.e(TAG, "[onRenderProcessGone] Since we are running on Android 7.0 or lower, the WebView is now dead.");
            mWebViewCallback.onError(WebViewStatus.CRASHED);
            // A crash, or a pre-8.0 device, reports CRASHED and returns false.
            return false;
        }
        return true;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The Boolean is unboxed into the field, so passing null throws NullPointerException.
     */
    public void setUrlLoading(Boolean isLoading) {
        isLoadingStarted = isLoading;
    }

    public void setLocalStorageOverridden(boolean isLocalStorageOverridden) {
        this.isLocalStorageOverridden = isLocalStorageOverridden;
    }

    /**
     * Handlers already queued still wait for the dialog's answer.
     */
    public void ignoreSslError(boolean ignore) {
        ignoreSslError = ignore;
    }

    public boolean isUrlLoadingStarted() {
        return isLoadingStarted;
    }

    /**
     * If the name has no string resource, getIdentifier returns 0 and getString throws
     * Resources.NotFoundException.
     */
    private String getStringResourceByName(Context context, String name) {
        String packageName = context.getPackageName();
        int identifier = context.getResources().getIdentifier(name, "string", packageName);
        return context.getString(identifier);
    }

    /**
     * The toString values become event names in WebViewEvent objects sent to the schema callback.
     */
    enum WebViewEvents {
        DID_START_NAVIGATION("didStartProvisionalNavigation"),
        DID_COMMIT_NAVIGATION("didCommitNavigation"),
        DID_FINISH_NAVIGATION("didFinishNavigation");

        private final String mText;
        WebViewEvents(final String text) {
            mText = text;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * Javascript Bridges methods below
     */

    private void initializeJavascriptBridge(WebView view) {
        // The flag is checked when the call is made, not when the delayed task runs.
        if (!isBridgeInitialized) {
            // Use the current thread's looper, or the main looper if the current thread has none
            Looper myLooper = getLooper();

            // The task is posted to the caller's looper, and WebViewClient callbacks arrive on the
            // WebView's thread, so evaluateJavascript runs there too.
            final Handler handler = new Handler(myLooper);
            handler.postDelayed(() -> {
                // After the first read this returns the cached mBridgeScript, although a new
                // stream is still opened.
                String bridgeScript = readJsScriptsFile(getFileInputStream("javascript_bridge"), false);

                if (bridgeScript == null) {
                    Log.e(TAG, "[initializeJavascriptBridge] Unable to initialize JS bridge");
                    return;
                }

                String localStorageOverride = null;
                // A missing or unreadable override only leaves it null; the bridge still loads
                // without it.
                try {
                    localStorageOverride = readJsScriptsFile(getFileInputStream("javascript_storage_override"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String storageOverrideScript = localStorageOverride;
                // The ready hook and the storage override run only after the bridge script has
                // finished evaluating, so the page sees the bridge first.
                view.evaluateJavascript(bridgeScript, value -> {
                    Log.d(TAG, "[initializeJavascriptBridge] Javascript bridge initialized successfully");
                    isBridgeInitialized = true;

                    // The typeof guard lets pages that define no onNativeWebViewReady ignore the
                    // call.
                    view.evaluateJavascript("if(typeof onNativeWebViewReady == 'function'){ onNativeWebViewReady(); }", null);

                    if (isLocalStorageOverridden && storageOverrideScript != null) {
                        view.evaluateJavascript(storageOverrideScript, null);
                    }
                });
            }, 200);
        } else {
            Log.e(TAG, "[initializeJavascriptBridge] Javascript bridge already initialized");
        }
    }

    /**
     * Clears _nativeWebView in the page after 200 ms and only then calls the callback; when the
     * bridge is not initialized it just logs and the callback never runs.
     */
    private void deinitializeJavascriptBridge(WebView view, OnReadyCallback callback) {
        if (isBridgeInitialized) {
            Looper myLooper = getLooper();

            final Handler handler = new Handler(myLooper);
            handler.postDelayed(() -> view.evaluateJavascript("_nativeWebView = null;", value -> {
                Log.d(TAG, "[deinitializeJavascriptBridge] Javascript bridge deinitialized successfully");
                isBridgeInitialized = false;
                callback.onReady(true);
            }), 200);
        } else {
            Log.e(TAG, "[deinitializeJavascriptBridge] Javascript bridge already deinitialized");
        }
    }

    /**
     * Because initialization runs only from the deinitialize callback, this does nothing while the
     * bridge is not initialized.
     */
    private void reinitializeJavascriptBridge(WebView view) {
        deinitializeJavascriptBridge(view, ready -> {
            Log.d(TAG, "[reinitializeJavascriptBridge] Reinitializing Javascript Bridge");
            initializeJavascriptBridge(view);
        });
    }

    /**
     * Reads a whole stream into a string in 1024-byte chunks; the bridge script is cached after
     * its first read, while the storage override is read fresh every time.
     */
    private String readJsScriptsFile(InputStream inputStream, boolean isOverridingStorage) {
        String returnValue;

        // The cache applies only to bridge reads, so the passed stream is ignored on a cache hit.
        if (mBridgeScript != null && !isOverridingStorage) {
            Log.d(TAG, "[readJsScriptsFile] Returning latest cached script");
            return mBridgeScript;
        }

        if (inputStream != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;

            try {
                while ((length = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }
                byteArrayOutputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure nothing is cached, so the next bridge injection tries the read
                // again.
                return null;
            }

            // Decoded with the platform default charset.
            returnValue = byteArrayOutputStream.toString();

            if (!isOverridingStorage)
                mBridgeScript = returnValue;
        } else {
            Log.e(TAG, "[readJsScriptsFile] javascript_bridge.js file not found");
            return null;
        }

        return returnValue;
    }

    private InputStream getFileInputStream(String fileName) {
        Resources resources = getContext().getResources();

        // It's not null before calling this function so there is no need to check
        String packageName = getContext().getPackageName();

        // Looks up the raw resource by name, without its extension, in the app's own package.
        int identifier = resources.getIdentifier(fileName, "raw", packageName);
        return resources.openRawResource(identifier);
    }

    /**
     * Returns the current thread's looper, or the main looper on threads without one, so a Handler
     * can always be built.
     */
    private Looper getLooper() {
        Looper myLooper = Looper.myLooper();

        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }

        return myLooper;
    }
}
