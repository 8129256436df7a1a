package com.daltetra.dip.shaker.facet;

/**
 * The most frequent values of a column with their counts, in the order of the facet. Percentages
 * are shares of all rows; missing and nok are the shares of empty and invalid cells.
 */
public class AlphanumLikeFacet {
    /** Number of distinct values, including those not listed. */
    public int totalNbValues;
    public int totalRows;
    public String[] values;
    public int[] counts;
    public double[] percentages;
    public double[] cumPercentages;
    public double missing;
    public double nok;
}
