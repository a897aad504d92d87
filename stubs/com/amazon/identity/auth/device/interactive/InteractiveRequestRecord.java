/*
 * Stand-in for Login with Amazon's InteractiveRequestRecord (the SDK is not served): the request a callback answers.
 */
package com.amazon.identity.auth.device.interactive;

public class InteractiveRequestRecord {
}
