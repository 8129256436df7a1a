package com.treasuredata.client;

/**
 * Stand-in for the Treasure Data client class ExponentialBackOff, which is not served by the
 * registries of this build: wait times that start at the initial interval and grow by the
 * multiplier at each call, up to the maximum.
 */
public class ExponentialBackOff {
    private final int maxIntervalMillis;
    private final double multiplier;
    private double nextIntervalMillis;

    public ExponentialBackOff(int initialIntervalMillis, int maxIntervalMillis, double multiplier) {
        this.maxIntervalMillis = maxIntervalMillis;
        this.multiplier = multiplier;
        this.nextIntervalMillis = initialIntervalMillis;
    }

    public int nextWaitTimeMillis() {
        int wait = (int) Math.min(nextIntervalMillis, maxIntervalMillis);
        nextIntervalMillis = Math.min(nextIntervalMillis * multiplier, maxIntervalMillis);
        return wait;
    }
}
