package webview.helper.plugin.utils.webView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import eu.divus.optimav3.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import webview.helper.plugin.bridge.BridgeInterface;
import webview.helper.plugin.bridge.WebViewLocalStorage;
import webview.helper.plugin.event.WebViewEvent;
import webview.helper.plugin.interfaces.OnReadyCallback;
import webview.helper.plugin.interfaces.WebViewUtilsRequest;
import webview.helper.plugin.utils.CordovaCallback;
import webview.helper.plugin.utils.PageStatusEnum;
import webview.helper.plugin.utils.Utils;

public class WebViewUtils implements WebViewSchemaCallback {

    //------- COSTANTS AND VARIABLES -------
    private final String TAG = "WebViewUtils";
    private final String mUuid;
    private final Activity mActivity;
    private CordovaWebView mCordovaWebView;
    private final CallbackContext mSchemaCallback;
    private final boolean isTablet, isWebViewGoBackEnabled, isDoubleTapToExitEnabled,
            isTmpDialogCreationEnabled, isWebViewSupportingMultipleWindows, isInnerWebViewPopupEnabled,
            isWebViewCacheEnabled, isAllowedToStartAppWhenDoubleTapIsReceived;
    private boolean isWebViewFullscreenResized, isWebViewAnimationEnabled;
    private boolean isVisible, isFirstStart, isWebViewReady,
            setUserAgent, isLoaderForceEnabled, isWebViewLocalStorageMechanismOverridden;
    private boolean areOtherWebViewsShown;
    private String mForceUserAgent, mPreviousUrl;
    public String mServerVersion;
    public int mSuccessCode, mErrorCode;
    private FrameLayout mMainLayout;
    private RelativeLayout mParentLayout;
    private WebView mWebView;
    private WebViewClientSettings mWebViewClient;
    private WebViewDialog mBrowserDialog;
    private ProgressBar mProgressBar;
    private WebViewUtilsRequest mRequestCallback;
    private BridgeInterface mBridgeInterface;
    private PresentationMode mPresentationMode, mCurrentPresentationMode, mOverriddenPresentationMode;
    private JSONObject mCurrentPresentationSettings;
    private OnSwipeListener.Direction mSwipeDirection;
    private final String mFilePrefix = "file://";
    private final String mExitSchema = "show_settings";
    private final String mDefaultType = "url";
    private boolean mEnableBackButtonOverride, forceReload, exit;
    private WebViewUtils mWebViewUtilsTmpDialog;
    public static ArrayList<PageStatusEnum> mChannels;
    private final CordovaCallback mCordovaCallback;
    private final Utils mUtils;
    private final Utils.Flavours mCurrentFlavour;


    //------- INITIALIZATION -------
    public WebViewUtils(String uuid, Activity activity, CordovaWebView cordovaWebView,
                        Boolean isTablet,
                        Boolean isDoubleTapToExitEnabled,
                        Boolean isTmpDialogCreationEnabled,
                        Boolean isWebViewSupportingMultipleWindows,
                        CallbackContext callback) {
        mUuid = uuid;
        mActivity = activity;
        mCordovaWebView = cordovaWebView;
        mWebView = null;
        mMainLayout = null;
        mParentLayout = null;
        mBrowserDialog = null;
        mWebViewClient = null;
        mBridgeInterface = null;
        mRequestCallback = null;
        mSwipeDirection = null;
        mPreviousUrl = null;
        mServerVersion = null;
        mSuccessCode = 0;
        mErrorCode = -1;
        mEnableBackButtonOverride = false;
        forceReload = true;
        exit = false;
        mForceUserAgent = null;
        mSchemaCallback = callback;
        setUserAgent = isVisible = isLoaderForceEnabled = false;
        isFirstStart = true;
        isWebViewReady = false;
        this.isTablet = isTablet;
        isWebViewGoBackEnabled = false;
        this.isDoubleTapToExitEnabled = isDoubleTapToExitEnabled;
        this.isTmpDialogCreationEnabled = isTmpDialogCreationEnabled;

        // WebView only matter
        this.isWebViewSupportingMultipleWindows = isWebViewSupportingMultipleWindows;

        // Popup windows requested by javascript are handled outside the app
        isInnerWebViewPopupEnabled = false;

        // The WebView cache database is disabled
        isWebViewCacheEnabled = false;

        // WebView LocalStorage default
        isWebViewLocalStorageMechanismOverridden = false;

        // WebView presentation modes
        mPresentationMode = mCurrentPresentationMode = mOverriddenPresentationMode = null;
        mCurrentPresentationSettings = null;
        mWebViewUtilsTmpDialog = null;

        if (mChannels == null) {
            mChannels = new ArrayList<>();
        }

        // Singleton instances
        mCordovaCallback = CordovaCallback.getInstance();
        mUtils = Utils.getInstance();
        mCurrentFlavour = mUtils.getCurrentFlavourByBuildConfig();

        // WebView dependent flavour behaviours
        String flavourName = mCurrentFlavour.getName();
        isWebViewFullscreenResized = Boolean.TRUE.equals(mUtils.getAllowedFlavourResizeWebViewDefault().get(flavourName));
        isWebViewAnimationEnabled = Boolean.TRUE.equals(mUtils.getAllowedFlavourWebViewAnimation().get(flavourName));
        isAllowedToStartAppWhenDoubleTapIsReceived = Boolean.TRUE.equals(
                mUtils.getAllowedFlavourToStartAppOnDoubleTapBack().get(flavourName));
    }

    //------- PUBLIC INTERFACE -------

    /**
     * Allow the immediate loading of a progress bar.
     * @param enabled if true an ProgressBar will immediately appears.
     */
    public void forceEnableProgressBar(boolean enabled){
        isLoaderForceEnabled = enabled;
    }

    /**
     * Allow to be notified when an event occurred.
     * @param callback the callback invoked when an event occurs.
     */
    public void addRequestListener(WebViewUtilsRequest callback) {
        mRequestCallback = callback;
    }

    /**
     * Resume the webview as requested by Cordova.
     */
    public void onResume() {
        if (mBridgeInterface != null) {
            mBridgeInterface.onResume();
        }
    }

    /**
     * Create the UI components.
     * @param webView the WebView to use, a new one is created when null.
     * @param callback the callback to notify Cordova on errors.
     * @return the inner layout containing the WebView.
     */
    private RelativeLayout initializeViews(WebView webView, CallbackContext callback) {
        // Create the dialog if needed
        if (mBrowserDialog == null) {
            mBrowserDialog = new WebViewDialog(mActivity, android.R.style.Theme_NoTitleBar);
            mBrowserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mBrowserDialog.setCancelable(true);
        }

        // Create the layout, root view of the activity
        mMainLayout = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        // Create a top dynamic layout
        RelativeLayout dynamicLayout = new RelativeLayout(mActivity);
        RelativeLayout innerLayout = new RelativeLayout(mActivity);

        // Create a WebView if needed
        mWebView = webView;
        if (mWebView == null) {
            mWebView = new WebView(mActivity);
        }

        // Initialize the layout of the webview
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        innerLayout.addView(mWebView);
        dynamicLayout.addView(innerLayout);

        // Create the settings and attach the layout to the dialog
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(mBrowserDialog.getWindow()).getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mBrowserDialog.setContentView(dynamicLayout);

        // Enable the hardware acceleration on the dialog window
        mBrowserDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        Window window = mBrowserDialog.getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(0xFF000000);

        // Configure the WebView and its clients
        if (setupWebView(callback)) {
            setWebViewClient(callback);
        }

        // return the pointer to the inner layout.
        return innerLayout;
    }

    /**
     * Build the header panel and place the WebView according to the presentation mode.
     */
    private void manageButtons(
            PresentationMode newMode, boolean loaderEnabled, boolean isFullscreenMode,
            boolean dialogExitButtonEnabled, boolean shareButton, boolean swipeToCloseEnabled,
            int swipeZoneLimit, String bgColor, String textColor, String text,
            int windowTop, int windowHeight, int windowBottom, int top, int bottom, int left,
            int right, int imagesWidth, int imagesHeight, int exitImageWidth, int exitImageHeight,
            int shareImageWidth, int shareImageHeight) {

        // Get current webview url
        String currentUrl = (mWebView != null) ? mWebView.getUrl() : "";

        // Check if layout exists
        if (mParentLayout != null) {
            // Measure the display
            Point size = mUtils.getDisplaySize(mActivity);

            int screenWidth = -2;
            int screenHeight = -2;

            if (size != null) {
                screenWidth = size.x;
                screenHeight = size.y;
            }

            int closeButtonId = View.generateViewId();
            int textViewId = View.generateViewId();
            int shareButtonId = View.generateViewId();
            int topPanelId = View.generateViewId();

            // Detach the current webview
            detachWebView();

            // Initialize the webview layout
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );

            // Define a new panel on each call
            RelativeLayout topPanel = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    windowTop
            );

            // Create the panel container for the buttons and the text
            surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            surfaceLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            topPanel.setLayoutParams(surfaceLayoutParams);
            topPanel.setId(topPanelId);
            topPanel.setBackgroundColor(Color.parseColor(bgColor));

            // Check if the panel has content
            boolean addedViews = false;

            // Create a share button
            if (shareButton) {
                Log.d(TAG, "[manageButtons] Adding share button");

                // Add the button to toolbar
                Button shareButtonView = new Button(mActivity);
                shareButtonView.setBackground(
                        mUtils.getDrawableResourceByName(mActivity, "ic_baseline_share_24")
                );

                // Apply layout positionally
                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                        (shareImageWidth == -1) ? imagesWidth : shareImageWidth,
                        (shareImageHeight == -1) ? imagesHeight : shareImageHeight
                );
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                buttonLayoutParams.setMargins(left, top, right, bottom);
                shareButtonView.setLayoutParams(buttonLayoutParams);
                shareButtonView.setGravity(Gravity.CENTER);
                shareButtonView.setId(shareButtonId);

                // Set up the view
                topPanel.addView(shareButtonView);
                addedViews = true;

                shareButtonView.setOnClickListener(
                        view -> sendDialogEventsToJs("ui_event", "share")
                );
            }

            // Check if a text should be added
            if (text != null) {
                // Add a textview to the panel
                TextView newTextView = new TextView(mActivity);
                newTextView.setTextSize(14.0f);
                newTextView.setText(text);
                RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        55
                );

                // Apply layout positionally
                textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                textViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                newTextView.setTextColor(Color.parseColor(textColor));
                newTextView.setLayoutParams(textViewLayoutParams);
                newTextView.setGravity(Gravity.CENTER);
                newTextView.setId(textViewId);

                // Set up the textView
                topPanel.addView(newTextView);
                addedViews = true;
            }

            // Create a close button
            if (dialogExitButtonEnabled) {
                Log.d(TAG, "[manageButtons] Adding exit button");

                // Add the button to toolbar
                Button closeButtonView = new Button(mActivity);
                closeButtonView.setBackground(
                        mUtils.getDrawableResourceByName(mActivity, "ic_baseline_close_24")
                );

                // Apply layout positionally
                RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
                        (exitImageWidth == -1) ? imagesWidth : exitImageWidth,
                        (exitImageHeight == -1) ? imagesHeight : exitImageHeight
                );

                // Apply layout positionally
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                closeButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                closeButtonLayoutParams.setMargins(left, top, right, bottom);
                closeButtonView.setLayoutParams(closeButtonLayoutParams);
                closeButtonView.setGravity(Gravity.CENTER);
                closeButtonView.setId(closeButtonId);

                // Set up the view
                topPanel.addView(closeButtonView);
                addedViews = true;

                closeButtonView.setOnClickListener(
                        view -> sendDialogEventsToJs(mDefaultType, mExitSchema + " " + currentUrl)
                );
            }

            // Check if there's something to show
            if (loaderEnabled || isLoaderForceEnabled) {
                // Create the progress bar if needed
                mProgressBar = initializeProgressBar(mActivity);
            }

            Log.d(TAG, "[manageButtons] Fullscreen enabled? " + isFullscreenMode);

            // Subject to change depends on fullscreen options selected or available
            RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            RelativeLayout tmpParent = mParentLayout;
            boolean isParentOverridden = isWebViewResizeAllowed() && mOverriddenPresentationMode != null;
            boolean done = false;
            boolean isFullscreenParent = false;
            int oldSurfaceHeightLimit = mUtils.getSystemBarHeight(mActivity, "status_bar_height")
                    + mUtils.getSystemBarHeight(mActivity, "navigation_bar_height") + windowHeight;

            if (mPresentationMode != PresentationMode.TOOLBAR && !isParentOverridden) {
                parentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mParentLayout.setLayoutParams(parentLayoutParams);

                // Size and position the dialog window
                WindowManager.LayoutParams dialogLayoutParams = new WindowManager.LayoutParams();
                dialogLayoutParams.copyFrom(Objects.requireNonNull(mBrowserDialog.getWindow()).getAttributes());
                dialogLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                dialogLayoutParams.x = screenWidth;
                if (newMode != PresentationMode.MODAL_ONLY && newMode != PresentationMode.MODAL_WITH_SWIPE) {
                    dialogLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    dialogLayoutParams.y = screenHeight;
                } else {
                    // A negative height is a layout constant (WRAP_CONTENT), not a size to convert
                    int height = windowHeight < 0 ? windowHeight : mUtils.getDpFromPixel(mActivity, windowHeight);
                    dialogLayoutParams.height = height;
                    dialogLayoutParams.y = height < 0 ? screenHeight : screenHeight - height;
                }
                mBrowserDialog.getWindow().setAttributes(dialogLayoutParams);
            } else {
                // Create a new identifier for the panel
                topPanelId = View.generateViewId();

                // Since parent has a fixed position, we have to re-create it
                mMainLayout.removeView(tmpParent);

                RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                if (newMode != PresentationMode.FULLSCREEN || mOverriddenPresentationMode != null) {
                    // Hide the secondary instance if any
                    if (isTmpDialogCreationEnabled && mWebViewUtilsTmpDialog != null) {
                        mWebViewUtilsTmpDialog.manageVisibilityByInstance(mWebViewUtilsTmpDialog, false);
                        detachWebView();
                    }

                    // Define a new parent on each call
                    tmpParent = new RelativeLayout(mActivity);

                    if (windowBottom != 0) {
                        int navigationBarHeight = mUtils.getSystemBarHeight(mActivity, "navigation_bar_height");
                        int statusBarHeight = mUtils.getSystemBarHeight(mActivity, "status_bar_height");
                        Log.d(TAG, "[manageButtons] Actual navigation bar height: "
                                + mUtils.getNavigationBarSize(mActivity) + " navigation: " + navigationBarHeight
                                + " status: " + statusBarHeight);
                        toolbarLayoutParams.bottomMargin = mUtils.getDpFromPixel(mActivity, windowBottom);
                        tmpParent.setGravity(Gravity.TOP);
                    } else {
                        // Calculate the relative top position
                        toolbarLayoutParams.topMargin = screenHeight - oldSurfaceHeightLimit;
                        tmpParent.setGravity(Gravity.BOTTOM);
                    }

                    tmpParent.setLayoutParams(toolbarLayoutParams);
                } else if (isTmpDialogCreationEnabled) {
                    // When a window is not showable rely on a secondary instance -> reclycle existing webView
                    if (mWebViewUtilsTmpDialog != null) {
                        // Hide it in order to run the animation if available
                        mWebView.setVisibility(View.GONE);

                        // Detach the webview from the current native object and re-add to another instance
                        detachWebView();
                        mWebViewUtilsTmpDialog.mParentLayout.addView(mWebViewUtilsTmpDialog.mWebView);
                        mWebViewUtilsTmpDialog.manageVisibilityByInstance(mWebViewUtilsTmpDialog, true);

                        mWebView.setVisibility(View.VISIBLE);
                        onWebViewAttached();
                    } else {
                        // Create a secondary instance reusing the native WebView
                        mWebViewUtilsTmpDialog = new WebViewUtils(this.getUuid(), mActivity,
                                mCordovaWebView, isTablet, false, true,
                                false, mSchemaCallback);

                        // Force the start of a progressbar reusing the native webview
                        mWebViewUtilsTmpDialog.forceEnableProgressBar(true);
                        mWebViewUtilsTmpDialog.createWebView(ready -> {
                            // Progress bar must be removed manually
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                mWebViewUtilsTmpDialog.mProgressBar =
                                        removeLoadingProgressBar(
                                                mWebViewUtilsTmpDialog.mParentLayout,
                                                mWebViewUtilsTmpDialog.mProgressBar
                                        );
                            }, 600);

                            // Listen to schema events so to propagate to main instance
                            ArrayList<PageStatusEnum> observer = new ArrayList<>();
                            observer.add(PageStatusEnum.SCHEMA);

                            // Check for a custom user agent
                            if (this.shouldSetUserAgent()) {
                                // The following two statements are used to avoid a
                                // deadlock after setting the user agent.
                                String userAgent = mForceUserAgent;
                                this.setUserAgentForced(false, null);
                                this.setCustomUserAgent(userAgent, false, null);
                            }

                            mWebViewUtilsTmpDialog.subscribeEventsByInstance(mWebViewUtilsTmpDialog, observer);
                            mWebViewUtilsTmpDialog.manageVisibilityByInstance(mWebViewUtilsTmpDialog, true);
                        }, this.mWebView, mSchemaCallback);
                    }
                    done = true;
                } else {
                    // Keep the current parent and fill the screen with it
                    isFullscreenParent = true;
                    tmpParent.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT)
                    );
                }
            }

            if (mPresentationMode == PresentationMode.TOOLBAR) {
                if (done) {
                    // We have done our stuff within toolbar mode
                    Log.d(TAG, "[manageButtons] WebView dialog ready");
                } else {
                    // Save the parent
                    mParentLayout = tmpParent;

                    mWebView.setLayoutParams(webViewLayoutParams);
                    tmpParent.addView(mWebView);
                    mMainLayout.addView(tmpParent);

                    // Set the animation speed and direction
                    int speed = 100;

                    if (isFullscreenParent) {
                        speed = 300;
                    }

                    onWebViewAttached();

                    if (mOverriddenPresentationMode == null) {
                        YoYo.with(Techniques.SlideInUp)
                                .duration(speed)
                                .playOn(tmpParent);
                    }
                }
            } else {
                webViewLayoutParams.addRule(RelativeLayout.BELOW, topPanelId);
                mWebView.setLayoutParams(webViewLayoutParams);

                if (addedViews) {
                    mParentLayout.addView(topPanel);
                }

                mParentLayout.addView(mWebView);
                onWebViewAttached();
                if (loaderEnabled) {
                    mParentLayout.addView(mProgressBar);
                }
            }

            // Check if swipe gesture can be handled, on the panel when it has buttons or on the WebView otherwise
            if (swipeToCloseEnabled && !done) {
                // Handle the swipe events on the given layout
                GestureDetector swipeGesture = new GestureDetector(mActivity, new OnSwipeListener() {
                    @Override
                    public boolean onSwipe(Direction direction) {
                        WebViewUtils.this.mSwipeDirection = direction;

                        // Only the swipe down gesture is handled
                        return (direction == OnSwipeListener.Direction.down);
                    }
                });

                View swipeSurface = (!dialogExitButtonEnabled && !shareButton) ? mWebView : topPanel;
                // A clickable panel takes the touch down, so the gesture's later events reach it too
                swipeSurface.setClickable(true);
                swipeSurface.setOnTouchListener((v, event) -> {
                    if (swipeGesture.onTouchEvent(event)
                            && WebViewUtils.this.mSwipeDirection == OnSwipeListener.Direction.down) {
                        int y = (int) event.getRawY();
                        if (y <= swipeZoneLimit) {
                            Log.d(TAG, "[manageButtons][setOnTouchListener] Swipe detected, sending close command to Javascript");
                            v.performClick();
                            sendDialogEventsToJs(mDefaultType, mExitSchema + " " + currentUrl);
                            return true;
                        }
                        Log.d(TAG, "[manageButtons][setOnTouchListener] Swipe detected but it has been filtered by zone, y: " + y);
                    }

                    return false;
                });
            }
        } else {
            Log.e(TAG, "[manageButtons] Parent is null, cannot manipulate the UI");
        }
    }

    /**
     * Set up extra events to process http pages.
     *
     * @param callback our object linked to the current dialog.
     */
    private void setWebViewClient(CallbackContext callback) {
        if (mWebView != null && mActivity != null) {
            // Create the webviewclient used
            mWebViewClient = new WebViewClientSettings(mActivity, new WebViewClientCallback() {
                @Override
                public void onLoadingStarted(WebView webView) {
                    // Check and remove the native progressbar if available.
                    if (mProgressBar != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> removeLoadingProgressBar(), 10000
                        );
                    }
                }

                @Override
                public void onError(WebViewStatus error) {
                    Log.e(
                            TAG, "[setWebViewClient][WebViewClientSettings] Error received from client: " + error
                    );
                    switch (error) {
                        case SSL_LOADING_ABORTED:
                            // User denied the loading due to ssl error, give up
                            Log.e(
                                    TAG, "[setWebViewClient][WebViewClientSettings] User denied the loading after an SSL error, notifying the error"
                            );
                            mCordovaCallback.notifyCordova(mErrorCode, callback);

                            // Finally close the webview normally without destroying
                            closeWebView(false, null, null);
                            break;

                        case CRASHED_BUT_RECOVERABLE:
                            Log.e(
                                    TAG, "[setWebViewClient][WebViewClientSettings] WebView has crashed but we can reinitialize a new instance, the app is still alive"
                            );

                            // Reinitialize a new instance
                            closeWebView(true, callback, (context) -> {
                                WebViewUtils.this.createWebView((ready) -> {
                                    Log.d(TAG, "[setWebViewClient][WebViewClientSettings][onReady] WebView is again alive with uuid: " + getUuid() + " notifying this event");
                                    mCordovaCallback.notifyCordova(mSuccessCode, callback);
                                }, null, null);
                            });
                            break;

                        case CRASHED:
                            Log.e(
                                    TAG, "[setWebViewClient][WebViewClientSettings] WebView has crashed, nothing to do"
                            );

                            // Close and destroy the webview
                            closeWebView(true, callback, null);
                            break;
                    }
                }
                @Override
                public void onLoadingFinished(WebView webView) {
                    // Remove the native progressbar if present.
                    removeLoadingProgressBar();
                }
            }, this);

            // Handle the client here
            mWebView.setWebViewClient(mWebViewClient);

            // Used when a javascript alert is required
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(final WebView view, boolean isDialog,
                                              boolean isUserGesture, final Message resultMsg) {
                    Log.d(TAG, "[onCreateWindow] New window created for WebView with id: " + getUuid());

                    if (view != null) {
                        if (isInnerWebViewPopupEnabled) {
                            // Webview client for the tmp webview
                            WebView webView = new WebView(mActivity);
                            webView.setWebViewClient(new WebViewClientSettings(mActivity.getBaseContext(),
                                    null, null));

                            // Add to a parent layout, so when the javascript side calls
                            // window.close it will be destroyed automatically
                            if (mParentLayout != null) {
                                webView.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT)
                                );
                                mParentLayout.addView(webView);

                                // Return the new webview
                                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                                webViewTransport.setWebView(webView);
                                resultMsg.sendToTarget();

                                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                            } else {
                                Log.e(TAG, "[onCreateWindow] Main layout is null, cannot add a tmp popup WebView, operation failed");
                                return false;
                            }
                        } else {
                            // Handle the request outside the WebView
                            Log.d(TAG, "[onCreateWindow] Handling this request outside our app");
                            String webViewUrl = view.getUrl();

                            // Define the packages
                            HashMap<String, String> playInstalls = new HashMap<>();
                            playInstalls.put("tidal", "https://play.google.com/store/apps/details?id=com.aspiro.tidal&hl=en_US");

                            // Install the package using Android Store if available
                            boolean found = false;
                            String url = null;
                            for(String key : playInstalls.keySet()) {
                                if(webViewUrl != null && webViewUrl.contains(key)) {
                                    found = true;
                                    url = playInstalls.get(key);
                                    break;
                                }
                            }

                            if(found) {
                                // Open the store page of the application
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                mActivity.startActivity(i);
                            } else {
                                Log.e(TAG, "[onCreateWindow] Cannot satisfy the current request, doing nothing");
                            }

                            return super.onCreateWindow(view, false, false, resultMsg);
                        }
                    } else {
                        Log.e(TAG, "[onCreateWindow] For some reason the main WebView instance is null, what to do now?");
                    }

                    return false;
                }

                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    Log.d(TAG, "[onCloseWindow] Window closed for WebView with id: " + getUuid());

                    if (window != null) {
                        window.setVisibility(View.GONE);
                        window.removeAllViews();

                        // Remove the view
                        if (mParentLayout != null) {
                            mParentLayout.removeView(window);
                        } else {
                            Log.e(TAG, "[onCreateWindow] Tmp popup window cannot be removed, main layout is unavailable");
                        }
                    } else {
                        Log.e(TAG, "[onCreateWindow] For some reason the popup tmp WebView instance is null, doing nothing");
                    }
                }

                /**
                 * Override the default onJsAlert event.
                 * @param view the WebView associated to the request.
                 * @param url the current visited url.
                 * @param message the javascript message received.
                 * @param result the js response available.
                 * @return true if the javascript alert is manageable by the webview.
                 */
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    showJsAlert(mUtils.getApplicationName(mActivity), message, null, false,
                            false, (value, string) -> {
                                if (value) {
                                    result.confirm();
                                } else {
                                    result.cancel();
                                }
                            });

                    return true;
                }

                /**
                 * Override the default onJsPrompt event.
                 * @param view the WebView associated to the request.
                 * @param url the current visited url.
                 * @param message the javascript message received.
                 * @param defaultValue the default string as an input for the text prompt.
                 * @param result the js response available.
                 * @return true if the javascript alert is manageable by the webview.
                 */
                @Override
                public boolean onJsPrompt(WebView view, String url, String message,
                                          String defaultValue, final JsPromptResult result) {
                    showJsAlert(mUtils.getApplicationName(mActivity), message, defaultValue, true,
                            false, (value, string) -> {
                                if (value) {
                                    Log.d(TAG, "[onJsPrompt] Prompt value: " + string);
                                    result.confirm(string);
                                } else {
                                    result.cancel();
                                }
                            });

                    return true;
                }

                /**
                 * Override the default onJsConfirm event.
                 * @param view the WebView associated to the request.
                 * @param url the current visited url.
                 * @param message the javascript message received.
                 * @param result the js response available.
                 * @return true if the javascript alert is manageable by the webview.
                 */
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // JsConfirm, the same as JsAlert but with also a cancel button
                    showJsAlert(mUtils.getApplicationName(mActivity), message, null, false,
                            true, (value, string) -> {
                                if (value) {
                                    result.confirm();
                                } else {
                                    result.cancel();
                                }
                            });

                    return true;
                }
            });

            mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType,
                                          contentLength) -> {
                try {
                    // User wants to download the given file from url
                    String[] urlParts = url.split("/");
                    String fileName = urlParts[urlParts.length - 1];
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

                    // Enqueue the file to start the download.
                    downloadManager.enqueue(request);

                    // Close and destroy the window once the download is enqueued.
                    closeWebView(true, null, null);
                } catch (Exception e) {
                    Log.e(TAG, "[setWebViewClient][setDownloadListener] Cannot download the given file, reason: " + e.getCause());
                }
            });

            // Initialize our bridge
            initializeJavascriptBridge();

            // localStorage behaviour differences
            if (isWebViewLocalStorageMechanismOverridden) {
                overrideLocalStorageBehaviour(true, false);
            }
        } else {
            Log.e(TAG, "[setWebViewClient] Cannot set WebView client, WebView or Activity instance are invalid");
        }
    }

    /**
     * Initialize our javascript bridge.
     */
    private void initializeJavascriptBridge() {
        // Initialize
        Log.d(TAG, "[initializeJavascriptBridge] Javascript bridge initialized successfully for WebView with uuid: " + getUuid());
        mBridgeInterface = new BridgeInterface(getUuid(), mActivity.getBaseContext(),
                mWebView, mActivity);

        mWebView.addJavascriptInterface(mBridgeInterface, mBridgeInterface.getJavascriptInstance());
    }

    public void createWebView(OnReadyCallback callback, WebView webView,
                              CallbackContext cbContext) {
        mActivity.runOnUiThread(() -> {
            // Initialize views and create the dialog. A new WebView is created when the given one is null
            mParentLayout = initializeViews(webView, cbContext);

            // Check if there is the need to propose a progress bar.
            if (isLoaderForceEnabled) {
                mProgressBar = initializeProgressBar(mActivity);
                mParentLayout.addView(mProgressBar);
            }

            // Finally check for a custom user agent
            if (this.shouldSetUserAgent()) {
                // The following two statements are used to avoid a
                // deadlock after setting the user agent.
                String userAgent = mForceUserAgent;
                this.setUserAgentForced(false, null);
                this.setCustomUserAgent(userAgent, false, cbContext);
            }

            // Requirement: when running on a custom device we must keep
            // the immersive mode on.
            if (mUtils.isCustomDeviceByFlavour(mCurrentFlavour)) {
                Log.d(TAG, "[createWebView] Since running on an our custom device, WebViewUtils instance must be in immersive mode");
                updateNavigationBars(true);
            }

            // Update the callback
            isWebViewReady = true;
            if (callback != null) {
                callback.onReady(WebViewUtils.this);
            }
        });
    }

    /**
     * Start the activity and open the selected url.
     * @param url the url requested to open.
     * @param isPresentationModeEnabled true if the current webview must show a presentation.
     * @param areOtherWebViewsShown true if at least one other instance is shown.
     * @param mode the type of presentation wanted.
     * @param cbContext the callback to notify back Cordova for events.
     */
    public void showWebView(String url, boolean isPresentationModeEnabled,
                            boolean areOtherWebViewsShown, JSONObject mode,
                            CallbackContext cbContext) {
        mActivity.runOnUiThread(() -> {
            this.areOtherWebViewsShown = areOtherWebViewsShown;
            Log.d(TAG, "[showWebView] Other WebViews shown? " + this.areOtherWebViewsShown);

            if (mParentLayout != null) {
                // Reload only when the url differs from the previous one
                if (mPreviousUrl != null) {
                    forceReload = !mPreviousUrl.equals(url);
                }
                mPreviousUrl = url;
                Log.d(TAG, "[showWebView] Previous url is: " + mPreviousUrl);

                if (mWebViewClient != null) {
                    mWebViewClient.ignoreSslError(false);
                }
                if(isWebViewFirstTimeStarted()) {
                    isFirstStart = false;
                }

                // Switch depending on file or url
                if (url.contains(mFilePrefix)) {
                    // This is a file
                    loadFileFromUrl(url, isPresentationModeEnabled, mode, cbContext);
                } else {
                    // Check if the current webview must show a presentation
                    if (isPresentationModeEnabled) {
                        // Show the webview surface
                        if (forceReload) {
                            // Before loading it, check for proprietary cases, e.g., pdf files
                            if(url.endsWith(".pdf")) {
                                // Load the pdf file by enabling the embedded view with google
                                loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                            } else {
                                loadUrl(url);
                            }
                        }

                        showWebViewWithMode(mode, cbContext);
                        initializeFlags();

                    } else {
                        if (forceReload) {
                            // Load the url without showing the dialog
                            loadUrl(url);
                        }
                    }
                }
            } else {
                Log.e(TAG, "[showWebView] Cannot show WebView because parent layout is null");
                mCordovaCallback.notifyCordova(mErrorCode, cbContext);
            }
        });
    }

    private void loadUrl(String url) {
        // NOTE: The real url parse or check is delegated to the user
        if (url.contains("https")) {
            loadUrlInWebView(url);
        } else {
            if(url.contains("http")) {
                loadUrlInWebView(url);
            } else {
                loadUrlInWebView("https://" + url);
            }
        }
    }

    private void loadFileFromUrl(String url, boolean isPresentationModeEnabled, JSONObject mode,
                                 CallbackContext cbContext) {
        // Check if the file exists
        File sandbox = searchInSandbox(url, cbContext);

        // Check sandbox result
        if (sandbox != null && sandbox.exists()) {
            // Attach the correct host to the filePath url
            String filePrefix = "File://";

            // Check if the current webview must show a presentation
            if (isPresentationModeEnabled) {
                // Show the webview surface
                if (forceReload) {
                    loadUrlInWebView(filePrefix + sandbox.getAbsolutePath());
                }

                showWebViewWithMode(mode, cbContext);
                initializeFlags();
            } else {
                if (forceReload) {
                    // Load the file without showing the dialog
                    loadUrlInWebView(filePrefix + sandbox.getAbsolutePath());
                }
            }
        } else {
            if (sandbox != null) {
                // File doesn't exist, check for internal events
                if (url.contains("#connection-type")) {
                    String[] urlParts = url.split("#");

                    // Load the url without the fragment
                    if (forceReload) {
                        loadUrlInWebView(urlParts[0]);
                    }

                    if (isPresentationModeEnabled) {
                        // Show the webview surface
                        showWebViewWithMode(mode, cbContext);
                        enableRotation(true);
                    }
                } else {
                    Log.e(TAG, "[loadFileFromUrl] Unexpected url received");
                    mCordovaCallback.notifyCordova(mErrorCode, cbContext);
                }
            } else {
                Log.e(TAG, "[loadFileFromUrl] You are trying to load a file which doesn't exist");
                mCordovaCallback.notifyCordova(mErrorCode, cbContext);
            }
        }
    }

    /**
     * Manage the presentation modes depending on the argument passed as json.
     * @param mode the object containing the mode.
     * @param cbContext the current Cordova callback instance.
     */
    private void showWebViewWithMode(JSONObject mode, CallbackContext cbContext) {
        if (mBrowserDialog != null && mWebView != null) {
            // Define the default
            PresentationMode presentationMode = PresentationMode.FULLSCREEN;
            boolean loaderEnabled = false,
                    isFullscreenMode = true,
                    withExitButton = false,
                    withShareButton = false,
                    showShareButton,
                    swipeEnabled = false,
                    isOverridden = false;
            String bgColor = "#000000",
                    textColor = "#ffffff",
                    headerText = null;
            int windowTop,
                    windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
                    windowBottom = 0,
                    swipeHeightLimit = 600,
                    swipeTop = 30,
                    swipeBottom = 30,
                    swipeLeft = 20,
                    swipeRight = 20,
                    imagesWidth = 50,
                    imagesHeight = 50,
                    exitImageWidth = -1,
                    exitImageHeight = -1,
                    shareImageWidth = -1,
                    shareImageHeight = -1;

            // Check if the given mode is available
            if (mode != null) {
                try {
                    // Parse the mode
                    if (checkJsonParameters(mode, "mode")) {
                        String modeName = mode.getString("mode");

                        // Assume that we have a table valid entry
                        try {
                            presentationMode = PresentationMode.valueOf(modeName);
                        } catch (IllegalArgumentException e) {
                            // We fallback to our default
                            Log.e(TAG,
                                    "[showWebViewWithMode] Invalid mode received, using default");
                        }
                    }

                    // Parse the info about the resizing mechanism
                    if (checkJsonParameters(mode, "isFullscreenResizingAllowed")) {
                        isWebViewFullscreenResized = mode.getBoolean("isFullscreenResizingAllowed");
                    }

                    // Check the resize mode
                    switch (presentationMode) {
                        case FULLSCREEN:
                            Log.d(TAG, "[showWebViewWithMode] Showing WebView in FULLSCREEN mode");
                            if (isWebViewFullscreenResized) {
                                if (mPresentationMode == null) {
                                    // The first call is shown as toolbar
                                    mPresentationMode = PresentationMode.TOOLBAR;
                                    presentationMode = PresentationMode.TOOLBAR;
                                    mOverriddenPresentationMode = PresentationMode.FULLSCREEN;
                                    isOverridden = true;
                                } else if (mPresentationMode != presentationMode) {
                                    if (areOtherWebViewsShown) {
                                        Log.d(TAG, "[showWebViewWithMode] Other WebViews are currently shown, nothing to do on UI in this particular case");
                                    } else {
                                        isOverridden = true;
                                    }
                                }
                            }
                            break;

                        case MODAL_WITH_SWIPE:
                            Log.d(TAG, "[showWebViewWithMode] Showing WebView in MODAL_WITH_SWIPE mode ");
                            swipeEnabled = true;
                            break;

                        case MODAL_ONLY:
                            Log.d(TAG, "[showWebViewWithMode] Showing WebView in MODAL_ONLY mode");
                            isFullscreenMode = false;
                            break;

                        case TOOLBAR:
                            Log.d(TAG, "[showWebViewWithMode] Showing WebView in TOOLBAR mode");
                            isFullscreenMode = false;
                            break;
                    }

                    // Fix the presentation mode
                    if (mPresentationMode == null) {
                        mPresentationMode = presentationMode;
                    }

                    // Update the dialog animation preference
                    if (checkJsonParameters(mode, "isWebViewAnimationEnabled")) {
                        isWebViewAnimationEnabled = mode.getBoolean("isWebViewAnimationEnabled");
                    }

                    // Parse json params if any
                    loaderEnabled = checkJsonParameters(mode, "loaderEnabled")
                            ? mode.getBoolean("loaderEnabled") : loaderEnabled;
                    withExitButton = checkJsonParameters(mode, "exitButton")
                            ? mode.getBoolean("exitButton") : withExitButton;
                    withShareButton = checkJsonParameters(mode, "shareButton")
                            ? mode.getBoolean("shareButton") : withShareButton;

                    // Parse swipe params
                    showShareButton = withShareButton;
                    swipeHeightLimit = checkJsonParameters(mode, "swipeHeightLimit")
                            ? mode.getInt("swipeHeightLimit") : swipeHeightLimit;
                    bgColor = checkJsonParameters(mode, "backgroundColor")
                            ? mode.getString("backgroundColor") : bgColor;
                    textColor = checkJsonParameters(mode, "textColor")
                            ? mode.getString("textColor") : textColor;
                    headerText = checkJsonParameters(mode, "text")
                            ? mode.getString("text") : headerText;
                    windowTop = checkJsonParameters(mode, "windowTop")
                            ? mode.getInt("windowTop") : (isFullscreenMode ? 110 : 0);
                    windowHeight = checkJsonParameters(mode, "windowHeight")
                            ? mode.getInt("windowHeight") : windowHeight;
                    windowBottom = checkJsonParameters(mode, "windowBottom")
                            ? mode.getInt("windowBottom") : windowBottom;
                    swipeTop = checkJsonParameters(mode, "top")
                            ? mode.getInt("top") : swipeTop;
                    swipeBottom = checkJsonParameters(mode, "bottom")
                            ? mode.getInt("bottom") : swipeBottom;
                    swipeLeft = checkJsonParameters(mode, "left")
                            ? mode.getInt("left") : swipeLeft;
                    swipeRight = checkJsonParameters(mode, "right")
                            ? mode.getInt("right") : swipeRight;
                    imagesWidth = checkJsonParameters(mode, "imagesWidth")
                            ? mode.getInt("imagesWidth") : imagesWidth;
                    imagesHeight = checkJsonParameters(mode, "imagesHeight")
                            ? mode.getInt("imagesHeight") : imagesHeight;
                    exitImageWidth = checkJsonParameters(mode, "exitImageWidth")
                            ? mode.getInt("exitImageWidth") : exitImageWidth;
                    exitImageHeight = checkJsonParameters(mode, "exitImageHeight")
                            ? mode.getInt("exitImageHeight") : exitImageHeight;
                    shareImageWidth = checkJsonParameters(mode, "shareImageWidth")
                            ? mode.getInt("shareImageWidth") : shareImageWidth;
                    shareImageHeight = checkJsonParameters(mode, "shareImageHeight")
                            ? mode.getInt("shareImageHeight") : shareImageHeight;

                    // Check if the previous presentation is the same to avoid flickering
                    if (mCurrentPresentationMode != presentationMode || presentationMode != PresentationMode.TOOLBAR) {
                        // An overridden presentation mode is re-created only when requested by the current mode
                        if (mOverriddenPresentationMode != null && !isOverridden) {
                            Log.e(TAG, "[showWebViewWithMode] Already in toolbar presentation mode, ignoring the presentation settings provided");
                        } else {
                            manageButtons(presentationMode, loaderEnabled, isFullscreenMode,
                                    withExitButton, showShareButton, swipeEnabled, swipeHeightLimit, bgColor, textColor,
                                    headerText, windowTop, windowHeight, windowBottom, swipeTop,
                                    swipeBottom, swipeLeft, swipeRight, imagesWidth,
                                    imagesHeight, exitImageWidth, exitImageHeight, shareImageWidth,
                                    shareImageHeight);

                            // Save the actual mode
                            mCurrentPresentationSettings = mode;
                        }
                    } else {
                        Log.e(TAG, "[showWebViewWithMode] Already in toolbar presentation mode, ignoring the presentation settings provided");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[showWebViewWithMode] Exception occurred, reason: " + e.getCause() + " showing anyway using defaults");
                }
            } else {
                mPresentationMode = PresentationMode.FULLSCREEN;
            }

            // Allow the webview to rotate
            enableRotation(true);
            mWebView.setVisibility(View.VISIBLE);
            mCurrentPresentationMode = presentationMode;

            // Notify the visibility change
            setWebViewVisibility(true);

            // Show the webview modal windows
            if (mPresentationMode == null || mPresentationMode != PresentationMode.TOOLBAR) {
                // The toolbar mode is attached to the activity layout instead of the dialog
                mBrowserDialog.show();
            }
        } else {
            Log.e(TAG, "[showWebViewWithMode] Cannot show WebView, BrowserDialog or WebView is null");
            mCordovaCallback.notifyCordova(mErrorCode, cbContext);
        }
    }

    /**
     * Load the given url in the current WebView.
     *
     * @param url the url to load.
     */
    private void loadUrlInWebView(String url) {
        Log.d(TAG, "[loadUrlInWebView] Loading: " + url);
        if (mBridgeInterface != null) {
            mBridgeInterface.setProjectId(url);
        }
        mWebView.loadUrl(url);
    }

    /**
     * Check if the param field is present in the json properties element.
     *
     * @param properties the object where to look for the param field.
     * @param param      the param name of the element to search.
     * @return true if the param is present.
     */
    private boolean checkJsonParameters(JSONObject properties, String param) {
        if (properties != null && param != null) {
            return properties.has(param);
        }
        Log.e(TAG, "[checkJsonParameters] JSON or param objects received are invalid");
        return false;
    }

    /**
     * Check if the file given as url exists.
     *
     * @param url      the url to check.
     * @param callback the current callback context.
     * @return NULL or the reference to the file.
     */
    private File searchInSandbox(String url, CallbackContext callback) {
        File file = null;
        try {
            file = new File(removeFilePrefix(url));
        } catch (Exception e) {
            Log.e(TAG, "[searchInSandbox] File not found at: " + url);
            mCordovaCallback.notifyCordova(mErrorCode, callback);
        }
        return file;
    }

    /**
     * Remove the file scheme prefix.
     *
     * @param url the url to pre-process.
     * @return updated url.
     */
    private String removeFilePrefix(String url) {
        if (url.contains("file:////")) {
            return url.replace("file:////", "");
        }
        return (url.contains("file://")) ? url.replace("file://", "") : url;
    }

    /**
     * Setup WebView settings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public boolean setupWebView(CallbackContext cbContext) {
        if (mWebView != null && mBrowserDialog != null) {
            // Enable the dialog animation
            enableOrDisableAnimation(true, (context) -> {
                Log.d(TAG, "[setupWebView][onReady] Animation enabled for WebView with id: " + getUuid());
            });

            // Manage the back event
            mBrowserDialog.setBackCallback((btn) -> {
                handleBackPressedEvent(btn);
            });

            // Log the dialog dismissal
            mBrowserDialog.setOnDismissListener(dialog -> {
                Log.d(TAG, "[setupWebView] Dialog with uuid: " + getUuid() + " dismissed");
            });

            // Enable javaScript operation and multi pages options
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setSupportMultipleWindows(isWebViewSupportingMultipleWindows);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setDomStorageEnabled(true); // localStorage

            // Note: allow store of data on default SQLite database
            mWebView.getSettings().setDatabaseEnabled(isWebViewCacheEnabled);

            // Clear any previous state
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearMatches();

            // No resources must be already cached
            if (!isWebViewCacheEnabled) {
                mWebView.clearCache(true);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            // Enable the vertical and horizontal scrolling on the webpage
            mWebView.setVerticalScrollBarEnabled(true);
            mWebView.setHorizontalScrollBarEnabled(true);

            // Render the WebView on a hardware layer
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Set a black WebView background
            mWebView.setBackgroundColor(0xFF000000);
            return true;
        }
        Log.e(TAG, "[setupWebView] Cannot setup WebView settings, WebView is null");
        mCordovaCallback.notifyCordova(mErrorCode, cbContext);
        return false;
    }

    /**
     * The callback instance when the back event is received.
     *
     * @param dialog the current dialog instance.
     */
    private void handleBackPressedEvent(Dialog dialog) {
        if (isDoubleTapToExitEnabled) {
            // Double click is used
            if (exit) {
                // Avoid multiple notification by dismissing the previous one
                exit = false;

                if (isAllowedToStartAppWhenDoubleTapIsReceived) {
                    if (mCurrentFlavour == Utils.Flavours.DELEGO_TOUCH) {
                        Utils.LauncherIntent intentSender =
                                mUtils.getLauncherIntentForDevice(mActivity);

                        if (intentSender != null) {
                            // Start the external app configured for the device
                            Log.d(TAG, "[handleBackPressedEvent] Starting an external app, app to use: " + intentSender.packageName);
                            mUtils.launchApp(mActivity, null, intentSender.packageName, (launched) -> {
                                if (launched) {
                                    Log.d(TAG, "[handleBackPressedEvent] External app launched");
                                } else {
                                    Log.e(TAG, "[handleBackPressedEvent] External app launched failed, something has gone wrong");
                                    sendDialogEventsToJs(mDefaultType, mExitSchema + " " + mWebView.getUrl());
                                }
                            });
                        } else {
                            Log.e(TAG, "[handleBackPressedEvent] Cannot launch an external app as back strategy, this seems to be a configuration error. Back will be handled as default.");
                            sendDialogEventsToJs(mDefaultType, mExitSchema + " " + mWebView.getUrl());
                        }
                    } else {
                        Log.e(TAG, "[handleBackPressedEvent] Back launch app not specified for flavour: " + mCurrentFlavour);
                    }
                } else {
                    // Notify the close action on the same webView as default
                    sendDialogEventsToJs(mDefaultType, mExitSchema + " " + mWebView.getUrl());
                }

                // Restore the back button override
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    updateOverrideBackButtonPreference(true);
                }, 200);
            } else {
                // Set up and wait for the second call
                exit = true;

                // Reset the state if the second call doesn't arrive in time
                new Handler().postDelayed(() -> {
                    exit = false;
                    updateOverrideBackButtonPreference(true);
                }, 2000);

                // Not yet finished, show information to the user
                Toast.makeText(mActivity,
                        mUtils.getStringResourceByName(mActivity),
                        Toast.LENGTH_SHORT).show();

                updateOverrideBackButtonPreference(false);
            }
        } else {
            // back is used by webView when it can go back
            boolean managedByView = false;

            if (mWebView != null) {
                if (mWebView.canGoBack() && isWebViewGoBackEnabled) {
                    mWebView.goBack();
                    managedByView = true;
                    // Note: scripts notify the back event
                    String jsLogic = "if(_system !== undefined) { _system.back() }";
                    evaluateJsCommand(jsLogic, null);
                } else {
                    // Let notify the 'close' event to Cordova
                    sendDialogEventsToJs(mDefaultType, mExitSchema + " " + mWebView.getUrl());
                }
            }

            if (!managedByView) {
                if (mRequestCallback != null) {
                    mRequestCallback.onCloseRequest(true);
                }

                // Close the dialog if it's running
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else {
                Log.d(TAG, "[setupWebView] Back event managed by WebView itself");
            }
        }
    }

    /**
     * Called when a new action has been processed successfully on the webview client.
     *
     * @param event the event which contains the schema and the method used.
     */
    @Override
    public void onSchemaReceived(WebViewEvent event) {
        // Notify Cordova
        if (event != null) {
            // Check reserved words
            String url = event.getUrl();

            if (url.contains(mExitSchema) && mBridgeInterface != null) {
                url += "&projectid=" + mBridgeInterface.getProjectId();
            }

            if (url.contains("server_version")) {
                // Retrieve the value and update global variable, keep value until change
                try {
                    mServerVersion = url.split("server_version")[1];
                } catch (Exception e) {
                    Log.e(TAG, "[onSchemaReceived] Cannot retrieve the server version, cause: " + e.getCause());
                }
            }

            try {
                // Create a json string so it can be easily parsed by JS/Cordova
                JSONObject json = new JSONObject();
                json.put("method", event.getMethod());
                json.put("url", url);

                mCordovaCallback.notifyCordova(json, mSchemaCallback);
            } catch (JSONException e) {
                Log.e(TAG, "[onSchemaReceived] Unable to serialize the received event, cause: " + e.getCause());
            }
        } else {
            Log.e(TAG, "[onSchemaReceived] Event received is null");
        }
    }

    /**
     * Set the javascript functionality of the current WebView.
     * @param enable true to enable javascript.
     * @return true if this is possible.
     */
    public boolean setJavascriptEnabled(boolean enable) {
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(enable);
            return true;
        }
        Log.e(TAG, "[setJavascriptEnabled] WebView is null, cannot enable/disable javascript");
        return false;
    }

    /**
     * Create and show a javascript alert.
     * @param title the construct title.
     * @param message the alert message.
     * @param defaultValue the default text to show as prompt default value.
     * @param useInput true if the user wants to use input text.
     * @param isConfirm true if the alert is a confirm event.
     * @param callback the function invoked when events occur.
     */
    private void showJsAlert(String title, String message, String defaultValue,
                             boolean useInput, boolean isConfirm,
                             JavascriptAlertCallback callback) {
        // Create our javascript dialog message
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setCancelable(true);

        // Create a text field as default
        final EditText input;
        if (useInput) {
            input = new EditText(mActivity);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            dialog.setView(input);
            // Set the default text to a given value -> from js
            if (defaultValue != null) {
                input.setText(defaultValue);
            }
        } else {
            input = null;
        }

        // Ok button
        dialog.setPositiveButton(android.R.string.ok,
                (alert, which) -> {
                    String inputText = (input != null) ? input.getText().toString() : null;
                    callback.onAlertDismissed(true, inputText);
                });

        // Eventually cancel button
        if (isConfirm) {
            dialog.setNegativeButton(android.R.string.cancel,
                    (alert, which) -> callback.onAlertDismissed(false, null));
        }

        dialog.setOnCancelListener(
                alert -> callback.onAlertDismissed(false, null)
        );

        // Overide the back button: the user can close too when the input field is present
        dialog.setOnKeyListener((alert, keyCode, event) -> {
            // Back button is pressed here
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Answered once, on release; the dialog is dismissed here, so its cancel listener
                // stays silent
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    String inputText = (input != null) ? input.getText().toString() : null;
                    alert.dismiss();
                    callback.onAlertDismissed(true, inputText);
                }
                return true;
            } else {
                return true;
            }
        });

        // Show the dialog
        dialog.show();
    }

    public void setCustomUserAgent(String ua, boolean notify, CallbackContext cbContext) {
        mActivity.runOnUiThread(() -> {
            if (ua != null && !ua.equals("")) {
                // We have an ua, use it and report new user agent
                mWebView.getSettings().setUserAgentString(ua);
                Log.d(TAG, "[setCustomUserAgent] Now the user agent is: " + mWebView.getSettings().getUserAgentString());

                if (notify) {
                    mCordovaCallback.notifyCordova(mSuccessCode, cbContext);
                }
            } else {
                // We have not ua
                Log.d(TAG, "[setCustomUserAgent] UserAgent is null");

                if (notify) {
                    mCordovaCallback.notifyCordova(mErrorCode, cbContext);
                }
            }
        });
    }

    /**
     * Reloads the native webview.
     * @return true if the refresh is possible.
     */
    public boolean refreshWebView() {
        if (mWebView != null && mActivity != null) {
            mActivity.runOnUiThread(() -> {
                mWebView.reload();
            });

            return true;
        }

        return false;
    }

    /**
     * Fill the WebView local storage with the given key/value pairs.
     *
     * @param parameters the data received.
     * @param callbackContext the object used as back communication.
     */
    public void setWebViewLocalStorage(JSONObject parameters, CallbackContext callbackContext) throws JSONException {
        if(parameters != null && parameters.length() != 0) {
            parseJsonLocalStorage(parameters, callbackContext);

        } else {
            Log.e(TAG, "[setWebViewLocalStorage] Invalid data provided");
            mCordovaCallback.notifyCordova(mErrorCode, callbackContext);
        }
    }

    /**
     * Notify Cordova with the local storage content.
     *
     * @param cbContext the callback used by cordova to receive the result.
     */
    public void getWebViewLocalStorage(CallbackContext cbContext) {
        if (mWebView != null) {
            // Start javascript flow
            mActivity.runOnUiThread(() -> {
                mWebView.evaluateJavascript(
                        "JSON.parse(JSON.stringify(localStorage));", (returnValue) -> {
                            if (returnValue != null && !returnValue.equals("") && !returnValue.equals("null")) {
                                Log.d(TAG, "[getWebViewLocalStorage] Response from javascript: " + returnValue);
                            } else {
                                Log.d(TAG, "[getWebViewLocalStorage] WARNING, local storage is empty!");
                            }

                            // Return the received object to Cordova
                            mCordovaCallback.notifyCordova(returnValue, true, cbContext);
                        });
            });

        } else {
            Log.e(TAG, "[getWebViewLocalStorage] WebView not initialized, WebView is null");
            mCordovaCallback.notifyCordova(mErrorCode, cbContext);
        }
    }

    /**
     * Evaluate a javascript command.
     * @param jsCmd the command to evaluate.
     * @param cbContext the callback used so Cordova side can do something.
     */
    public void evaluateJsCommand(String jsCmd, CallbackContext cbContext) {
        if (mWebView != null) {
            // Make sure all webview operations are executed through the ui thread
            mActivity.runOnUiThread(() -> {
                mWebView.evaluateJavascript(jsCmd, (returnValue) -> {
                    if (returnValue != null) {
                        // Return the received object to Cordova
                        mCordovaCallback.notifyCordova(returnValue, true, cbContext);
                    } else {
                        Log.e(TAG, "[evaluateJsCommand] Error during evaluation");
                        mCordovaCallback.notifyCordova(mErrorCode, cbContext);
                    }
                });
            });

        } else {
            Log.e(TAG, "[evaluateJsCommand] WebView not initialized, WebView is null");
            mCordovaCallback.notifyCordova(mErrorCode, cbContext);
        }
    }

    /**
     * Set each entry of the json object on the localStorage js object.
     * @param object the json which want to set on localStorage js object.
     * @param callbackContext the application callback to notify back.
     */
    private void parseJsonLocalStorage(JSONObject object, CallbackContext callbackContext) throws JSONException {
        // Check for args already processed
        AtomicInteger nargs = new AtomicInteger(object.length());
        if(nargs.intValue() == 0) {
            Log.e(TAG, "Empty json");
            mCordovaCallback.notifyCordova(mErrorCode, callbackContext);
            return;
        }
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String data = object.getString(key);
            // Keys and values are passed as escaped javascript string literals
            String quotedKey = JSONObject.quote(key);
            String jscommand = "var newData = " + JSONObject.quote(data) + ";" +
                    "console.log('Set localStorage for ' + " + quotedKey + ");" +
                    "console.log(" + quotedKey + " + ' ---> ' + newData);" +
                    "localStorage.setItem(" + quotedKey + ",newData);";

            mActivity.runOnUiThread(() -> {
                mWebView.evaluateJavascript(jscommand, (returnValue) -> {
                    // Decrement the counters
                    nargs.getAndDecrement();

                    // Check if we reached the end
                    if(nargs.intValue() == 0) {
                        Log.d(TAG, "[parseJsonLocalStorage] Successfully set local storage on WebView");
                        mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    }
                });
            });
        }
    }

    /**
     * Stop the current URL loading and reset global variables to avoid unexpected behaviours.
     * @param destroy true to destroy the WebView too.
     * @param cbContext the callback to notify Cordova.
     * @param callback invoked once the WebView has been closed.
     */
    public void closeWebView(boolean destroy, CallbackContext cbContext, OnReadyCallback callback) {
        if (mActivity == null) {
            Log.e(TAG, "[closeWebView] Cannot close or destroy WebView, activity is invalid");
            mCordovaCallback.notifyCordova(mErrorCode, cbContext);
        } else {
            // Make sure this is done on the UI thread
            mActivity.runOnUiThread(() -> {
                // Restore the rotation preference
                enableRotation(false);

                // Check if the webview is allocated
                if (mWebView != null) {
                    mWebView.setVisibility(View.INVISIBLE);
                }

                // Check if the parent has a secondary webview instance
                if (isTmpDialogCreationEnabled && mWebViewUtilsTmpDialog != null) {
                    mWebViewUtilsTmpDialog.mBrowserDialog.dismiss();
                    mWebViewUtilsTmpDialog.detachWebView();
                    mWebViewUtilsTmpDialog.mBrowserDialog = null;
                    mWebViewUtilsTmpDialog = null;
                }

                // Dismiss the dialog
                mBrowserDialog.dismiss();

                // 1) Notify the visibility change
                setWebViewVisibility(false);

                // 2) Clear the data if requested
                String interfaceHook = "_javaBridge";

                if (destroy) {
                    // WebView will be destroyed as well, just clear local storage if any
                    if (mBridgeInterface != null) {
                        interfaceHook = mBridgeInterface.getJavascriptInstance();
                        mBridgeInterface.removeWebViewStatically(mUuid);
                    }

                    clearLocalStorage();

                    // Restore evolved variables
                    mPreviousUrl = null;
                    mForceUserAgent = null;
                    isFirstStart = false;
                    forceReload = true;

                    // Stop any iteration from the client
                    if (mWebViewClient != null) {
                        mWebViewClient.setUrlLoading(false);
                    }

                    if (mWebView != null) {
                        mWebView.removeJavascriptInterface(interfaceHook);
                        mWebView.stopLoading();
                        mWebView.destroyDrawingCache();

                        // Destroy the instance
                        mWebView.destroy();
                    }

                    // Destroy dynamic objects
                    mCordovaWebView = null;
                    mBridgeInterface = null;

                    // Remove the progressbar instance
                    removeLoadingProgressBar();

                    Log.d(TAG, "[closeWebView] WebView destroyed");
                } else {
                    Log.d(TAG, "[closeWebView] WebView closed");
                }

                // 3) Notify cordova
                mCordovaCallback.notifyCordova(mSuccessCode, cbContext);

                // 4) Notify the caller
                if (callback != null) {
                    callback.onReady(null);
                }
            });
        }
    }

    /**
     * Remove the progress bar when visible.
     */
    private void removeLoadingProgressBar() {
        if (mProgressBar != null) {
            // Remove the native progressbar instance
            mProgressBar.setVisibility(View.GONE);

            if (mMainLayout != null) {
                mMainLayout.removeView(mProgressBar);
            }

            mProgressBar = null;
        }
    }

    /**
     * Remove the given progress bar from the given parent.
     * @return always null.
     */
    private ProgressBar removeLoadingProgressBar(RelativeLayout parent, ProgressBar progressBar) {
        // Check if the parent is provided as extern argument or is owned by the class
        if (parent == null) {
            parent = mParentLayout;
        }

        if (progressBar != null) {
            // Remove the native progressbar instance
            progressBar.setVisibility(View.GONE);

            if (parent != null) {
                parent.removeView(progressBar);
            }
        }

        return null;
    }

    /**
     * Clear the local storage of the current WebView.
     */
    private void clearLocalStorage() {
        // Make sure local storage is cleared
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                if (mWebView != null) {
                    mWebView.evaluateJavascript("localStorage.clear();", (response) -> {
                        Log.d(TAG, "[clearLocalStorage] Local storage cleared");
                    });
                }
            });
        }
    }

    /**
     * Add observer to the given state. This allow external Cordova object to be notified about
     * page events of the webView.
     * @param event the event the callback is relative to.
     * @param callbackContext the callback linked to the given event.
     */
    public void registerPageEventMethodCallback(PageStatusEnum event, CallbackContext callbackContext) {
        if (!mChannels.contains(event)) {
            switch (event) {
                // Handle url requests
                case SCHEMA:
                    mChannels.add(PageStatusEnum.SCHEMA);
                    Log.d(TAG, "[registerPageEventMethodCallback] Observer added!");
                    notifyCordova(mSuccessCode, callbackContext);
                    break;

                case BEFORE_LOAD:
                    mChannels.add(PageStatusEnum.BEFORE_LOAD);
                    Log.d(TAG, "[registerPageEventMethodCallback] Observer added!");
                    notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_START:
                    mChannels.add(PageStatusEnum.LOAD_START);
                    Log.d(TAG, "[registerPageEventMethodCallback] Observer added!");
                    notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_COMMIT:
                    mChannels.add(PageStatusEnum.LOAD_COMMIT);
                    Log.d(TAG, "[registerPageEventMethodCallback] Observer added!");
                    notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_FINISHED:
                    mChannels.add(PageStatusEnum.LOAD_FINISHED);
                    Log.d(TAG, "[registerPageEventMethodCallback] Observer added!");
                    notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_ERROR:
                    mChannels.add(PageStatusEnum.LOAD_ERROR);
                    Log.d(TAG, "[registerPageEventMethodCallback] Observer added!");
                    notifyCordova(mSuccessCode, callbackContext);
                    break;
            }
        } else {
            Log.e(TAG, "[registerPageEventMethodCallback] Observer already added");
            notifyCordova(mErrorCode, callbackContext);
        }
    }

    /**
     * Remove the observer of the given state.
     * @param event the event the callback is relative to to remove.
     * @param callbackContext the callback linked to the given event.
     */
    public void unregisterPageEventMethodCallback(PageStatusEnum event, CallbackContext callbackContext) {
        if (mChannels.contains(event)) {
            switch (event) {
                // Handle url requests
                case SCHEMA:
                    mChannels.remove(PageStatusEnum.SCHEMA);
                    Log.d(TAG, "[unregisterPageEventMethodCallback] Observer removed!");
                    mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    break;

                case BEFORE_LOAD:
                    mChannels.remove(PageStatusEnum.BEFORE_LOAD);
                    Log.d(TAG, "[unregisterPageEventMethodCallback] Observer removed!");
                    mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_START:
                    mChannels.remove(PageStatusEnum.LOAD_START);
                    Log.d(TAG, "[unregisterPageEventMethodCallback] Observer removed!");
                    mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_COMMIT:
                    mChannels.remove(PageStatusEnum.LOAD_COMMIT);
                    Log.d(TAG, "[unregisterPageEventMethodCallback] Observer removed!");
                    mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_FINISHED:
                    mChannels.remove(PageStatusEnum.LOAD_FINISHED);
                    Log.d(TAG, "[unregisterPageEventMethodCallback] Observer removed!");
                    mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    break;

                case LOAD_ERROR:
                    mChannels.remove(PageStatusEnum.LOAD_ERROR);
                    Log.d(TAG, "[unregisterPageEventMethodCallback] Observer removed!");
                    mCordovaCallback.notifyCordova(mSuccessCode, callbackContext);
                    break;
            }
        } else {
            Log.e(TAG, "[unregisterPageEventMethodCallback] Observer already removed");
            mCordovaCallback.notifyCordova(mErrorCode, callbackContext);
        }
    }

    /**
     * Clear the observer list: should be used each time the class is initialized and before any observer is
     * added.
     */
    public void initializeObserversList() {
        if (mChannels == null) {
            mChannels = new ArrayList<PageStatusEnum>();
        } else {
            mChannels.clear();
        }
        Log.d(TAG, "[initializeObserversList] Observer list cleared");
    }


    //------- PRIVATE FUNCTIONS -------

    /**
     * Just send a message to the javascript side as is.
     * @param type the type of event.
     * @param path the javascript payload to send.
     */
    private void sendDialogEventsToJs(String type, String path) {
        try {
            JSONObject json = new JSONObject();
            json.put(type, path);

            // Send the data through the schema callback
            mCordovaCallback.notifyCordova(json, mSchemaCallback);
        } catch (JSONException je) {
            Log.e(TAG, "[manageButtons] Cannot send dialog event to JS as JSON");
        }
    }

    /**
     * Notify Cordova that an event has occurred.
     * @param event the event received by webview and to use on cordova main thread.
     * @param callback the callback to notify back.
     */
    public void notifyCordova(int event, CallbackContext callback) {
        if(callback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            if (event == mErrorCode) {
                result = new PluginResult(PluginResult.Status.ERROR, event);
            }
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
        } else {
            Log.e(TAG, "[notifyCordova] Unable to send plugin result");
        }
    }

    /**
     * Handle the animation behaviour of the webview dialog.
     * @param enable true when the dialog should show the animation.
     * @param callback the current callback context.
     */
    public void enableOrDisableAnimation(boolean enable, OnReadyCallback callback) {
        if(mBrowserDialog == null) {
            Log.e(TAG, "[enableOrDisableAnimation] Cannot set the dialog animation, dialog is invalid");
            return;
        }

        // Enable the animation only when allowed
        if(enable && isWebViewAnimationEnabled) {
            // Animate the appearance of the webview
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Apply animation
                Window window = mBrowserDialog.getWindow();
                if(window != null) {
                    window.setWindowAnimations(R.style.Animation_WindowSlideUpDown);
                }

                // Inform the caller
                if (callback != null) {
                    callback.onReady(true);
                }
            }, 200);
        } else {
            Window window = mBrowserDialog.getWindow();
            if(window != null) {
                // Disable previous animation if any
                window.setWindowAnimations(0);
            }

            // Inform the caller
            if (callback != null) {
                callback.onReady(true);
            }
        }
    }

    /**
     * Update the system bars visibility of the dialog.
     * @param enable true to hide the system bars (immersive mode), false to show them.
     * @return true when the system bars are updated.
     */
    public boolean updateNavigationBars(boolean enable) {
        if(mBrowserDialog != null) {
            // Hide system ui to immersive or sticky depending to API
            Window window  = mBrowserDialog.getWindow();
            if(enable) {
                mUtils.hideSystemUI(mActivity, window);
            } else {
                mUtils.showSystemUI(mActivity, window);
            }
        } else {
            Log.e(TAG, "[hideNavigationBars] Browser dialog is invalid, immersive mode is not applicable");
            return false;
        }

        return true;
    }

    /**
     * Allow the activity the rotation.
     * @param enable true so the activity support rotation.
     */
    public void enableRotation(boolean enable) {
        if(mActivity != null) {
            if(!enable && !isTablet) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        } else {
            Log.e(TAG, "[enableRotation] Cannot change rotation preference, activity instance is not available");
        }
    }

    /**
     * Create a loading bar to show to the user when necessary.
     * @param activity the activity of the webview dialog.
     * @return the progress bar used.
     */
    private ProgressBar initializeProgressBar(Activity activity) {
        if(activity != null) {
            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);

            // Show the progress bar in general in the middle of the webview
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(150, 150);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressParams);

            // Apply custom values based on a flavour defined
            Utils.FlavoursPackages flavour = getCurrentFlavour(activity);
            int color = Color.parseColor("#FF0000");

            if (flavour == Utils.FlavoursPackages.DELEGO ||
                    flavour == Utils.FlavoursPackages.DELEGO_TOUCH ||
                    flavour == Utils.FlavoursPackages.RDZ) {
                color = Color.WHITE;
            } else if(flavour == Utils.FlavoursPackages.HORIZONE ||
                    flavour == Utils.FlavoursPackages.OPTIMA) {
                // Bluish hue
                color = Color.parseColor("#089494");
            }

            // Apply the right filter the progress bar depending on the package
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            return progressBar;
        }

        Log.e(TAG, "[initializeProgressBar] Cannot initialize the ProgressBar, activity is invalid");
        return null;
    }

    /**
     * Notify the WebView that it is going to be temporarily detached and remove it from its parent.
     */
    private void detachWebView() {
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!mWebView.isTemporarilyDetached()) {
                    // Temporary detach the webview: this must be made on the same running thread
                    mWebView.onStartTemporaryDetach();
                }
            } else {
                mWebView.onStartTemporaryDetach();
            }

            // Now the WebView is considered in temporary detached state
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            } else {
                Log.e(TAG, "[manageButtons] Argh! WebView not attached");
            }
        } else {
            Log.e(TAG, "[detachWebView] Cannot detach WebView cause is null");
        }
    }

    /**
     * Notify the WebView that it is now in a parentView layout.
     */
    private void onWebViewAttached() {
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mWebView.isTemporarilyDetached()) {
                    mWebView.onFinishTemporaryDetach();
                }
            } else {
                mWebView.onFinishTemporaryDetach();
            }
        } else {
            Log.e(TAG, "[onWebViewAttached] WebViewDetach cannot be notified");
        }
    }

    /**
     * Subscribe the current object to the given events.
     * @param instance the instance used to get callback response when url client fires.
     * @param observers the list of observers used.
     */
    private void subscribeEventsByInstance(WebViewUtils instance, ArrayList<PageStatusEnum> observers) {
        if (instance != null) {
            for (PageStatusEnum event : observers) {
                // Use the callback to notify the object caller
                instance.registerPageEventMethodCallback(event, null);
            }
        } else {
            Log.e(TAG, "[subscribeEventsByInstance] Cannot subscribe events for WebViewUtils class, cause is null");
        }
    }

    /**
     * Show or dismiss the parent dialog associated to the webview.
     * @param instance the classes whose visibility must be changed.
     * @param show true to show or false to dismiss the dialog.
     */
    private void manageVisibilityByInstance(WebViewUtils instance, boolean show) {
        if (instance != null) {
            Dialog dialog = instance.mBrowserDialog;
            if (dialog != null) {
                if (show) {
                    setWebViewVisibility(true);
                    dialog.show();
                } else {
                    dialog.dismiss();
                }
            } else {
                Log.e(TAG, "[manageVisibilityByInstance] Cannot manage visibility for WebViewUtils class, cause its dialog is null");
            }
        } else {
            Log.e(TAG, "[manageVisibilityByInstance] Cannot manage visibility for WebViewUtils class, cause is null");
        }
    }


    //------- INTERNAL CALLS -------

    /**
     * Force the user agent to be the given one on next webview creation.
     * @param enable true to force the user agent.
     * @param value the user agent to force.
     */
    public void setUserAgentForced(boolean enable, String value) {
        // Save the forced state into the global variable
        setUserAgent = enable;
        mForceUserAgent = value;
    }

    /**
     * Set the last url opened.
     * @param prevUrl the last url opened.
     */
    public void setLatestUrlOpened(String prevUrl) {
        mPreviousUrl = prevUrl;
    }

    /**
     * Notify change to visibility for current WebViewEvent.
     * @param visible true when the {@link WebView} is visible.
     */
    private void setWebViewVisibility(boolean visible) {
        if (mRequestCallback != null) {
            // Invoke the event only when the situation changes
            if (isVisible != visible) {
                mRequestCallback.onVisibilityChanged(visible);
            }

            // Invoke always only the basic setting
            mRequestCallback.onCurrentVisibility(visible);
        }

        isVisible = visible;
    }

    /**
     * Set the back button event override from Cordova.
     * @param enable true to override the back button.
     */
    public void overrideCordovaBackButtonMechanism(boolean enable) {
        mEnableBackButtonOverride = enable;
    }

    /**
     * Override the current local storage functionality so to use a SQLite database.
     * @param enable true to override the client local storage and use custom DB instance.
     * @param useSavedToken true to use the saved token, saving a new one when none exists.
     */
    public void overrideLocalStorageBehaviour(boolean enable, boolean useSavedToken) {
        // Save flag for on start
        isWebViewLocalStorageMechanismOverridden = enable;

        if(mActivity != null && mWebView != null) {
            // Make sure the override is on the UI thread
            mActivity.runOnUiThread(() -> {
                if (enable) {
                    // Create an auth token used to access database
                    String authToken = generateRandomSecretFromCharacters("rsW0TnFcoYNboVyG");

                    // Avoid database change between start and restart closing application
                    if (useSavedToken) {
                        // Retrieve the saved token
                        String savedToken = mUtils.getDatabaseToken(mActivity, getUuid());

                        if (savedToken == null) {
                            // First time save the token for the next starts
                            mUtils.saveDatabaseToken(mActivity, getUuid(), authToken);
                        } else {
                            // Update the authToken with the saved one
                            authToken = savedToken;
                        }
                    }

                    Log.d(TAG, "[overrideLocalStorageBehaviour] Generated local storage database name: " + generateRandomSecretFromCharacters("abcdefghilmnopqrts") + ".db");

                    // Add our javascript local storage interface
                    mWebView.addJavascriptInterface(new WebViewLocalStorage(
                            null, authToken, "local_storage.db", getUuid(), mActivity),
                            "LocalStorage");
                } else {
                    // Remove the interface
                    mWebView.removeJavascriptInterface("LocalStorage");
                }

                // Notify the client instance about the status
                if (mWebViewClient != null) {
                    mWebViewClient.setLocalStorageOverridden(enable);
                } else {
                    Log.e(TAG, "[overrideLocalStorage] WebViewClientSettings, cannot be notified with the latest preference");
                }
            });
        } else {
            Log.e(TAG, "[overrideLocalStorage] Activity and/or WebView are invalid, cannot override local storage behaviour");
        }
    }

    /**
     * Generate a random string starting from a string of characters.
     * @param characters the characters used as 'pattern'.
     * @return a random sequence of 16 characters.
     */
    private String generateRandomSecretFromCharacters(String characters) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for(int i=0; i<16; i++) {
            sb.append(characters.charAt(random.nextInt(characters.length())));
        }
        return sb.toString();
    }

    /**
     * Check if a forced user agent must be applied.
     * @return true if the webview must apply the custom user agent.
     */
    public boolean shouldSetUserAgent() {
        return setUserAgent;
    }

    /**
     * Check if the webview dialog is visible.
     * @return true if it is.
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Check if the back button on android must be overridden by webviewUtils.
     */
    public boolean isBackButtonOverridden() {
        return mEnableBackButtonOverride;
    }

    /**
     * Check if the client WebView loading started.
     * @return true if the client has started a loading.
     */
    public boolean hasStartedLoading() {
        if (mWebView != null && mWebViewClient != null) {
            return mWebViewClient.isUrlLoadingStarted();
        }

        return false;
    }

    // Getters
    public Boolean isWebViewFirstTimeStarted() {
        return isFirstStart;
    }
    public Boolean isWebViewReady() {
        return isWebViewReady;
    }
    // Mode
    public Boolean isWebViewResizeAllowed() {
        return isWebViewFullscreenResized;
    }
    // Previous url
    public String getPreviousUrl() {
        return mPreviousUrl;
    }
    // Uuid
    public String getUuid() {
        return mUuid;
    }
    // PresentationModes
    public PresentationMode getPresentationMode() {
        return mPresentationMode;
    }
    public PresentationMode getCurrentPresentationMode() {
        return mCurrentPresentationMode;
    }
    public JSONObject getCurrentPresentationSettings() {
        return mCurrentPresentationSettings;
    }

    public BridgeInterface getJavascriptInterface() {
        return mBridgeInterface;
    }
    public Utils.FlavoursPackages getCurrentFlavour(Activity activity) {
        return mUtils.getCurrentFlavourByPackageName(activity);
    }

    public void initializeFlags() {
        // Make sure the current flags are the initial values
        if(isFirstStart) {
            isFirstStart = false;
        }
    }

    /**
     * Update the override back button value of the Cordova CoreAndroid plugin.
     * @param overrideFlag true to allow the application to handle the back button.
     */
    private void updateOverrideBackButtonPreference(boolean overrideFlag) {
        if(mEnableBackButtonOverride) {
            try {
                if (mCordovaWebView != null) {
                    // Get the plugin Manager
                    Method method = mCordovaWebView.getClass().getMethod("getPluginManager");

                    PluginManager pm = (PluginManager) method.invoke(mCordovaWebView);
                    if (pm != null) {
                        // Get the plugin type to override the back button
                        CoreAndroid appPlugin = (CoreAndroid) pm.getPlugin("CoreAndroid");
                        appPlugin.overrideBackbutton(overrideFlag);
                    } else {
                        Log.e(TAG, "[updateOverrideBackButtonPreference] PluginManager instance is null, cannot override the back button preference");
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e(TAG, "[updateOverrideBackButtonPreference] Cannot invoke method: getPluginManager runtime error");
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "[updateOverrideBackButtonPreference] FATAL, cannot find cordova WebView class method: getPluginManager");
            }
        }
    }


    //------- NESTED CLASSES -------

    private static class WebViewDialog extends Dialog {
        /**
         * Used to catch back event and give responsability to the owner of the class.
         */
        interface BackEventCallback {
            void onBackEventReceived(Dialog dialog);
        }

        private BackEventCallback mBackEventCallback;

        public WebViewDialog(Context context, int themeResId) {
            super(context, themeResId);
            // Android 13+ back dispatching
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
                dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::notifyBackEvent);
            }
        }

        /**
         * Set the callback when the user press the back button.
         *
         * @param callback the callback instance.
         */
        public void setBackCallback(BackEventCallback callback) {
            mBackEventCallback = callback;
        }

        @Override
        public void onBackPressed() {
            notifyBackEvent();
        }

        private void notifyBackEvent(){
            if (mBackEventCallback != null) {
                mBackEventCallback.onBackEventReceived(this);
            }
        }
    }

    /**
     * Listener used to execute actions on swipe gestures.
     */
    public static class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

        public enum Direction {
            up, down, left, right;

            /**
             * Returns a direction given an angle.
             * Directions are defined as:
             * Up: 45 - 135 degrees
             * Left: 135 - 225 degrees
             * Down: 225 - 315 degrees
             * Right: 315 - 45 degrees
             *
             * @param angle an angle from 0 - 360 degrees
             * @return the direction of an angle
             */
            public static Direction fromAngle(double angle) {
                if (inRange(angle, 45, 135)) {
                    return up;
                } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                    return right;
                } else if (inRange(angle, 225, 315)) {
                    return down;
                } else {
                    return left;
                }
            }

            private static boolean inRange(double angle, float init, float end) {
                return (angle >= init) && (angle < end);
            }
        }

        public boolean onSwipe(Direction direction) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1 = e1.getX();
            float y1 = e1.getY();
            float x2 = e2.getX();
            float y2 = e2.getY();
            Direction direction = getDirection(x1, y1, x2, y2);

            return onSwipe(direction);
        }

        // Given two points in the plane p1=(x1, y1) and p2=(x2, y2), this method
        // returns the direction that an arrow pointing from p1 to p2 would have.
        public Direction getDirection(float x1, float y1, float x2, float y2) {
            double angle = getAngle(x1, y1, x2, y2);
            return Direction.fromAngle(angle);
        }

        /**
         * Finds the angle between two points in the plane (x1,y1) and (x2, y2)
         * The angle is measured with 0/360 being the X-axis to the right, angles
         * increase counter clockwise.
         *
         * @param x1 the first x-coordinate
         * @param y1 the first y-coordinate
         * @param x2 the second x-coordinate
         * @param y2 the second y-coordinate
         * @return the angle between two points
         */
        public double getAngle(float x1, float y1, float x2, float y2) {

            double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
            return (rad * 180 / Math.PI + 180) % 360;
        }
    }

    /**
     * Enumerator used to define the presentation mode to use when main UI actions are invoked.
     */
    private enum PresentationMode {
        FULLSCREEN,
        MODAL_WITH_SWIPE,
        MODAL_ONLY,
        TOOLBAR
    }
}
