/*
 * Base result for pairwise tests: three arrays of p-values, adjusted p-values and statistics,
 * meant to share one length. It provides a size estimate over them and a pair count that enforces
 * that length.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;

public abstract class PairwiseTestResult extends AvailableResult {
    public double[] pvalues;
    public double[] adjustedPvalues;
    public double[] statistics;
    
    @Override
    public int getEstimatedMemoryUsageBytes() {
        int nDoubles = pvalues.length + adjustedPvalues.length + statistics.length;
        return 32 + 8 * nDoubles;
    }
    
    /**
     * Statistics are compared before adjusted p-values. A mismatch such as 3 p-values and 2
     * statistics throws IllegalArgumentException, and only equal lengths return the shared count.
     */
    public int getNumberOfPairs() {
        if (pvalues.length != statistics.length) {
            throw new IllegalArgumentException(String.format("Expected as many p-values as statistics, got %d p-values and %d statistics", pvalues.length, statistics.length));
        }
        if (pvalues.length != adjustedPvalues.length) {
            throw new IllegalArgumentException(String.format("Expected as many p-values as adjusted p-values, got %d p-values and %d adjusted p-values", pvalues.length, adjustedPvalues.length));
        }
        return pvalues.length;
    }

}
