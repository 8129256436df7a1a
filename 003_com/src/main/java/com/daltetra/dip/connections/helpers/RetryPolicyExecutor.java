package com.daltetra.dip.connections.helpers;

import com.daltetra.dss.shadelib.com.google.common.base.Predicate;

/**
 * The setters configure the executor fluently and return the same instance, so they can be chained
 * before execute.
 */
public interface RetryPolicyExecutor {

    /**
     * Specify whom to retry
     *
     * @param retryPredicate
     * @param <E> catch exceptions of type E only
     * @return this
     */
    <E> RetryPolicyExecutor retryOn(Predicate<E> retryPredicate);

    /**
     * How much retries will be done
     *
     * @param maxRetries
     * @return this
     */
    RetryPolicyExecutor withMaxRetries(int maxRetries);

    /**
     * How much time to wait between retries
     *
     * @param delayMs
     * @return this
     */
    RetryPolicyExecutor withDelay(int delayMs);

    /**
     * Execute callable and handle failures with configuration set here
     * @param callable
     * @return
     * @param <T>
     * @param <E>
     * @throws E
     * @throws InterruptedException
     */
    <T, E extends Throwable> T execute(final Callable<T, E> callable) throws E, InterruptedException;

    /**
     * Execute runnable and handle failures with configuration set here
     * @param runnable
     * @throws E
     * @throws InterruptedException
     */
    <E extends Throwable> void execute(final Runnable<E> runnable) throws E, InterruptedException;

    /**
     * A body that can throw exactly one checked type E plus InterruptedException. This lets
     * execute declare E precisely.
     */
    interface Callable<T, E extends Throwable> {
        T call() throws E, InterruptedException;
    }

    /**
     * Same contract as Callable, for bodies without a result.
     */
    interface Runnable<E extends Throwable> {
        void run() throws E, InterruptedException;
    }
}
