/*
 * Turns the OkHttp response to a token-refresh request into a nullable-string callback. The
 * callback gets the body text on status 200, or null on any other status, while a transport
 * failure is only logged.
 */
package com.belsaria.multimedia.services

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AmazonRefreshTokenCallback(private val callback: (String?) -> Unit) : Callback {

    private val tag = AmazonHelper::class.java.simpleName

    override fun onFailure(call: Call, e: IOException) {
        Log.e(tag, "[generateCodePair][onFailure] Cannot generate code pairs, reason: ${e.cause}")
    }

    override fun onResponse(call: Call, response: Response) {
        Log.d(tag, "[generateCodePair][onResponse] Refresh token is succeeded? ${response.isSuccessful}")
        // Only exactly 200 passes the body on, so any other status, 2xx ones such as 204 included,
        // takes the null branch.
        if(response.code == 200) {
            callback(response.body?.string())
        }
        else {
            // The unread response is closed here, while in the 200 branch string() reads the body
            // and closes it.
            response.close()
            callback(null)
        }
    }
}
