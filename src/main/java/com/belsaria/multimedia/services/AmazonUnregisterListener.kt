/*
 * Maps the Amazon interactive listener's outcomes onto one Boolean callback. The result-level
 * hooks (success, error, cancel) each report true. The request-level error and cancel hooks report
 * false, and request completion reports nothing, so callers see at most one value per hook fired.
 */
package com.belsaria.multimedia.services

import android.content.Context
import android.net.Uri
import android.util.Log

import com.amazon.identity.auth.device.interactive.InteractiveListener
import com.amazon.identity.auth.device.interactive.InteractiveRequestRecord
import com.amazon.identity.auth.device.workflow.WorkflowCancellation

class AmazonUnregisterListener(private val callback: (Boolean) -> Unit) : InteractiveListener<Any, Any, Any> {
    private val tag = AmazonHelper::class.java.simpleName

    override fun getRequestType(): String {
        return ""
    }

    override fun onSuccess(result: Any?) {
        Log.d(tag, "[unregisterListener][onSuccess] Amazon listener unregistered")
        callback(true)
    }

    /**
     * Reports true like onSuccess, so from these three hooks the callback value alone cannot tell
     * success from error or cancellation, and only the log line differs.
     */
    override fun onError(error: Any?) {
        Log.e(tag, "[unregisterListener][onError] Cannot unregister the Amazon listener, error occured: $error")
        callback(true)
    }

    override fun onCancel(cancellation: Any?) {
        Log.e(tag, "[unregisterListener][onCancel] Cannot unregister the Amazon listener, operation cancelled")
        callback(true)
    }

    override fun onRequestError(
        context: Context?,
        record: InteractiveRequestRecord?,
        exception: Exception?
    ) {
        Log.e(tag, "[onRequestError] Login request received an error: ${exception?.message}")
        // The request-level hooks are the only paths that report false.
        callback(false)
    }

    override fun onRequestCancel(
        context: Context?,
        record: InteractiveRequestRecord?,
        cancellation: WorkflowCancellation?
    ) {
        Log.e(tag, "[onRequestCancel] Login request cancelled")
        callback(false)
    }

    /**
     * Left empty, so completing the request calls no callback, and the caller hears back only
     * through the other hooks.
     */
    override fun onRequestCompletion(
        context: Context?,
        record: InteractiveRequestRecord?,
        responseData: Uri?
    ) {

    }
}
