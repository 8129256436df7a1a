/*
 * Static factory that returns a new retry executor on every call.
 */
package com.daltetra.dip.connections.helpers;

public class RetryPolicyExecutorFactory {
    public static RetryExceptionPolicyExecutor createRetryExceptionPolicyExecutor() {
        return new RetryExceptionPolicyExecutor();
    }
}
