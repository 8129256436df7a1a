/*
 * Describes a one-way ANOVA of one column across the groups of a Grouping at a confidence level.
 * The result holds the statistic, p-value, degrees of freedom, grouping result, and arrays of
 * means and interval bounds.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;

public class OneWayAnova extends Computation.UnivariateComputation {

    public static final String TYPE = "one_way_anova";

    public Grouping grouping;
    public double confidenceLevel;

    public OneWayAnova(String column, Grouping grouping, double confidenceLevel) {
        this.column = column;
        this.grouping = grouping;
        this.confidenceLevel = confidenceLevel;
    }

    /**
     * Shorthand that fixes the confidence level at 0.95.
     */
    public OneWayAnova(String column, Grouping grouping) {
        this(column, grouping, 0.95);
    }

    private OneWayAnova() {
    }

    public static class OneWayAnovaResult extends AvailableResult {
        public double pvalue;
        public double statistic;
        public GroupingResult groups;
        public double[] means;
        public double[] ciLowers;
        public double[] ciUppers;
        public int dof;

        /**
         * Counts only the three arrays, at 8 bytes per double over a 32-byte base. With 3 entries
         * in each array that is 32 + 8*9 = 104 bytes; groups and the scalars are not counted.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nDoubles = means.length + ciLowers.length + ciUppers.length;
            return 32 + 8 * nDoubles;
        }
    }
}
