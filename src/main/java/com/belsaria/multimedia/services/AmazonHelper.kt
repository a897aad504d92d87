/*
 * Keeps one shared helper for Amazon sign-in over two paths. The browser path needs initialize
 * first: it creates the SDK request context and registers the private listener. authorize(Boolean)
 * then starts the SDK, and the listener marks a response as received and hands the url or error to
 * the function given to registerListener. The code pair path posts forms to the auth API through
 * post, which also stores the application context that the device-code authorize needs. Tokens
 * live in a private preferences file, which isSignedIn, getToken and logOut read or clear.
 */
package com.belsaria.multimedia.services

import android.content.Context
import android.net.Uri
import android.util.Log
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.amazon.identity.auth.device.interactive.InteractiveListener
import com.amazon.identity.auth.device.interactive.InteractiveRequestRecord
import com.amazon.identity.auth.device.workflow.WorkflowCancellation
import com.belsaria.multimedia.MultimediaPlugin
import eu.divus.optimav3.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Amazon sign-in: the code pair flow over Amazon's auth API (endpoint and client id are the resources
 * amazon_auth_url and amazon_client_id) and the browser flow through the Login with Amazon SDK.
 */
class AmazonHelper private constructor() {

    /**
     * One client serves every post; enqueue runs each request off the calling thread, so all
     * Callback methods run on OkHttp's worker threads.
     */
    private val mClient = OkHttpClient()
    /**
     * Application context, stored by initialize and by every post; while it is still null, the
     * device-code authorize answers (null, false) at once.
     */
    private var mContext: Context? = null
    /**
     * Created by the first initialize and dropped by unregisterListener, so a later initialize
     * builds and registers a new one; authorize(Boolean) returns false while it is null.
     */
    private var mRequestContext: RequestContext? = null
    private var mListener: ((String?, String?) -> Unit)? = null
    /**
     * Set by the listener on any answer and cleared by authorize(Boolean), so it tells whether the
     * current browser sign-in has come back.
     */
    private var mResponseReceived = false

    /** The auth API address; taken from amazon_auth_url unless set. */
    var authUrl: String? = null

    fun initialize(context: Context) {
        mContext = context.applicationContext
        // A repeated call while a request context exists only refreshes mContext, so the listener
        // is registered once per request context.
        if (mRequestContext == null) {
            mRequestContext = RequestContext.create(context)
            mRequestContext?.registerListener(mAuthorizeListener)
        }
    }

    /**
     * Forwards the host's resume to the SDK request context; it does nothing before initialize or
     * after unregisterListener.
     */
    fun resume() {
        mRequestContext?.onResume()
    }

    fun getResponseReceived(): Boolean = mResponseReceived

    /**
     * One slot: a later registration replaces the earlier listener.
     */
    fun registerListener(listener: (String?, String?) -> Unit) {
        mListener = listener
    }

    fun unregisterListener(callback: (Boolean) -> Unit) {
        // With no request context the callback gets true directly; the context is dropped in
        // either case.
        mRequestContext?.unregisterListener(AmazonUnregisterListener(callback)) ?: callback(true)
        mRequestContext = null
    }

    /** Starts the browser sign-in; its answer reaches the registered listener. */
    fun authorize(retrieveAccessToken: Boolean): Boolean {
        val requestContext = mRequestContext ?: return false
        // Cleared before the SDK call, so a flag left from an earlier sign-in is not read as this
        // one's answer.
        mResponseReceived = false
        AuthorizationManager.authorize(requestContext, retrieveAccessToken)
        return true
    }

    fun generateCodePair(context: Context, callback: (String?) -> Unit) {
        post(context, "create/codepair", FormBody.Builder()
                .add("response_type", "device_code")
                .add("client_id", context.getString(R.string.amazon_client_id))
                .add("scope", SCOPE), AmazonRefreshTokenCallback(callback))
    }

    /** Polls the token endpoint: (body, true) on HTTP 200, (error body, false) otherwise. */
    fun authorize(deviceCode: String, userCode: String, callback: (String?, Boolean) -> Unit) {
        // Answers on the calling thread when no context has been stored yet; otherwise the answer
        // comes from the worker thread.
        val context = mContext ?: return callback(null, false)
        post(context, "token", FormBody.Builder()
                .add("grant_type", "device_code")
                .add("device_code", deviceCode)
                .add("user_code", userCode), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "[authorize] Token request failed: ${e.message}")
                callback(null, false)
            }

            // Any status other than 200 gives false together with the body, so the caller can read
            // the API's error.
            override fun onResponse(call: Call, response: Response) {
                callback(response.body?.string(), response.code == 200)
            }
        })
    }

    fun refreshToken(context: Context, refreshToken: String, callback: (String?) -> Unit) {
        post(context, "token", FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", context.getString(R.string.amazon_client_id)), AmazonRefreshTokenCallback(callback))
    }

    /**
     * Writes both tokens in one edit. A null credentials object, or a null field, puts null, which
     * removes that key.
     */
    fun saveRefreshTokenSafely(context: Context, credentials: MultimediaPlugin.Credentials?) {
        preferences(context).edit()
                .putString(KEY_REFRESH_TOKEN, credentials?.refreshToken)
                .putString(KEY_ACCESS_TOKEN, credentials?.accessToken)
                .apply()
    }

    /**
     * Falls back to the stored application context when context is null; the result is null when
     * neither exists or no token is saved.
     */
    fun getRefreshTokenSafely(context: Context?): String? =
            (context ?: mContext)?.let { preferences(it).getString(KEY_REFRESH_TOKEN, null) }

    /**
     * Signed in means only that a refresh token is stored; the second argument is always null and
     * the callback runs synchronously.
     */
    fun isSignedIn(context: Context, callback: (Boolean, String?) -> Unit) =
            callback(getRefreshTokenSafely(context) != null, null)

    /**
     * Returns the last saved access token as stored, without checking its age.
     */
    fun getToken(context: Context, callback: (String?, String?) -> Unit) =
            callback(preferences(context).getString(KEY_ACCESS_TOKEN, null), null)

    /**
     * Clears the whole preferences file, both tokens included, before the callback gets null.
     */
    fun logOut(context: Context, callback: (String?) -> Unit) {
        preferences(context).edit().clear().apply()
        callback(null)
    }

    private fun post(context: Context, path: String, body: FormBody.Builder, callback: Callback) {
        mContext = context.applicationContext
        // The path is appended to the base as is, so a base ending in /auth/ plus token gives
        // /auth/token.
        val url = (authUrl ?: context.getString(R.string.amazon_auth_url)) + path
        mClient.newCall(Request.Builder().url(url).post(body.build()).build()).enqueue(callback)
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Registered on the request context by initialize; success, error and cancel all end in
     * answer.
     */
    private val mAuthorizeListener = object : InteractiveListener<String, WorkflowCancellation, Exception> {
        override fun getRequestType() = "com.amazon.identity.auth.device.authorization.request.authorize"

        override fun onSuccess(result: String?) = answer(result, null)

        // A null exception, or one without a message, is reported as "error".
        override fun onError(error: Exception?) = answer(null, error?.message ?: "error")

        override fun onCancel(cancellation: WorkflowCancellation?) = answer(null, "cancelled")

        override fun onRequestCompletion(context: Context?, record: InteractiveRequestRecord?, responseData: Uri?) =
                answer(responseData?.toString(), null)

        // The request-level error and cancel forward to the handlers above, so the listener gets
        // the same messages.
        override fun onRequestError(context: Context?, record: InteractiveRequestRecord?, exception: Exception?) =
                onError(exception)

        override fun onRequestCancel(context: Context?, record: InteractiveRequestRecord?, cancellation: WorkflowCancellation?) =
                onCancel(cancellation)

        // The flag is set before the listener runs, so a listener that reads getResponseReceived
        // already sees true; with no listener only the flag changes.
        private fun answer(loadUrl: String?, errorMsg: String?) {
            mResponseReceived = true
            mListener?.invoke(loadUrl, errorMsg)
        }
    }

    companion object {
        private const val TAG = "AmazonHelper"
        private const val SCOPE = "alexa:all"
        private const val PREFERENCES = "amazon_credentials"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private var mInstance: AmazonHelper? = null

        /**
         * Created on the first call and then kept for the whole process.
         */
        fun getInstance(): AmazonHelper {
            if (mInstance == null) {
                mInstance = AmazonHelper()
            }
            return mInstance as AmazonHelper
        }
    }
}
