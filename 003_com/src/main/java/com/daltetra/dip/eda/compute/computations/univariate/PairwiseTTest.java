/*
 * Describes pairwise t-tests on one column across groups from a Grouping. It has a oneVsAll flag,
 * a variance assumption, a p-value adjustment, an alternative hypothesis and a confidence level.
 * Its result extends PairwiseTestResult with arrays of mean differences, interval bounds and
 * degrees of freedom.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.compute.stats.VarianceAssumption;

public class PairwiseTTest extends Computation.UnivariateComputation {

    public static final String TYPE = "pairwise_ttest";

    public Grouping grouping;
    public boolean oneVsAll;
    /**
     * The EQUAL and TWO_SIDED defaults hold only after the private constructor. The public one
     * overwrites both with its arguments, null included.
     */
    public VarianceAssumption varianceAssumption = VarianceAssumption.EQUAL;
    public PValueAdjustmentMethod adjustmentMethod;
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;
    public double confidenceLevel;

    public PairwiseTTest(String column, Grouping grouping, boolean oneVsAll, VarianceAssumption varianceAssumption, PValueAdjustmentMethod adjustmentMethod, AlternativeHypothesis alternative, double confidenceLevel) {
        this.column = column;
        this.grouping = grouping;
        this.oneVsAll = oneVsAll;        
        this.adjustmentMethod = adjustmentMethod;
        this.varianceAssumption = varianceAssumption;
        this.alternative = alternative;
        this.confidenceLevel = confidenceLevel;
    }

    private PairwiseTTest() {
    }

    public static class PairwiseTTestResult extends PairwiseTestResult {
        public double[] meanDiffs;
        /**
         * Both bound arrays are boxed, so single entries can be null, unlike meanDiffs and dofs.
         */
        public Double[] ciLowers;
        public Double[] ciUppers;
        public double[] dofs;
   
        public PairwiseTTestResult() {}
        
        /**
         * Boxed bounds count as 8 bytes each, like primitives. With 2 pairs and 2 entries in each
         * of the four arrays, the parent gives 32 + 48 = 80 and this adds 8*8 = 64, so 144 bytes.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nDoubles = meanDiffs.length + ciLowers.length + ciUppers.length + dofs.length;
            return super.getEstimatedMemoryUsageBytes() + 8 * nDoubles;
        }
    }
}
