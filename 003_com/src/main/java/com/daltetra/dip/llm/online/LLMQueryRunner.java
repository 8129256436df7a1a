/*
 * Executes an LLM call passed as an LLMQueryExecutor, and adds rate limiting and retries only when
 * the rate-limiting feature is enabled. When it is off, the executor runs once with a fresh
 * TokensRateLimiterReporter, and getHttpClientNetworkSettings returns the settings unchanged so
 * the HTTP client keeps its own retry settings. When it is on, a Failsafe retry policy built from
 * the network settings and retry predicate wraps each call to the rate-limiting service.
 * getHttpClientNetworkSettings then returns a copy without retry, so retrying is done by that
 * policy.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection.HTTPBasedLLMNetworkSettings;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMModelHandle.Model;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService.LLMRateLimiterContext;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService.TokensRateLimiterReporter;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import dev.failsafe.Failsafe;
import dev.failsafe.FailsafeException;
import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class to run the query to the LLM with 
 * - rate limiting,
 * - logging
 * - failure retry
 * 
 *  */
public class LLMQueryRunner {
    /**
     * Injected by the autowire call in the main constructor, since instances are created with new.
     */
    @Autowired
    private LLMRateLimitingRunnerService rateLimitingService;

    private final LLMRateLimitingRunnerService.LLMRateLimiterContext context;
    private final HTTPBasedLLMNetworkSettings networkSettings;
    /**
     * Read once at construction; changing the feature flag later does not affect existing runners.
     */
    private final boolean rateLimitingEnabled;
    /**
     * Decides per failure whether the retry policy retries; the short constructors use an
     * always-false predicate.
     */
    private final Predicate<Throwable> retryCondition;

    public LLMQueryRunner(String providerId,
                          LLMModelHandle<?> modelHandle,
                          HTTPBasedLLMNetworkSettings networkSettings,
                          Predicate<Throwable> retryCondition) {
        this(providerId, modelHandle.getEnrichedRef(), modelHandle.getModel(), networkSettings, retryCondition);
    }

    public LLMQueryRunner(String providerId, LLMModelHandle<?> modelHandle) {
        this(providerId, modelHandle.getEnrichedRef(), modelHandle.getModel());
    }

    public LLMQueryRunner(String providerId,
                          EnrichedLLMStructuredRef modelRef,
                          Model model,
                          HTTPBasedLLMNetworkSettings networkSettings,
                          Predicate<Throwable> retryCondition) {
        SpringUtils.getInstance().autowire(this);
        this.context = new LLMRateLimiterContext(providerId, modelRef, model);
        this.networkSettings = networkSettings;
        this.rateLimitingEnabled = LLMRateLimitingRunnerService.isFeatureEnabled();
        // gets a LLM error from query, check if it should be retried
        this.retryCondition = retryCondition;
    }

    public LLMQueryRunner(String providerId,
                          EnrichedLLMStructuredRef modelRef,
                          Model model) {
        // No retry unless specified
        this(providerId, modelRef, model, buildNoRetryNetworkSettings(), (__) -> false);
    }

    public <R> R run(LLMQueryExecutor<R> callable) throws Exception {
        if (!rateLimitingEnabled) {
            return callable.call(new TokensRateLimiterReporter());
        }
        // The policy is rebuilt on every run, so it uses the current jitter parameter.
        RetryPolicy<R> retryPolicy = buildRetryPolicy(networkSettings, retryCondition, context);
        try {
            return Failsafe
                    .with(retryPolicy)
                    .get((ctx) -> rateLimitingService.run(context, getDefaultMaxDelay(), callable));
        } catch (FailsafeException e) {
            // Checked causes are rethrown as they are; a non-Exception cause such as an Error is
            // wrapped in a RuntimeException, and a FailsafeException without a cause is rethrown
            // itself.
            if (e.getCause() != null) {
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                } else {
                    throw new RuntimeException(e.getCause());
                }
            } else {
                throw e;
            }
        }
    }

    private static Duration getDefaultMaxDelay() {
        // Defaults to 600 seconds, that is ten minutes, when the parameter is not set.
        int maxDelay = DKUApp.getParams().getIntParam("dku.llm.rateLimiting.maxDelayInSeconds", 600);
        return Duration.ofSeconds(maxDelay);
    }

    private static HTTPBasedLLMNetworkSettings buildNoRetryNetworkSettings() {
        HTTPBasedLLMNetworkSettings networkSettings = new HTTPBasedLLMNetworkSettings();
        // Every other setting keeps its default value.
        networkSettings.maxRetries = 0; // No retries
        return networkSettings;
    }

    public HTTPBasedLLMNetworkSettings getHttpClientNetworkSettings() {
        if (rateLimitingEnabled) {
            return networkSettings.copyWithoutRetry();
        } else {
            return networkSettings;
        }
    }

    private static <T> RetryPolicy<T> buildRetryPolicy(HTTPBasedLLMNetworkSettings networkSettings,
                                                       Predicate<Throwable> retryCondition,
                                                       LLMRateLimiterContext context) {
        // Delays grow by the scaling factor with no upper bound. With an initial delay of 1000 ms
        // and factor 2, retries wait about 1000, 2000 and 4000 ms, each varied by the jitter
        // factor, which defaults to 0.25.
        RetryPolicyBuilder<T> retryPolicyBuilder = RetryPolicy.<T>builder()
                .handleIf(retryCondition::test)
                .withMaxRetries(networkSettings.maxRetries)
                .withBackoff(networkSettings.initialRetryDelayMS, Long.MAX_VALUE, ChronoUnit.MILLIS, networkSettings.retryDelayScalingFactor)
                .withJitter(DKUApp.getParams().getDoubleParam("dku.llm.jitterFactor", 0.25))
                .onRetry(event -> {
                    // Logs the model, the failure and the attempt number against the configured
                    // maximum before each retry.
                    Throwable ex = event.getLastException();
                    logger.infoV("Request to the '%s' LLM failed with %s. Retry count=%d/%d",
                            context.model, ex, event.getAttemptCount(), networkSettings.maxRetries);
                })
                ;

        return retryPolicyBuilder.build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.utils");

    @FunctionalInterface
    public interface LLMQueryExecutor<R> {
        /**
         * Receives the reporter so the call can report token usage back to the rate limiter; run
         * passes a fresh one when rate limiting is off.
         */
        R call(TokensRateLimiterReporter rateLimiterReporter) throws Exception;
    }
}
