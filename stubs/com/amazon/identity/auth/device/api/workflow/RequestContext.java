/*
 * Stand-in for Login with Amazon's RequestContext (a sign-in service, not served): keeps the listeners that wait
 * for a sign-in. Amazon's sign-in cannot be reached here, so no sign-in response ever arrives for them.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.interactive.InteractiveListener;

import java.util.ArrayList;
import java.util.List;

public final class RequestContext {

    private final Context context;
    private final List<InteractiveListener<?, ?, ?>> listeners = new ArrayList<>();

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(InteractiveListener<?, ?, ?> listener) {
        listeners.add(listener);
    }

    /** Removes the listeners and reports it to the given one. */
    public void unregisterListener(InteractiveListener<Object, ?, ?> listener) {
        listeners.clear();
        listener.onSuccess(null);
    }

    /** Delivers the sign-in responses received while the app was away: none here. */
    public void onResume() {
    }
}
