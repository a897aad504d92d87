/*
 * Stand-in for Login with Amazon's AuthorizationManager (a sign-in service, not served): an authorization is
 * accepted and left pending, since Amazon's sign-in cannot be reached here.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    public static void authorize(RequestContext requestContext, boolean returnAccessToken) {
    }
}
