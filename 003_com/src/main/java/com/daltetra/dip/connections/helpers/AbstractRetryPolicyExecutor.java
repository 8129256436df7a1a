/*
 * Holds the settings and counters that retry executors share: the predicate that decides whether
 * to retry, the attempt cap, the delay, and an optional delay multiplier. Each is set through a
 * chainable setter that returns the same instance. Subclasses run the loop and call throttle
 * between attempts. Nothing here resets currentRetry or delayMs, so their values carry over
 * between executions on one instance.
 */
package com.daltetra.dip.connections.helpers;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.base.Predicate;

public abstract class AbstractRetryPolicyExecutor implements RetryPolicyExecutor {
    /**
     * Raw type, applied to the caught exception. When it is null, every checked exception is
     * retried.
     */
    protected Predicate retryPredicate;
    protected int maxRetries = DEFAULT_MAX_RETRIES;
    /**
     * Counts attempts made so far, including the first.
     */
    protected int currentRetry = 0;
    protected int delayMs = 0;
    /**
     * When this is null, the delay stays fixed.
     */
    protected Double retryDelayMultiplier;

    protected static final int DEFAULT_MAX_RETRIES = 100;

    @Override
    public <E> AbstractRetryPolicyExecutor retryOn(final Predicate<E> retryPredicate) {
        this.retryPredicate = retryPredicate;
        return this;
    }

    @Override
    public AbstractRetryPolicyExecutor withMaxRetries(final int maxRetries) {
        Preconditions.checkArgument(maxRetries > 0, "maxRetries must be greater than zero");

        this.maxRetries = maxRetries;
        return this;
    }

    @Override
    public AbstractRetryPolicyExecutor withDelay(final int delayMs) {
        Preconditions.checkArgument(delayMs > 0, "delay must be greater than zero");

        this.delayMs = delayMs;
        return this;
    }

    public AbstractRetryPolicyExecutor withDelayMultiplier(final double multiplier) {
        Preconditions.checkArgument(multiplier > 1, "retry multiplier must be greater than one");

        this.retryDelayMultiplier = multiplier;
        return this;
    }

    protected void throttle() throws InterruptedException {
        // A delay of 0, the default, means no sleep and leaves the multiplier unused.
        if (delayMs > 0) {
            Thread.sleep(delayMs);
            if (retryDelayMultiplier != null) {
                // Grows the next wait: 2000 ms at 1.5 gives 3000, then 4500. The int cast drops
                // fractions and caps very large values at Integer.MAX_VALUE.
                delayMs =  (int) (delayMs * retryDelayMultiplier);
            }
        }
    }
}
