/*
 * Stand-in for Login with Amazon's InteractiveListener (the SDK is not served): the callbacks of an interactive
 * sign-in request.
 */
package com.amazon.identity.auth.device.interactive;

import android.content.Context;
import android.net.Uri;

import com.amazon.identity.auth.device.workflow.WorkflowCancellation;

public interface InteractiveListener<S, T, U> {

    String getRequestType();

    void onSuccess(S result);

    void onError(U error);

    void onCancel(T cancellation);

    void onRequestCompletion(Context context, InteractiveRequestRecord record, Uri responseData);

    void onRequestError(Context context, InteractiveRequestRecord record, Exception exception);

    void onRequestCancel(Context context, InteractiveRequestRecord record, WorkflowCancellation cancellation);
}
