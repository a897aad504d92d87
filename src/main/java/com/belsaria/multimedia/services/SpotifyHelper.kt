/*
 * Keeps one shared helper for Spotify. setClientId and setRedirectUri come before authorize and
 * connect, which pass both values to the auth library and to App Remote. authorize opens the login
 * screen, and the host gives the result to handleActivityResult, which keeps the access token in
 * memory. connect stores the App Remote handle that isConnected reads and that disconnect and
 * signOut release.
 */
package com.belsaria.multimedia.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.belsaria.multimedia.MultimediaPlugin
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

/**
 * Spotify sign-in through Spotify's auth library, and the connection to the Spotify app through App Remote.
 */
class SpotifyHelper {

    private var mClientId: String? = null
    private var mRedirectUri: String? = null
    /**
     * Held only in memory, so a new process starts signed out; isSignedIn checks only that it is
     * non-null, not its expiry.
     */
    private var mToken: String? = null
    private var mAppRemote: SpotifyAppRemote? = null

    /**
     * False until a connect succeeds.
     */
    val isConnected: Boolean
        get() = mAppRemote?.isConnected == true

    fun setClientId(clientId: String) {
        mClientId = clientId
    }

    fun setRedirectUri(redirectUri: String) {
        mRedirectUri = redirectUri
    }

    /** Opens Spotify's login; the answer comes to onActivityResult with SPOTIFY_TOKEN_CODE. */
    fun authorize(activity: Activity) {
        // Asks for an access token directly, with app-remote-control as the only scope.
        val request = AuthorizationRequest.Builder(mClientId, AuthorizationResponse.Type.TOKEN, mRedirectUri)
                .setScopes(arrayOf("app-remote-control"))
                .build()
        AuthorizationClient.openLoginActivity(activity, MultimediaPlugin.SPOTIFY_TOKEN_CODE, request)
    }

    fun handleActivityResult(resultCode: Int, intent: Intent?, callback: (MultimediaPlugin.Credentials?) -> Unit) {
        val response = AuthorizationClient.getResponse(resultCode, intent)
        // Any other response type, an error included, is logged and calls back with null, leaving
        // any earlier token in place.
        if (response.type == AuthorizationResponse.Type.TOKEN) {
            mToken = response.accessToken
            callback(MultimediaPlugin.Credentials(response.accessToken, null, response.expiresIn))
        } else {
            Log.e(TAG, "[handleActivityResult] No token received: ${response.error}")
            callback(null)
        }
    }

    /**
     * The callback is optional. On failure mAppRemote keeps whatever handle it held before.
     */
    fun connect(context: Context, callback: ((Boolean, String?) -> Unit)? = null) {
        val params = ConnectionParams.Builder(mClientId).setRedirectUri(mRedirectUri).build()
        SpotifyAppRemote.connect(context, params, object : Connector.ConnectionListener {
            override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
                mAppRemote = spotifyAppRemote
                callback?.invoke(true, null)
            }

            override fun onFailure(error: Throwable) {
                callback?.invoke(false, error.message)
            }
        })
    }

    fun disconnect() {
        // mAppRemote itself is not cleared here, so isConnected then follows the handle's own
        // state.
        SpotifyAppRemote.disconnect(mAppRemote)
    }

    fun getToken(): String? = mToken

    fun isSignedIn(): Boolean = mToken != null

    /**
     * Clears the auth library's cookies, forgets the token and disconnects App Remote.
     */
    fun signOut(context: Context) {
        AuthorizationClient.clearCookies(context)
        mToken = null
        disconnect()
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that becomes
     * false.
     */
    fun isSpotifyAppInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(SPOTIFY_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun openSpotifyApp(additionalPath: String, activity: Activity): Boolean {
        // For example, additionalPath "track:abc" gives the URI "spotify:track:abc".
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("spotify:$additionalPath"))
        // With no activity that handles the URI, it returns false instead of letting startActivity
        // throw.
        intent.resolveActivity(activity.packageManager) ?: return false
        activity.startActivity(intent)
        return true
    }

    companion object {
        private const val TAG = "SpotifyHelper"
        private const val SPOTIFY_PACKAGE = "com.spotify.music"
        private var mInstance: SpotifyHelper? = null

        fun getInstance(): SpotifyHelper {
            if (mInstance == null) {
                mInstance = SpotifyHelper()
            }
            return mInstance as SpotifyHelper
        }
    }
}
