/*
 * Runs a call in a loop. Runtime exceptions and interruptions are rethrown at once. Any other
 * exception is rethrown when the attempt cap is reached or the predicate rejects it; otherwise the
 * loop waits through throttle and tries again. The runnable form wraps the call in a callable that
 * returns null.
 */
package com.daltetra.dip.connections.helpers;

public class RetryExceptionPolicyExecutor extends AbstractRetryPolicyExecutor {

    @SuppressWarnings("unchecked")
    @Override
    public <T, E extends Throwable> T execute(final Callable<T, E> callable) throws E, InterruptedException {
        for (; ; ) {
            // maxRetries counts total attempts. With 3, the call runs at counts 1, 2 and 3, and
            // the third failure is rethrown.
            currentRetry += 1;
            try {
                return callable.call();
            } catch (RuntimeException | InterruptedException passThroughException) {
                // The cast to E is erased at runtime, so the original exception propagates
                // unchanged.
                throw (E) passThroughException;
            } catch (Exception exception) {
                if (currentRetry == maxRetries // If max retries reached
                        || retryPredicate != null && !retryPredicate.apply(exception) // If retryPredicate is set and it does not apply
                ) {
                    throw (E) exception;
                } else {
                    throttle();

                    if (currentRetry >= maxRetries) {
                        throw new RuntimeException("Unreachable");
                    }
                }
            }
        }
    }

    @Override
    public <E extends Throwable> void execute(final Runnable<E> runnable) throws E, InterruptedException {
        execute(() -> {
            runnable.run();
            return null;
        });
    }
}
