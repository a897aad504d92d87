/*
 * Handles the player-status HTTP reply for one device, then chains a slave-list request against
 * the same base URL and nests both parsed bodies under the details key of the device JSON.
 * currentJson is shared state: it is edited in place and is also the fallback value. Every branch
 * ends by passing currentJson to onDeviceData: after a network failure, an error status, an empty
 * body, or success. Only when both requests return a body does currentJson gain the details entry.
 * Unparseable bodies are stored as empty objects instead of aborting the chain.
 */
package com.belsaria.network.nsd

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * currentJson is both the object that gets enriched and the value handed back unchanged on any
 * failure; baseBuilder is reused for the follow-up request, so its URL is overwritten there.
 */
internal class PlayerStatusCallback(
    private val ip: String,
    private val onDeviceData: (JSONObject) -> Unit,
    private val currentJson: JSONObject,
    private val discoveryHelper: DiscoveryHelper,
    private val baseBuilder: Request.Builder,
    private val baseUrl: String
) : Callback {
    /**
     * Transport-level failure: the caller still receives the shallow device data gathered before
     * this request.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("DiscoveryHelper", "[retrieveDeepDeviceData][onFailure] GetPlayerStatus request failed, ip: $ip")
        onDeviceData(currentJson)
    }

    override fun onResponse(call: Call, response: Response) {
        // isSuccessful covers only 2xx codes; anything else takes the error branch below.
        if (response.isSuccessful) {
            Log.d(
                "DiscoveryHelper",
                "[retrieveDeepDeviceData][onResponse] GetPlayerStatus request succeeded, ip: $ip"
            )

            // string() reads and closes the body, so it can be consumed only once; a null body
            // falls through to the run block.
            response.body?.string()?.let { rawResponse ->
                Log.d(
                    "DiscoveryHelper",
                    "[retrieveDeepDeviceData][onResponse] GetPlayerStatus response received: $rawResponse"
                )

                // A non-JSON body such as plain text becomes an empty object, so the device still
                // gets a details entry rather than none.
                var playerData: JSONObject
                try {
                    playerData = JSONObject(rawResponse)
                } catch (e: JSONException) {
                    playerData = JSONObject()
                }

                // The second request starts only after the first reply has been read; url()
                // replaces the URL on the shared builder, so the follow-up targets baseUrl plus
                // the slave-list command.
                discoveryHelper.mGenericOkHttpClient
                    .newCall(baseBuilder.url("$baseUrl/httpapi.asp?command=multiroom:getSlaveList").build())
                    .enqueue(
                        object : Callback {
                            override fun onFailure(
                                call: Call, e: IOException
                            ) {
                                Log.e(
                                    "DiscoveryHelper",
                                    "[retrieveDeepDeviceData][onFailure] GetSlaveList request failed, ip: $ip"
                                )
                                // The already parsed playerData is dropped here; only the original
                                // currentJson is delivered.
                                onDeviceData(currentJson)
                            }

                            override fun onResponse(
                                call: Call,
                                response: Response
                            ) {
                                if (response.isSuccessful) {
                                    Log.d(
                                        "DiscoveryHelper",
                                        "[retrieveDeepDeviceData][onResponse] GetSlaveList request succeeded, ip: $ip"
                                    )

                                    response.body?.string()?.let {
                                        var slaveData: JSONObject
                                        try {
                                            // Same rule as for the player data: a malformed slave
                                            // list is stored as {}.
                                            slaveData = JSONObject(it)
                                        } catch (e: JSONException) {
                                            slaveData = JSONObject()
                                        }

                                        // Player status and slave list of the device.
                                        val cacheableObject = JSONObject()
                                        cacheableObject.put(
                                            ServiceDetails.INFO_DATA.detail,
                                            playerData
                                        )
                                        cacheableObject.put(
                                            ServiceDetails.SLAVE_DATA.detail,
                                            slaveData
                                        )
                                        // put replaces any earlier details entry on currentJson,
                                        // so a repeated lookup overwrites the previous one rather
                                        // than merging.
                                        currentJson.put(
                                            ServiceDetails.DETAILS.detail,
                                            cacheableObject
                                        )

                                        onDeviceData(currentJson)
                                    } ?: run {
                                        Log.e(
                                            "DiscoveryHelper",
                                            "[retrieveDeepDeviceData][onResponse] GetSlaveList response is empty, ip: $ip"
                                        )

                                        onDeviceData(currentJson)
                                    }
                                } else {
                                    Log.e(
                                        "DiscoveryHelper",
                                        "[retrieveDeepDeviceData][onResponse] GetSlaveList request has failed with code: ${response.code}, ip: $ip"
                                    )
                                    // The body was never read on this branch, so closing the
                                    // response releases its connection.
                                    response.close()

                                    onDeviceData(currentJson)
                                }
                            }
                        }
                    )
            } ?: run {
                Log.e(
                    "DiscoveryHelper",
                    "[retrieveDeepDeviceData][onResponse] GetPlayerStatus response is empty, ip: $ip"
                )

                onDeviceData(currentJson)
            }
        } else {
            Log.e(
                "DiscoveryHelper",
                "[retrieveDeepDeviceData][onResponse] GetPlayerStatus request has failed with code: ${response.code}, ip: $ip"
            )
            // Same cleanup as the slave-list error branch: close the unread response before
            // falling back.
            response.close()

            onDeviceData(currentJson)
        }
    }
}
