/*
 * Configures and classifies retries for AWS SDK v2 clients, driven by an LLM connection's network
 * settings. createRetryStrategy starts from the SDK's standard retry strategy and applies extra
 * HTTP status codes, an exponential half-jitter backoff and an attempt cap only when the settings
 * supply them. isRetryableException separately decides whether a thrown error should be retried.
 * It checks, in order, AWS error codes, the SDK's own retryable, clock skew and throttling tests,
 * status codes, client errors caused by IOException and a fixed set of exception classes,
 * returning true at the first match.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.exception.AwsServiceException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.ApiCallAttemptTimeoutException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.RetryableException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkClientException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkServiceException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.retry.RetryUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.retries.DefaultRetryStrategy;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.retries.StandardRetryStrategy;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.retries.api.BackoffStrategy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class AWSClientUtils {


    /**
     * AWS error codes, read from the service exception's error details, that are treated as
     * transient.
     */
    private static final Set<String> RETRYABLE_ERROR_CODES = Set.of(
            "PriorRequestNotComplete",
            "RequestTimeout",
            "RequestTimeoutException",
            "InternalError"
    );
    /**
     * Server and gateway error statuses retried whether or not network settings are given.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = Set.of(
            500,
            502,
            503,
            504
    );

    /**
     * Matched with isAssignableFrom, so subclasses count too; for example a SocketTimeoutException
     * matches through IOException.
     */
    private static final Set<Class<? extends Exception>> RETRYABLE_EXCEPTIONS = Set.of(
            RetryableException.class,
            IOException.class,
            UncheckedIOException.class,
            ApiCallAttemptTimeoutException.class
    );

    public static ClientOverrideConfiguration createRetryStrategy(AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        StandardRetryStrategy.Builder strategyBuilder = DefaultRetryStrategy.standardStrategyBuilder();
        // Any SdkServiceException whose status code is in the configured list is made retryable; a
        // null list leaves the strategy's own conditions as they are.
        if (networkSettings.additionalHttpCodesToRetryOn != null) {
            strategyBuilder
                    .retryOnException(t -> t instanceof SdkServiceException sdkServiceException &&
                            networkSettings.additionalHttpCodesToRetryOn.contains(sdkServiceException.statusCode()));
        }
        // A zero or negative initial delay keeps the builder's default backoff. Otherwise the cap
        // is the delay OnlineLLMUtils.backoffDelay computes for attempt maxRetries + 1, so the
        // jittered delays stay in step with the same settings.
        if (networkSettings.initialRetryDelayMS > 0) {
            Duration baseDelay = Duration.ofMillis(networkSettings.initialRetryDelayMS);
            Duration maxDelay = Duration.ofMillis(OnlineLLMUtils.backoffDelay(networkSettings, networkSettings.maxRetries + 1));
            strategyBuilder
                    .backoffStrategy(BackoffStrategy.exponentialDelayHalfJitter(baseDelay, maxDelay));
        }
        // Attempts include the first call: maxRetries 3 gives 4 attempts and 0 gives one attempt
        // with no retry; a negative value keeps the default.
        if (networkSettings.maxRetries >= 0){
            strategyBuilder
                    .maxAttempts(networkSettings.maxRetries + 1);
        }
        return ClientOverrideConfiguration.builder()
                .retryStrategy(strategyBuilder.build())
                .build();
    }

    public static boolean isRetryableException(Throwable t) {
        // Without settings, the connection's extra retry status codes are never consulted.
        return isRetryableException(t, null);
    }

    public static boolean isRetryableException(Throwable t, AbstractLLMConnection.@Nullable HTTPBasedLLMNetworkSettings networkSettings) {
        if (t instanceof AwsServiceException awsServiceException) {
            String errorCode = awsServiceException.awsErrorDetails().errorCode();
            if (errorCode != null && RETRYABLE_ERROR_CODES.contains(errorCode)) {
                return true;
            }
        }
        if (t instanceof SdkException sdkException) {
            if (RetryUtils.isRetryableException(sdkException)) {
                return true;
            }
            if (RetryUtils.isClockSkewException(sdkException)) {
                return true;
            }
            if (RetryUtils.isThrottlingException(sdkException)) {
                return true;
            }
        }
        // The settings-based check runs only when settings are given; the fixed 5xx set always
        // applies.
        if (t instanceof SdkServiceException sdkServiceException) {
            boolean retryableStatus = RETRYABLE_STATUS_CODES.contains(sdkServiceException.statusCode())
                    || (networkSettings != null && OnlineLLMUtils.retryRequired(sdkServiceException.statusCode(), networkSettings));
            if (retryableStatus) {
                return true;
            }
        }

        // Client-side SDK failures count as retryable only when their direct cause is an
        // IOException.
        if (t instanceof SdkClientException sdkClientException && sdkClientException.getCause() instanceof IOException) {
            return true;
        }
        // Last fallback, which also covers exceptions thrown outside the AWS SDK.
        Class<? extends Throwable> classOfThrowable = t.getClass();
        for (Class<? extends Exception> retryableException: RETRYABLE_EXCEPTIONS) {
            if (retryableException.isAssignableFrom(classOfThrowable)) {
                return true;
            }
        }
        return false;
    }
}
