/*
 * Factories for Google HTTP client BackOff sequences. Each strategy is a lambda that builds a
 * fresh BackOff on every build call, so separate callers never share interval or elapsed-time
 * state. BackOffNoException rethrows IOExceptions unchecked, and the unlimited variant replaces
 * STOP with the maximum wait.
 */
package com.daltetra.dip.utils;

import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;

public interface BackOffStrategy {
    BackOff build();

    default BackOffNoException buildNoException() {
        return new BackOffNoException(build());
    }

    /**
     * Delegates each call to the wrapped BackOff and rethrows any IOException as a
     * RuntimeException, so callers need no throws clause.
     */
    class BackOffNoException {
        BackOff underlying;

        BackOffNoException(BackOff underlying) {
            this.underlying = underlying;
        }

        public long nextBackOffMillis() {
            try {
                return underlying.nextBackOffMillis();
            } catch (IOException e) {
                throw new RuntimeException("Backoff failed??", e);
            }
        }

        public void reset() {
            try {
                underlying.reset();
            } catch (IOException e) {
                throw new RuntimeException("Backoff reset failed", e);
            }
        }
    }

    /**
     * Uses Integer.MAX_VALUE as the elapsed-time limit, so STOP comes only after about 24.8 days.
     */
    static BackOffStrategy expBackOff(int initialWaitMs, int maxWaitMs, double multiplier) {
        return expBackOff(initialWaitMs, maxWaitMs, multiplier, Integer.MAX_VALUE);
    }

    static BackOffStrategy expBackOff(int initialWaitMs, int maxWaitMs, double multiplier, int timeoutMs) {
        // Example with 100, 1000 and 2.0: waits grow by about 100, 200, 400, 800, then 1000 ms
        // each, jittered by the builder's default randomization.
        return () -> new ExponentialBackOff.Builder().setMaxIntervalMillis(maxWaitMs).setInitialIntervalMillis(initialWaitMs).setMaxElapsedTimeMillis(timeoutMs).setMultiplier(multiplier).build();
    }

    static BackOffStrategy unlimitedExpBackOff(int initialWaitMs, int maxWaitMs, double multiplier) {
        // Never gives BackOff.STOP: once the elapsed-time limit is passed, each wait is maxWaitMs.
        BackOffStrategy exp = expBackOff(initialWaitMs, maxWaitMs, multiplier);
        return () -> {
            BackOff underlying = exp.build();
            return new BackOff() {
                @Override
                public void reset() throws IOException {
                    // Resetting restarts the underlying interval and elapsed-time clock, so waits
                    // begin near initialWaitMs again.
                    underlying.reset();
                }

                @Override
                public long nextBackOffMillis() throws IOException {
                    long next = underlying.nextBackOffMillis();
                    return next == BackOff.STOP ? maxWaitMs : next;
                }
            };
        };
    }
}
