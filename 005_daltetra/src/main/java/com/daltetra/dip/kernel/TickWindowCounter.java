/*
 * Counts events over the last windowSize ticks. increment bumps the current tick's ring bucket and
 * a running total. advanceTick moves to the next bucket, subtracting its old count from the total
 * before clearing it.
 */
package com.daltetra.dip.kernel;

import com.google.common.base.Preconditions;

public class TickWindowCounter {

    private final int[] counts;
    private int currentTick;

    private int totalCount;

    public TickWindowCounter(int windowSize) {
        Preconditions.checkArgument(windowSize > 0, "The tick window size must be positive");
        counts = new int[windowSize];
    }

    public void advanceTick() {
        ++currentTick;
        final int bucket = currentTick % counts.length;
        totalCount -= counts[bucket];
        counts[bucket] = 0;
    }

    public void increment() {
        ++counts[currentTick % counts.length];
        ++totalCount;
    }

    public int getCount() {
        return totalCount;
    }

}
