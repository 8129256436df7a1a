/*
 * Marks a computation that was not run: an unavailable result that is not a failure.
 */
package com.daltetra.dip.eda.compute.computations;

public class NotComputedResult extends UnavailableResult {

    public final static String TYPE = "not_computed";

    public boolean isFailed() {
        return false;
    }

    public boolean isNotComputed() {
        return true;
    }

    /**
     * Returns itself, so a search for the first not-computed result stops here.
     */
    public NotComputedResult getFirstNotComputedResult() {
        return this;
    }

    protected ComputationCounts getComputationCountsImpl() {
        return new ComputationCounts(1, 1, 0);
    }

}
