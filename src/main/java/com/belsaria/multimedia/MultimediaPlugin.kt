/*
 * Exposes Amazon and Spotify sign-in, a local audio listing, audio permission requests, a browser
 * launch and volume-key events to a Cordova web view, and the same operations to native callers
 * through ReflectionHelper. execute maps each action string to a private method. Most methods
 * answer through ResultHandler.sendPluginResult with either a Cordova CallbackContext or a
 * reflection id, so one body serves both routes. Logins finish asynchronously: loginWithAmazon
 * parks its caller in mCallbackContext and mReflectionIdentifier for onResume and
 * authorizeWithAmazon to answer later, and Spotify results return through onActivityResult into
 * mSpotifyTokenCallback. onStop and onResume disconnect and reconnect Spotify, and audio
 * permission answers reach mAudioPermissionCallback either from onRequestPermissionResult or from
 * the resume path.
 */
package com.belsaria.multimedia

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.Window
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belsaria.multimedia.services.AmazonHelper
import com.belsaria.multimedia.services.LocalMediaHelper
import com.belsaria.multimedia.services.SpotifyHelper
import com.belsaria.multimedia.utils.ResultHandler
import java.lang.reflect.Method
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Cordova plugin whose state (helpers, pending callers, flags) lives in instance fields, so the
 * instance Cordova creates and the one ReflectionHelper builds with the constructor keep separate
 * state and never see each other's pending logins.
 */
class MultimediaPlugin : CordovaPlugin() {

    // --- INTERNAL TYPES ---

    class Credentials(private val mAccessToken: String, private val mRefreshToken: String?, private val mExpiresIn: Int?) {
        /**
         * Maps each credential to its JSON key; parseCredentialsResponseWithAmazon reads Amazon
         * responses by these keys and loginWithSpotify writes its result with them.
         */
        enum class Data(val field: String) {
            ACCESS_TOKEN("access_token"),
            REFRESH_TOKEN("refresh_token"),
            EXPIRES_IN("expires_in")
        }

        val accessToken: String
            get() = mAccessToken

        /**
         * Nullable, and loginWithSpotify leaves refresh_token out of its result when this is null.
         */
        val refreshToken: String?
            get() = mRefreshToken

        /**
         * Only logged in parseCredentialsResponseWithAmazon; nothing here checks expiry against
         * it.
         */
        val expiresIn: Int?
            get() = mExpiresIn
    }

    /**
     * Holds the code pair that generateCodePair returns: userCode goes to the clipboard,
     * deviceCode and userCode go to AmazonHelper.authorize, and redirectUri is the page
     * startBrowser opens.
     */
    private class AuthenticationCodeData(private val mUserCode: String, private val mDeviceCode: String, private val mRedirectUri: String) {
        enum class Data(val field: String) {
            USER_CODE("user_code"),
            DEVICE_CODE("device_code"),
            /**
             * The key is "verification_uri", so redirectUri holds the verification page address
             * rather than a redirect target.
             */
            REDIRECT_URI("verification_uri")
        }

        val userCode: String
            get() = mUserCode

        val deviceCode: String
            get() = mDeviceCode

        val redirectUri: String
            get() = mRedirectUri
    }

    //
    // REFLECTION CALLBACK CALL
    //
    internal lateinit var mContext: Context
    /**
     * Single outlet for results; each call takes a CallbackContext for Cordova callers and a
     * reflection id for native callers, one of which is normally null.
     */
    private val mResultHandler = ResultHandler()
    /**
     * Reflection id of the native caller waiting on a pending Amazon login, paired with
     * mCallbackContext; null when the caller came through Cordova or nothing is pending.
     */
    private var mReflectionIdentifier: String? = null

    //
    // API
    //

    private val onReflectionResumeReceived = { _: String, activity: Activity ->
        Log.d(TAG, "[onReflectionResumeReceived] Resume event received through reflection")
        // A permission asked through the activity gets no result here, so it is read again on resume
        mAudioPermissionCallback?.let { callback ->
            mAudioPermissionCallback = null
            // The callback is cleared before it runs so a later resume cannot answer the same
            // request twice; it receives true when every permission that isAudioPermissionNeeded
            // checks is now granted.
            callback(!isAudioPermissionNeeded(activity))
        }
        onResume(true)
    }

    /**
     * Called by Cordova before any execute; it assigns the lateinit mContext that many default
     * arguments read, so those paths throw on an instance where neither this nor a
     * ReflectionHelper assignment has run.
     */
    override fun pluginInitialize() {
        super.pluginInitialize()

        Log.d(TAG, "[pluginInitialize] Plugin initialized")

        // Initialize internal vars
        mContext = cordova.context

        // Initialize helpers (only a previously set Amazon helper gets initialized here)
        val amazonHelper = AmazonHelper.getInstance()
        mAmazonHelper?.initialize(mContext)
        // From here on mAmazonHelper is non-null, so the Amazon methods take their helper branch
        // instead of the failure branch that answers false.
        mAmazonHelper = amazonHelper

        // With the helper stored, onStop and onResume can manage its connection and the Spotify
        // token, sign-in and sign-out calls stop answering false.
        mSpotifyHelper = SpotifyHelper.getInstance()
    }

    /**
     * Runs when the host activity comes back, for instance after the login page or browser, and is
     * also reached from onReflectionResumeReceived with multitasking true; it moves a pending
     * Amazon login forward and restores a Spotify connection that onStop cut.
     */
    override fun onResume(multitasking: Boolean) {
        super.onResume(multitasking)
        val amazonHelper = mAmazonHelper
        // Resume Amazon authentication as long as it is still in progress
        if (amazonHelper != null) {
            // resume() runs on every resume while a helper exists, whether or not a login is
            // pending.
            amazonHelper.resume()
            if (isAmazonLoginInProgress) {
                Log.d(TAG, "[onResume] Amazon authentication still in progress..")

                // If the login authentication flow is based on the code pair, retry the authorization phase, okay if it fails
                if (isAuthorizationCodeFlowPreferred) {
                    Log.d(TAG, "[onResume] Amazon authentication waiting for authorizeWithAmazon call")
                    // Code-pair flow: polls authorization again for the stored caller. If the user
                    // has not approved yet, the callback in authorizeWithAmazon sees "The code
                    // pair has not been authorized" and sends nothing, so the caller keeps waiting
                    // and the next resume polls again.
                    authorizeWithAmazon(callbackContext = mCallbackContext, reflectionId = mReflectionIdentifier)
                } else {
                    // Falls back to the main looper when the current thread has none, because
                    // Handler needs a looper to run the delayed check.
                    val looper = Looper.myLooper() ?: Looper.getMainLooper()
                    // Web flow: 6500 ms after the resume, if the helper's listener has not
                    // reported a response, the pending caller receives -1 and mCallbackContext is
                    // cleared so this path cannot answer that Cordova caller again.
                    Handler(looper).postDelayed({
                        // Check if the callback has been reached, if not, consider the operation as "failed"
                        if (!amazonHelper.getResponseReceived()) {
                            mResultHandler.sendPluginResult(-1, mCallbackContext, mReflectionIdentifier)
                            mCallbackContext = null
                        }
                    }, 6500)
                }
            }
        }

        // Reconnect with Spotify
        val spotifyHelper = mSpotifyHelper
        if (spotifyHelper != null) {
            // Reconnects only when onStop disconnected the helper, so a helper that was never
            // connected stays untouched on resume.
            if (mSpotifyDisconnectedOnStop) {
                // The flag is cleared before connecting so a later resume without another onStop
                // does not reconnect a second time.
                mSpotifyDisconnectedOnStop = false
                spotifyHelper.connect(mContext)
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Disconnect from Spotify
        val spotifyHelper = mSpotifyHelper
        if (spotifyHelper != null) {
            // Only a connected helper is disconnected and flagged, so onResume reconnects exactly
            // the connections this method closed.
            if (spotifyHelper.isConnected) {
                spotifyHelper.disconnect()
                mSpotifyDisconnectedOnStop = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister Amazon listener
        val amazonHelper = mAmazonHelper
        // Removes the listener that the web flow of loginWithAmazon registered; the completion
        // block only logs.
        amazonHelper?.unregisterListener { Log.d(TAG, "[onDestroy] Amazon listener unregistered") }
    }

    /**
     * Reached from the window hook installed by setDispatchKeyRegistered, which forwards only
     * volume keys. The listener fires on ACTION_DOWN alone, so a press and release of volume up
     * yields one KEYCODE_VOLUME_UP event, not two. Any other key code, or a null event (keyCode is
     * then null), is reported as KEYCODE_0, which the listener turns into an "UNKNOWN" event.
     */
    fun dispatchKeyEvent(defaultValue: Boolean, event: KeyEvent?): Boolean {
        val keyPressedListener = mVolumeKeysPressListener
        if (keyPressedListener != null) {
            Log.d(TAG, "[dispatchKeyEvent] Dispatch event received: $event")

            val pressType = event?.action

            when (event?.keyCode) {
                // Volume up key pressed
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (pressType == KeyEvent.ACTION_DOWN) {
                        keyPressedListener(KeyEvent.KEYCODE_VOLUME_UP)
                    }
                }
                // Volume down key pressed
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (pressType == KeyEvent.ACTION_DOWN) {
                        keyPressedListener(KeyEvent.KEYCODE_VOLUME_DOWN)
                    }
                }
                else -> keyPressedListener(KeyEvent.KEYCODE_0)
            }
        }

        // True tells Cordova a volume key was consumed, which stops the system from changing the
        // volume itself; other keys are never consumed here.
        return mVolumeKeysOverrideEnabled &&
                (event?.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event?.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    }

    /**
     * Cordova routes answers to requests made through cordova.requestPermissions here; the base
     * class runs first, then the pending audio permission callback is answered.
     */
    @Deprecated("Deprecated in Java", ReplaceWith("super.onRequestPermissionResult(requestCode, permissions, grantResults)", "org.apache.cordova.CordovaPlugin"))
    @Throws(JSONException::class)
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    /**
     * Arguments are read by position: loginWithAmazon takes [preferAuthorizationCodeFlow,
     * retrieveAccessToken] and setVolumeKeyListener takes [enable, overrideVolume]. A missing
     * argument makes getBoolean or getString throw JSONException out of execute. Known actions
     * return true right away even though their answers arrive later through the CallbackContext.
     */
    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "loginWithAmazon" -> loginWithAmazon(args.getBoolean(0), args.getBoolean(1), callbackContext = callbackContext)
            "authorizeWithAmazon" -> authorizeWithAmazon(callbackContext = callbackContext)
            "refreshTokenWithAmazon" -> refreshTokenWithAmazon(refreshToken = args.getString(0), callbackContext = callbackContext)
            "isSignedInWithAmazon" -> isSignedInWithAmazon(callbackContext = callbackContext)
            "getTokenWithAmazon" -> getTokenWithAmazon(callbackContext)
            "signOutWithAmazon" -> signOutWithAmazon(callbackContext)
            "loginWithSpotify" -> loginWithSpotify(
                selectClientId = args.getString(0),
                selectRedirectUri = args.getString(1),
                selectPlayUri = args.getString(2),
                callbackContext = callbackContext)
            "getTokenWithSpotify" -> getTokenWithSpotify(callbackContext)
            "isSignedInWithSpotify" -> isSignedInWithSpotify(callbackContext)
            "signOutWithSpotify" -> signOutWithSpotify(callbackContext)
            "isSpotifyAppInstalled" -> isSpotifyAppInstalled(callbackContext)
            "openSpotify" -> openSpotify(additionalPath = args.getString(0), callbackContext = callbackContext)
            "getLocalMusic" -> getLocalMusic(callbackContext)
            "requestNeededPermission" -> requestNeededPermission(callbackContext = callbackContext)
            "startBrowser" -> startBrowser(callbackContext = callbackContext)
            "setVolumeKeyListener" -> setVolumeKeyListener(enable = args.getBoolean(0), overrideVolume = args.getBoolean(1), callbackContext = callbackContext)
            else -> {
                Log.e(TAG, "[execute] Unknown command received: $action")
                // false tells Cordova the action is not handled here, so no result is sent for it.
                return false
            }
        }
        return true
    }

    //
    // [1] AMAZON AVS (LOGIN WEB PAGE / AUTHORIZATION CODE)
    //

    private var mAmazonAuthenticationCodeData: AuthenticationCodeData? = null
    /**
     * Last credentials parsed successfully; refreshTokenWithAmazon falls back to their refresh
     * token when none is passed in.
     */
    private var mAmazonAuthenticationCodeCredentials: Credentials? = null
    /**
     * Null until pluginInitialize, ReflectionHelper.initialize, a login, or the failure branch of
     * refreshTokenWithAmazon sets it; the Amazon methods answer false while it is null.
     */
    private var mAmazonHelper: AmazonHelper? = null
    /**
     * True while an Amazon login waits for the user; onResume acts only while it is set, and
     * startBrowser needs it too.
     */
    private var isAmazonLoginInProgress = false
    /**
     * Chooses what onResume does for a pending login: poll authorization (true) or check for a
     * listener response after a delay (false).
     */
    private var isAuthorizationCodeFlowPreferred = false
    /**
     * Cordova caller waiting on the pending Amazon login; onResume and the code-pair callback
     * answer through it.
     */
    private var mCallbackContext: CallbackContext? = null

    /**
     * Starts an Amazon login in one of two flows. Code pair: the helper returns JSON holding
     * user_code, device_code and verification_uri, which is stored and sent back with keepAlive.
     * Web: a listener is registered and helper.authorize opens the login, whose result arrives
     * through the listener or the timeout check in onResume.
     */
    private fun loginWithAmazon(preferAuthorizationCodeFlow: Boolean = false, retrieveAccessToken: Boolean = true,  callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        val amazonHelper = AmazonHelper.getInstance()
        isAuthorizationCodeFlowPreferred = preferAuthorizationCodeFlow
        // Earlier pending callers are dropped first, so a response to this login cannot be routed
        // to a previous caller.
        mCallbackContext = null
        mReflectionIdentifier = null

        // A native caller's activity supplies the context; Cordova calls fall back to mContext.
        val context = activity?.baseContext ?: mContext
        if (preferAuthorizationCodeFlow) {
            amazonHelper.generateCodePair(context, callback = { jsonAuthorizationData ->
                // Reset
                mAmazonAuthenticationCodeData = null
                mAmazonAuthenticationCodeCredentials = null

                isAmazonLoginInProgress = jsonAuthorizationData != null
                if (jsonAuthorizationData != null) {
                    Log.d(TAG, "[loginWithAmazon] Code pair received")

                    // Extract data from the authorization code (prepare for the authorize call)
                    try {
                        val authorizationData = JSONObject(jsonAuthorizationData)

                        val userCode = authorizationData.getString(AuthenticationCodeData.Data.USER_CODE.field)
                        val deviceCode = authorizationData.getString(AuthenticationCodeData.Data.DEVICE_CODE.field)
                        val redirectUri = authorizationData.getString(AuthenticationCodeData.Data.REDIRECT_URI.field)

                        mAmazonAuthenticationCodeData = AuthenticationCodeData(userCode, deviceCode, redirectUri)

                        // Copy to clipboard
                        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Puts the user code on the clipboard as plain text labelled "text".
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", mAmazonAuthenticationCodeData!!.userCode))

                        // Send the response to the caller
                        isAuthorizationCodeFlowPreferred = true
                        // The caller is stored only once the pair parsed, so onResume has someone
                        // to poll for.
                        mCallbackContext = callbackContext
                        mReflectionIdentifier = reflectionId
                        // keepAlive keeps the Cordova callback open, so the credentials that
                        // authorizeWithAmazon sends later reach the same JavaScript callback.
                        mResultHandler.sendPluginResult(jsonAuthorizationData, keepAlive = true, callbackContext = callbackContext, reflectionId = reflectionId)
                    } catch (je: JSONException) {
                        Log.e(TAG, "[loginWithAmazon] Authorization code response cannot be parsed, operation failed")
                        // mAmazonAuthenticationCodeData stays null here, so a later
                        // authorizeWithAmazon takes its failure branch.
                        mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
                    }

                } else {
                    Log.e(TAG, "[loginWithAmazon] Code pair NOT received, this API call probably has failed")
                    // Sent with the same true flag that the other error messages in this class
                    // pass.
                    mResultHandler.sendPluginResult("Code pair NOT received, this API call probably has failed", true, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            })
        } else {
            // Listener for login activity
            cordova?.setActivityResultCallback(this)
            amazonHelper.initialize(context)
            // An error message wins over the load URL when both are given.
            amazonHelper.registerListener { loadUrl, errorMsg ->
                when {
                    errorMsg != null -> mResultHandler.sendPluginResult(errorMsg, true, callbackContext = callbackContext, reflectionId = reflectionId)
                    else -> mResultHandler.sendPluginResult(loadUrl, callbackContext = callbackContext, reflectionId = reflectionId) }
            }

            // authorize reports whether the login started; false answers the caller at once and no
            // caller is stored.
            isAmazonLoginInProgress = amazonHelper.authorize(retrieveAccessToken)
            if (isAmazonLoginInProgress) {
                Log.d(TAG, "[loginWithAmazon] Authorization is in progress")
                mCallbackContext = callbackContext
                mReflectionIdentifier = reflectionId
            } else {
                mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
            }
        }

        // Stored after either flow so later calls use the helper this login configured.
        mAmazonHelper = amazonHelper
    }

    /**
     * Needs both stored code data and a helper; if either is missing the caller gets false and all
     * login state is reset. A Cordova callback that is already finished ends the call silently, so
     * a poll from onResume after the caller was answered makes no new request.
     */
    private fun authorizeWithAmazon(context: Context = mContext, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        // Read the current data to authorize through the Amazon API
        if (mAmazonAuthenticationCodeData != null && mAmazonHelper != null) {
            if (callbackContext != null && callbackContext.isFinished) {
                Log.e(TAG, "[authorizeWithAmazon] Cordova callback already finished, no reason to make new authorize request")
                return
            }
        } else {
            Log.d(TAG, "[authorizeWithAmazon] This amazon authorization phase has failed, no valid data received")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)

            // Resetting both flags stops onResume from polling again and makes startBrowser
            // refuse.
            mCallbackContext = null
            mReflectionIdentifier = null
            mAmazonAuthenticationCodeData = null
            mAmazonAuthenticationCodeCredentials = null
            isAmazonLoginInProgress = false
            isAuthorizationCodeFlowPreferred = false
            return
        }

        // Try to authorize the app, will fail if the login page has not been authorized yet.
        val authenticationCodeData = mAmazonAuthenticationCodeData
        if (authenticationCodeData != null) {
            val amazonHelper = mAmazonHelper
            if (amazonHelper != null) {
                val userCode = authenticationCodeData.userCode
                // The callback reports success plus the raw response; on failure the response,
                // when present, carries the service's error JSON.
                amazonHelper.authorize(authenticationCodeData.deviceCode, userCode) { jsonCredentials, succeeded ->
                    // Error check
                    if (!succeeded) {
                        Log.e(TAG, "[authorizeWithAmazon] Authorization has failed, if we got a message from the Amazon API, send it")
                        if (jsonCredentials != null) {
                            var retryAfter = false
                            // Any parse failure leaves retryAfter false, so an unreadable error
                            // body is still forwarded to the caller.
                            try { retryAfter = JSONObject(jsonCredentials).getString("error_description") == ("The code pair has not been authorized") } catch (ignored: JSONException) { }
                            // A pair not yet approved sends nothing and keeps the code data,
                            // leaving the caller open for the next poll.
                            if (retryAfter) {
                                Log.e(TAG, "[authorizeWithAmazon] Authorization code has not been authorized yet, this is a special case.")
                            } else {
                                // Other errors are forwarded raw with the error flag, and the code
                                // data is kept.
                                mResultHandler.sendPluginResult(jsonCredentials, true, callbackContext = callbackContext, reflectionId = reflectionId)
                            }
                        } else {
                            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
                        }
                    } else {
                        // Success
                        if (jsonCredentials != null) {
                            Log.d(TAG, "[authorizeWithAmazon] Authorization though authorization code has succeeded")

                            // Save refresh token safely
                            parseCredentialsResponseWithAmazon(context, jsonCredentials, callbackContext, reflectionId)
                        } else {
                            Log.e(TAG, "[authorizeWithAmazon] Authorization though authorization code has failed, no response found from the APIs")
                            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
                        }

                        // Reset
                        mAmazonAuthenticationCodeData = null
                    }
                }
            }
        }
    }

    /**
     * Picks the refresh token in this order: the argument, the in-memory credentials, then the
     * helper's saved token. Example: with no argument and no credentials, a saved token is used. A
     * candidate that contains "null" is replaced by the in-memory token, which may be null and
     * then ends in false.
     */
    private fun refreshTokenWithAmazon(activity: Activity? = null, refreshToken: String? = null, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        if (mAmazonHelper != null) {
            var safeRefreshToken = refreshToken
            if (safeRefreshToken == null) {
                // Use the one saved in memory
                safeRefreshToken = mAmazonAuthenticationCodeCredentials?.refreshToken

                // If the refreshToken is null again, try to load the saved refresh token
                if (safeRefreshToken == null) {
                    // On the Cordova path activity is null, so null is passed as the context.
                    safeRefreshToken = mAmazonHelper?.getRefreshTokenSafely(activity?.baseContext)
                }
            }

            // In case of "null" required to moving upper to the current memory
            if (safeRefreshToken != null && safeRefreshToken.contains("null")) {
                // A JSON null sent from JavaScript reaches here as the text "null" through
                // args.getString, which this replacement catches.
                safeRefreshToken = mAmazonAuthenticationCodeCredentials?.refreshToken
            }

            // Ready to refresh the access token with the retrieved data :)
            if (safeRefreshToken != null) {
                mAmazonHelper?.let {
                    it.refreshToken(
                            context = activity ?: cordova.context,              // Fallback to cordova.context
                            refreshToken = safeRefreshToken) { refreshedCredentials ->
                        if (refreshedCredentials != null) {
                            Log.d(TAG, "[refreshTokenWithAmazon] Token refresh successfully")
                            // Same parse, answer and save path as a fresh authorization, so the
                            // new credentials replace the ones in memory.
                            parseCredentialsResponseWithAmazon(activity?.baseContext ?: mContext, refreshedCredentials, callbackContext, reflectionId)
                        } else {
                            Log.e(TAG, "[refreshTokenWithAmazon] Refresh token cannot be refreshed, operation failed")
                            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
                        }
                    }
                }
            } else {
                Log.e(TAG, "[refreshTokenWithAmazon] Invalid refreshToken received, operation failed")
                mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
            }
        } else {
            Log.e(TAG, "[refreshTokenWithAmazon] Cannot refresh the token with Amazon, maybe no user is currently logged in (cause the AmazonHelper class is not initialized)")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
            // The caller still gets false, but the helper is set so the next call takes the helper
            // branch.
            mAmazonHelper = AmazonHelper.getInstance()
        }
    }

    private fun isSignedInWithAmazon(callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        if (mAmazonHelper != null) {
            // An error from the helper is sent with the error flag; otherwise the caller gets the
            // boolean.
            mAmazonHelper?.isSignedIn(activity ?: mContext) { signedIn, anyError ->
                if (anyError != null) {
                    mResultHandler.sendPluginResult(anyError, true, callbackContext = callbackContext, reflectionId = reflectionId)
                } else {
                    mResultHandler.sendPluginResult(signedIn, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            }
        } else {
            Log.e(TAG, "[isSignedInWithAmazon] Cannot determine if user is logged with Amazon")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    private fun getTokenWithAmazon(callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        if (mAmazonHelper != null) {
            // Same pattern as isSignedInWithAmazon, but the caller receives the token value.
            mAmazonHelper?.getToken(activity?.baseContext ?: mContext) { token, anyError ->
                if (anyError != null) {
                    mResultHandler.sendPluginResult(anyError, true, callbackContext = callbackContext, reflectionId = reflectionId)
                } else {
                    mResultHandler.sendPluginResult(token, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            }
        } else {
            Log.e(TAG, "[getTokenWithAmazon] Cannot retrieve the user token through the Amazon SDK")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    private fun signOutWithAmazon(callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        if (mAmazonHelper != null) {
            // A sign-out without error answers true.
            mAmazonHelper?.logOut(activity ?: mContext) { anyError ->
                when {
                    anyError != null -> mResultHandler.sendPluginResult(anyError, true, callbackContext = callbackContext, reflectionId = reflectionId)
                    else -> mResultHandler.sendPluginResult(true, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            }
        } else {
            Log.e(TAG, "[logOut] Cannot log out the user through the Amazon SDK")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }


    //
    // [2] SPOTIFY CONNECT
    //

    private var mSpotifyTokenCallback: ((Credentials?) -> Unit)? = null
    private var mSpotifyHelper: SpotifyHelper? = null
    /**
     * Set only by onStop when it disconnected a connected helper, and cleared by onResume when it
     * reconnects.
     */
    private var mSpotifyDisconnectedOnStop = false

    /**
     * Configures the shared helper with the client id and redirect URI, installs the token
     * callback, then launches the login. The result comes back through onActivityResult with
     * SPOTIFY_TOKEN_CODE. Example result: {"access_token":"…","refresh_token":"…"}, with
     * refresh_token left out when null.
     */
    private fun loginWithSpotify(selectClientId: String, selectRedirectUri: String, selectPlayUri: String? = null, callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        val spotifyHelper = SpotifyHelper.getInstance()
        // playUri is not supported on Android
        if (selectPlayUri != null) {
            Log.d(TAG, "[loginWithSpotify] WARNING, playUri is only supported on iOS")
        }
        spotifyHelper.setClientId(selectClientId)
        spotifyHelper.setRedirectUri(selectRedirectUri)

        // Listener for login activity
        cordova?.setActivityResultCallback(this)
        mSpotifyTokenCallback = { credentials ->
            if (credentials != null) {
                // The token is sent whether or not the connection succeeded; the connection
                // outcome is only logged.
                spotifyHelper.connect(activity ?: mContext) { succeeded, error ->
                    if (error != null) {
                        Log.e(TAG, "[loginWithSpotify] Spotify connection failed, error received: $error")
                    } else {
                        Log.d(TAG, "[loginWithSpotify] Spotify connection succeeded? $succeeded")
                    }

                    // Send response to the caller
                    val successData = JSONObject()
                    successData.put(Credentials.Data.ACCESS_TOKEN.field, credentials.accessToken)
                    val spotifyRefreshToken = credentials.refreshToken
                    if (spotifyRefreshToken != null) {
                        successData.put(Credentials.Data.REFRESH_TOKEN.field, spotifyRefreshToken)
                    }

                    mResultHandler.sendPluginResult(successData, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            } else {
                mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
            }
        }
        // A native caller's activity, else Cordova's activity, hosts the login so its result
        // returns to that activity.
        spotifyHelper.authorize(activity ?: cordova.activity)

        mSpotifyHelper = spotifyHelper
    }

    private fun getTokenWithSpotify(callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        if (mSpotifyHelper != null) {
            val token = mSpotifyHelper?.getToken()
            if (token == null) {
                // No token answers false rather than an empty value.
                mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
            } else {
                mResultHandler.sendPluginResult(token, callbackContext = callbackContext, reflectionId = reflectionId)
            }
        } else {
            Log.e(TAG, "[getTokenWithSpotify] Unable to retrieve the current Spotify token")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    private fun isSignedInWithSpotify(callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        // With no helper the value sent is null, not false.
        mResultHandler.sendPluginResult(mSpotifyHelper?.isSignedIn(), callbackContext = callbackContext, reflectionId = reflectionId)
    }

    private fun signOutWithSpotify(callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        if (mSpotifyHelper != null) {
            // The answer is true as soon as signOut returns; no completion is awaited.
            mSpotifyHelper?.signOut(activity ?: mContext)
            mResultHandler.sendPluginResult(true, callbackContext = callbackContext, reflectionId = reflectionId)
        } else {
            Log.e(TAG, "[logOutWithSpotify] Cannot log out the user through the Spotify SDK")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }


    //
    // [3] MANAGE LOGIN ACTIVITY SPECIFIC EVENTS
    //

    @Suppress("UNUSED_PARAMETER", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only SPOTIFY_TOKEN_CODE is handled, and only when this same instance ran
        // loginWithSpotify so both the helper and the token callback are set; other request codes
        // are ignored.
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            SPOTIFY_TOKEN_CODE -> {
                val spotifyHelper = mSpotifyHelper
                if (spotifyHelper != null) {
                    val spotifyCallback = mSpotifyTokenCallback
                    if (spotifyCallback != null) {
                        spotifyHelper.handleActivityResult(resultCode, intent, spotifyCallback)
                    }
                }
            }
        }
    }

    //
    // [4] ADDITIONAL METHODS
    //

    private fun isSpotifyAppInstalled(callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) =
            mResultHandler.sendPluginResult(SpotifyHelper.getInstance().isSpotifyAppInstalled(activity ?: mContext), callbackContext = callbackContext, reflectionId = reflectionId)

    /**
     * The default path is "home"; without a stored helper one is built with the constructor
     * instead of getInstance and kept for later calls.
     */
    private fun openSpotify(additionalPath: String = "home", activity: Activity = cordova.activity, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        if (mSpotifyHelper == null) {
            mSpotifyHelper = SpotifyHelper()
        }
        mResultHandler.sendPluginResult(mSpotifyHelper?.openSpotifyApp(additionalPath, activity)
                ?: false, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    /**
     * Scans asynchronously, and each audio entry becomes
     * {"_id","_display_name","duration","_size"}. Example: two files give an array of two such
     * objects. An empty scan answers false, not an empty array.
     */
    private fun getLocalMusic(callbackContext: CallbackContext? = null, activity: Activity? = null, reflectionId: String? = null) {
        val localMediaHelper = LocalMediaHelper.getInstance()
        localMediaHelper.scan(activity ?: cordova.context) { helper ->
            val audios = helper.audios
            if (audios.size > 0) {
                val musicFileJson = JSONArray()
                for (audio in audios) {
                    val fileData = JSONObject()
                    fileData.put("_id", audio.id)
                    fileData.put("_display_name", audio.name)
                    fileData.put("duration", audio.duration)
                    fileData.put("_size", audio.size)
                    musicFileJson.put(fileData)
                }

                mResultHandler.sendPluginResult(musicFileJson, callbackContext = callbackContext, reflectionId = reflectionId)
            } else {
                // No audio files found
                Log.e(TAG, "[getLocalMusic] No local music found")
                mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
            }
        }
    }

    //
    // [7] PERMISSIONS MANAGEMENT
    //
    private var mAudioPermissionCallback: ((successOrError: Boolean) -> Unit)? = null

    /**
     * True when any required permission is missing. Example: on API 34 with READ_MEDIA_AUDIO
     * granted but READ_EXTERNAL_STORAGE denied, the result is true.
     */
    private fun isAudioPermissionNeeded(context: Context) = when {
        SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            // API >= 33 Manage READ_EXTERNAL_STORAGE and READ_MEDIA_AUDIO
            (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        }
        else -> {
            // API <= 32 Read files classified as audio only using READ_EXTERNAL_STORAGE
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Answers true at once when nothing is missing. Otherwise it stores a callback that
     * handlePermissionResult answers on the Cordova path and onReflectionResumeReceived answers on
     * the native path.
     */
    private fun requestNeededPermission(activity: Activity? = null, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        // Permission already granted?
        if (!isAudioPermissionNeeded(activity ?: this.cordova.context)) {
            Log.d(TAG, "[requestAudioPermission] Audio permission already granted")
            mResultHandler.sendPluginResult(true, callbackContext = callbackContext, reflectionId = reflectionId)
        } else {
            // Set callback
            mAudioPermissionCallback = { succeeded ->
                mResultHandler.sendPluginResult(succeeded, callbackContext = callbackContext, reflectionId = reflectionId)
            }

            // Permission callback result man management (to follow the request)
            cordova?.setActivityResultCallback(this)

            // On API 33 and above READ_MEDIA_AUDIO is put at index 0, so grantResults[0] in
            // handlePermissionResult reflects it; below 33 the only entry is
            // READ_EXTERNAL_STORAGE.
            val permissionRequested = ArrayList<String>().apply { add(Manifest.permission.READ_EXTERNAL_STORAGE) }
            if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionRequested.add(0, Manifest.permission.READ_MEDIA_AUDIO)
            }

            // With cordova present the answer comes back through onRequestPermissionResult. On a
            // constructor-built instance cordova is null, so the activity makes the request and
            // its answer is read again on resume.
            cordova?.run {
                requestPermissions(this@MultimediaPlugin, AUDIO_PERMISSION_CODE, permissionRequested.toTypedArray())
            } ?: run {
                activity?.let { ActivityCompat.requestPermissions(it, permissionRequested.toTypedArray(), AUDIO_PERMISSION_CODE) }
                        ?: run {
                    Log.e(TAG, "[requestAudioPermission] Cannot request audio permission, no activity provided")
                    // With neither cordova nor an activity the caller gets false, while the
                    // callback stays assigned.
                    mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            }
        }
    }

    /**
     * Opens the verification page only during a code-pair login whose data is still stored; every
     * other case answers false.
     */
    private fun startBrowser(activity: Activity? = null, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        if (isAmazonLoginInProgress && isAuthorizationCodeFlowPreferred && mAmazonAuthenticationCodeData != null) {
            val context = activity ?: cordova.context
            mAmazonAuthenticationCodeData?.let { data ->
                val amazonLoginBrowserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data.redirectUri))
                context.startActivity(amazonLoginBrowserIntent)
                mResultHandler.sendPluginResult(true, callbackContext = callbackContext, reflectionId = reflectionId)
                return
            }
        }

        Log.e(TAG, "[startBrowser] No reason to start default browser, no Amazon login is in progress")
        mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    //
    // [8] VOLUME KEY LISTENER
    //

    private var mAppWindowCallback: Window.Callback? = null

    /**
     * Hooks the volume keys pressed in the app to dispatchKeyEvent, or unhooks them; other keys reach
     * the app as before.
     */
    private fun setDispatchKeyRegistered(enable: Boolean) {
        val window = cordova.activity.window
        // The app's own callback is captured once, so enabling twice still wraps the original, not
        // the earlier wrapper. Example: enable, enable, disable leaves the original callback
        // installed.
        val appCallback = mAppWindowCallback ?: window.callback.also { mAppWindowCallback = it }
        // Delegation with by forwards every other Window.Callback method to the app's callback
        // unchanged.
        window.callback = if (!enable) appCallback else object : Window.Callback by appCallback {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                    if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                        // The activity's own dispatchKeyEvent is bypassed for volume keys, and the
                        // plugin's return value decides whether the press counts as consumed.
                        dispatchKeyEvent(false, event)
                    else appCallback.dispatchKeyEvent(event)
        }
    }

    /**
     * dispatchKeyEvent calls this only when it is non-null.
     */
    private var mVolumeKeysPressListener: ((pressedKey: Int) -> Unit)? = null
    /**
     * Read by dispatchKeyEvent to decide whether volume presses are consumed.
     */
    private var mVolumeKeysOverrideEnabled = false

    /**
     * Hooks or unhooks the window, stores the override flag and installs a listener that sends one
     * kept-alive result per press. No result is sent at registration. After enable is false the
     * hook is gone, so the window stops routing keys to dispatchKeyEvent.
     */
    private fun setVolumeKeyListener(enable: Boolean = true, overrideVolume: Boolean = false, callbackContext: CallbackContext) {
        // When the service is absent, volumeLevel is null and JSONObject.put with a null value
        // leaves the key out.
        val audioManager = cordova.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

        setDispatchKeyRegistered(enable)
        mVolumeKeysOverrideEnabled = overrideVolume
        mVolumeKeysPressListener = { pressedKey ->
            val pluginResult = PluginResult(PluginResult.Status.OK, JSONObject().apply {
                when (pressedKey) {
                    KeyEvent.KEYCODE_VOLUME_UP -> {
                        Log.d(TAG, "[setVolumeKeyListener] Volume up key pressed")
                        put("event", "KEYCODE_VOLUME_UP")
                        // The level is the music stream volume read when the press is reported.
                        put("volumeLevel", audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC))
                    }
                    KeyEvent.KEYCODE_VOLUME_DOWN -> {
                        Log.d(TAG, "[setVolumeKeyListener] Volume down key pressed")
                        put("event", "KEYCODE_VOLUME_DOWN")
                        put("volumeLevel", audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC))
                    }
                    else -> {
                        Log.e(TAG, "[setVolumeKeyListener] Unknown hardware key pressed")
                        // Unknown keys carry no volumeLevel.
                        put("event", "UNKNOWN")
                    }
                }
            })

            pluginResult.keepCallback = true
            callbackContext.sendPluginResult(pluginResult)
        }

    }

    //
    // PRIVATE METHODS
    //

    private fun parseCredentialsResponseWithAmazon(context: Context, jsonCredentials: String?, callbackContext: CallbackContext?, reflectionId: String?) {
        // Parsing credentials is essential, first thing
        try {
            // All three keys are required, so a response without refresh_token throws and the
            // caller gets false with nothing stored or saved. Example:
            // {"access_token":"a","refresh_token":"r","expires_in":3600} yields
            // Credentials("a","r",3600).
            val authorizationTokens = JSONObject(jsonCredentials)
            mAmazonAuthenticationCodeCredentials = Credentials(
                    mAccessToken = authorizationTokens.getString(Credentials.Data.ACCESS_TOKEN.field),
                    mRefreshToken = authorizationTokens.getString(Credentials.Data.REFRESH_TOKEN.field),
                    mExpiresIn = authorizationTokens.getInt(Credentials.Data.EXPIRES_IN.field)
            )
            Log.d(TAG, "[parseCredentialsResponseWithAmazon] Access token will expire in: ${mAmazonAuthenticationCodeCredentials?.expiresIn}")

            // Send response to the listener
            mResultHandler.sendPluginResult(jsonCredentials, callbackContext = callbackContext, reflectionId = reflectionId)

            // Save the refresh token safely
            mAmazonHelper?.saveRefreshTokenSafely(context, mAmazonAuthenticationCodeCredentials)
        } catch (jse: JSONException) {
            Log.e(TAG, "[parseCredentialsResponseWithAmazon] Cannot parse the response from Amazon Authorization phase")
            mResultHandler.sendPluginResult(false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    /**
     * Only grantResults[0] decides. Example: on API 34 [granted, denied] gives true; a null or
     * empty array gives false.
     */
    private fun handlePermissionResult(requestCode: Int, grantResults: IntArray?) {
        when (requestCode) {
            AUDIO_PERMISSION_CODE -> mAudioPermissionCallback?.invoke(grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    //
    // COMPANION OBJECT
    //

    companion object {
        private const val TAG = "MultimediaPlugin"
        /**
         * Name of the static bridge method that notifyUsingReflection looks up.
         */
        private const val REFLECTION_COMMAND_RESULT = "onReflectionCommandReceived"
        /**
         * Request code matched in onActivityResult for the Spotify login; it must differ from
         * AUDIO_PERMISSION_CODE for the two results to be told apart.
         */
        const val SPOTIFY_TOKEN_CODE = 4
        /**
         * Request code used for the audio permission request and matched in
         * handlePermissionResult.
         */
        const val AUDIO_PERMISSION_CODE = 5
    }

    /**
     * Entry point for native callers. It drives one plugin instance built with the constructor, so
     * pluginInitialize never runs on it and cordova stays null. Each method passes its id so
     * results go back through the reflection bridge.
     */
    class ReflectionHelper {

        /**
         * mContext on this instance is assigned only by the loginWithAmazon overload that takes
         * isLwaDisabled and by authorizeWithAmazon, so onResume, which reads mContext, needs one
         * of them to have run first.
         */
        private var mPluginInstance = MultimediaPlugin()

        companion object {
            private var mInstance: ReflectionHelper? = null

            // Creates the helper on the first call and returns the same one afterwards.
            fun getInstance() : ReflectionHelper {
                if (mInstance == null) {
                    mInstance = ReflectionHelper()
                }
                return mInstance as ReflectionHelper
            }
        }

        // [0] INITIALIZE: the helpers that pluginInitialize sets on the Cordova instance
        fun initialize(id: String) {
            // Sets the same helpers pluginInitialize sets on the Cordova instance, then reports
            // success with message "0" over the bridge.
            mPluginInstance.mAmazonHelper = AmazonHelper.getInstance()
            mPluginInstance.mSpotifyHelper = SpotifyHelper.getInstance()
            notifyUsingReflection(id, succeeded = true, message = "0")
        }

        // [1] AMAZON AVS (LOGIN WEB PAGE / AUTHORIZATION CODE)
        fun loginWithAmazon(id: String, activity: Activity) =
                mPluginInstance.loginWithAmazon(reflectionId = id, activity = activity)
        /**
         * isLwaDisabled becomes preferAuthorizationCodeFlow, so true selects the code-pair flow;
         * the two-argument overload uses the web flow with retrieveAccessToken true.
         */
        fun loginWithAmazon(id: String, activity: Activity, isLwaDisabled: Boolean) {
            mPluginInstance.mContext = activity.baseContext
            mPluginInstance.loginWithAmazon(isLwaDisabled, reflectionId = id, activity = activity)
        }
        fun authorizeWithAmazon(id: String, activity: Activity) {
            mPluginInstance.mContext = activity.baseContext
            // Passes no CallbackContext, so the answer goes only through the reflection id.
            mPluginInstance.authorizeWithAmazon(activity.baseContext, reflectionId = id)
        }

        // [2] SPOTIFY CONNECT
        fun loginWithSpotify(id: String, clientId: String, uri: String, activity: Activity) {
            // The host activity hands the login's result to the helper that started it
            mInstance = this
            // playUri is null here, so the iOS-only warning is not logged.
            mPluginInstance.loginWithSpotify(clientId, uri, null, reflectionId = id, activity = activity)
        }
        /**
         * The host activity forwards its results here so a Spotify login started on this instance
         * can complete.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) =
                mPluginInstance.onActivityResult(requestCode, resultCode, intent)

        // [3] REFRESH TOKEN
        fun refreshTokenWithAmazon(id: String, token: String?, activity: Activity) =
                mPluginInstance.refreshTokenWithAmazon(activity = activity ,refreshToken = token, reflectionId = id)

        // [4] IS SIGNED
        fun isSignedInWithAmazon(id: String, activity: Activity) =
                mPluginInstance.isSignedInWithAmazon(reflectionId = id, activity = activity)
        /**
         * Answers null when no helper has been set on this instance.
         */
        fun isSignedInWithSpotify(id: String) =
                mPluginInstance.isSignedInWithSpotify(reflectionId = id)

        // [5] RETRIEVE CURRENTLY USED TOKEN
        fun getTokenWithAmazon(id: String, activity: Activity) =
                mPluginInstance.getTokenWithAmazon(reflectionId = id, activity = activity)
        /**
         * Answers false when this instance has no helper or token.
         */
        fun getTokenWithSpotify(id: String) =
                mPluginInstance.getTokenWithSpotify(reflectionId = id)

        // [6] SIGN OUT
        fun signOutWithAmazon(id: String, activity: Activity) =
                mPluginInstance.signOutWithAmazon(reflectionId = id, activity = activity)
        /**
         * Answers true once signOut returns.
         */
        fun signOutWithSpotify(id: String, activity: Activity) =
                mPluginInstance.signOutWithSpotify(reflectionId = id, activity = activity)

        // [7] ADDITIONAL METHODS
        fun isSpotifyAppInstalled(id: String, activity: Activity) =
                mPluginInstance.isSpotifyAppInstalled(activity = activity, reflectionId = id)
        /**
         * Opens the default "home" path.
         */
        fun openSpotify(id: String, activity: Activity) =
                mPluginInstance.openSpotify(reflectionId = id, activity = activity)
        fun getLocalMusic(id: String, activity: Activity) =
                mPluginInstance.getLocalMusic(reflectionId = id, activity = activity)

        // [7] PERMISSION MANAGEMENT
        fun requestNeededPermission(id: String, activity: Activity) =
                mPluginInstance.requestNeededPermission(activity = activity, reflectionId = id)

        // [8] NATIVE BROWSER -> START BROWSER
        fun startBrowser(id: String, activity: Activity) =
                mPluginInstance.startBrowser(activity = activity, reflectionId = id)

        // [9] RESUME
        fun onResumeReceived(id: String, activity: Activity) =
                mPluginInstance.onReflectionResumeReceived(id, activity)


        //
        // INTERNAL FOR THE BRIDGE
        //
        fun notifyUsingReflection(id: String? = null, keepAlive: Boolean = false, succeeded: Boolean = false, message: String?) {
            // A missing bridge class throws ClassNotFoundException, which is swallowed, so the
            // call does nothing. Other reflection exceptions from invoke are not caught here.
            try {
                // Call the webview.helper.plugin.bridge.BridgeInterface.onReflectionCommandReceived
                val bridgeClassName = "webview.helper.plugin.bridge.BridgeInterface"

                val bridgeClass = Class.forName(bridgeClassName)
                var commandMethod: Method? = null
                // Matches by name alone, and the last declared method with that name wins.
                bridgeClass.declaredMethods.forEach{
                    if (it.name == REFLECTION_COMMAND_RESULT) {
                        commandMethod = it
                    }
                }

                commandMethod?.let {
                    if (it.name == REFLECTION_COMMAND_RESULT) {
                        // Called as a static method with arguments in the order id, message,
                        // keepAlive, succeeded.
                        it.invoke(null, id, message, keepAlive, succeeded)
                    } else {
                        Log.e(TAG, "[notifyUsingReflection] Unexpected error, this method is not been mapped.")
                    }
                }
            } catch (cnfe: ClassNotFoundException) { }
        }
    }
}
