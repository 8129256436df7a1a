/*
 * Holds the minimum, maximum, mean and median string lengths of a column's values, as filled in by
 * AlphanumFacetBuilder.
 */
package com.daltetra.dip.shaker.facet;

public class StringLengthFacet {
    public long minStringLength;
    public long maxStringLength;
    public double meanStringLength;
    public double medianStringLength;

    public StringLengthFacet(long min, long max, double mean, double median) {
        minStringLength = min;
        maxStringLength = max;
        meanStringLength = mean;
        medianStringLength = median;
    }
}
