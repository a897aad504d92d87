/*
 * Stand-in for Login with Amazon's WorkflowCancellation (the SDK is not served): why a sign-in was cancelled.
 */
package com.amazon.identity.auth.device.workflow;

public class WorkflowCancellation {
}
