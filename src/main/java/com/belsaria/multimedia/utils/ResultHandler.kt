/*
 * Turns an outcome (boolean, JSON object, JSON array, string or integer code) into a Cordova
 * PluginResult and delivers it along two paths. Each public overload chooses OK or ERROR, builds
 * the result with its payload and keep-callback flag, and passes it to the private overload. That
 * overload sends the result to the callback context when one is present and not yet finished, and
 * then hands the same outcome to the reflection helper under the given reflectionId. No state is
 * kept between calls, so overloads can be called in any order.
 */
package com.belsaria.multimedia.utils

import com.belsaria.multimedia.MultimediaPlugin

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 *  Sends plugin results to the callback context and also notifies them using reflection.
 */
class ResultHandler {

    /**
     * @param isSucceeded with default value set to false
     */
    fun sendPluginResult(
        isSucceeded: Boolean? = false,
        keepAlive: Boolean = false,
        callbackContext: CallbackContext? = null,
        reflectionId: String? = null
    ) {
        // isSucceeded is nullable, and null counts as failure just as false does. The payload is a
        // number, not the flag: true sends OK with 0, and false or null sends ERROR with -1.
        val (status: PluginResult.Status, message: Int) = if (isSucceeded == true) {
            Pair(PluginResult.Status.OK, 0)
        } else {
            Pair(PluginResult.Status.ERROR, -1)
        }

        val pluginResult = PluginResult(status, message)
        pluginResult.keepCallback = keepAlive

        sendPluginResult(pluginResult, callbackContext, reflectionId)
    }

    /**
     * @param json value with default value set to null && params.hasFailed set to false
     */
    fun sendPluginResult(
        json: JSONObject? = null,
        hasFailed: Boolean = false,
        keepAlive: Boolean = false,
        callbackContext: CallbackContext? = null,
        reflectionId: String? = null
    ) {
        // OK needs both a non-null json and hasFailed false. On error the payload is a fresh empty
        // JSONObject, so data passed together with hasFailed = true is discarded.
        val (status: PluginResult.Status, message: JSONObject) = if (json != null && !hasFailed) {
            Pair(PluginResult.Status.OK, json)
        } else {
            Pair(PluginResult.Status.ERROR, JSONObject())
        }

        val pluginResult = PluginResult(status, message)
        pluginResult.keepCallback = keepAlive

        sendPluginResult(pluginResult, callbackContext, reflectionId)
    }

    /**
     * @param jsonArray value with default value set to null && params.hasFailed set to false
     */
     fun sendPluginResult(
        jsonArray: JSONArray? = null,
        hasFailed: Boolean = false,
        keepAlive: Boolean = false,
        callbackContext: CallbackContext? = null,
        reflectionId: String? = null
    ) {
        // Same rule as the JSONObject overload: a failure sends an empty JSONArray instead of the
        // caller's array.
        val (status: PluginResult.Status, message: JSONArray) = if (jsonArray != null && !hasFailed) {
            Pair(PluginResult.Status.OK, jsonArray)
        } else {
            Pair(PluginResult.Status.ERROR, JSONArray())
        }

        val pluginResult = PluginResult(status, message)
        pluginResult.keepCallback = keepAlive

        sendPluginResult(pluginResult, callbackContext, reflectionId)
    }

    /**
     * @param message value with default value set to null && params.hasFailed set to false
     */
    fun sendPluginResult(
        message: String? = null,
        hasFailed: Boolean = false,
        keepAlive: Boolean = false,
        callbackContext: CallbackContext? = null,
        reflectionId: String? = null
    ) {
        // A message sent with hasFailed = true is replaced by an empty string, so error text never
        // reaches the caller through this overload.
        val (status: PluginResult.Status, result: String) = if (message != null && !hasFailed) {
            Pair(PluginResult.Status.OK, message)
        } else {
            Pair(PluginResult.Status.ERROR, "")
        }

        val pluginResult = PluginResult(status, result)
        pluginResult.keepCallback = keepAlive

        sendPluginResult(pluginResult, callbackContext, reflectionId)
    }

    /**
     * @param code if value is 0, a success result is sent, otherwise an error result is sent
     */
    fun sendPluginResult(
        code: Int,
        callbackContext: CallbackContext? = null,
        reflectionId: String? = null
    ) {

        // The code itself is the payload in both branches, so code 3 produces ERROR carrying 3.
        val (status: PluginResult.Status, message: Int) = if (code == 0) {
            Pair(PluginResult.Status.OK, code)
        } else {
            Pair(PluginResult.Status.ERROR, code)
        }
        val pluginResult = PluginResult(status, message)
        // Fixed to false, so a result from this overload always closes the callback.
        pluginResult.keepCallback = false

        sendPluginResult(pluginResult, callbackContext, reflectionId)
    }

    private fun sendPluginResult(
        result: PluginResult,
        callbackContext: CallbackContext?,
        reflectionId: String?
    ) {
        // A finished context has already received a final result and is skipped. Results sent with
        // keepAlive leave the context open for later sends.
        if (callbackContext != null && !callbackContext.isFinished) {
            callbackContext.sendPluginResult(result)
        }

        // This runs even when the context is null or finished. PluginResult.status is an Int, so
        // success is tested against OK's ordinal.
        MultimediaPlugin.ReflectionHelper.getInstance().notifyUsingReflection(
            reflectionId,
            keepAlive = result.keepCallback,
            succeeded = result.status == PluginResult.Status.OK.ordinal,
            message = result.message
        )
    }
}
