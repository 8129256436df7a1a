/*
 * Describes pairwise Levene tests on one column across groups from a Grouping. It has a oneVsAll
 * flag, a p-value adjustment method, a centering choice and an optional trim proportion. Its
 * result extends PairwiseTestResult with an array of centers and adds that array to the size
 * estimate.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;

import org.jspecify.annotations.Nullable;

public class PairwiseLeveneTest extends Computation.UnivariateComputation {

    public static final String TYPE = "pairwise_levene_test";

    public Grouping grouping;
    public boolean oneVsAll;
    public PValueAdjustmentMethod adjustmentMethod;
    public LeveneCenter center;
    public @Nullable Double proportionToTrim; // for trimmed version

    public PairwiseLeveneTest(String column, Grouping grouping, boolean oneVsAll, PValueAdjustmentMethod adjustmentMethod, LeveneCenter center, @Nullable Double proportionToTrim) {
        this.column = column;
        this.grouping = grouping;
        this.oneVsAll = oneVsAll;
        this.adjustmentMethod = adjustmentMethod;
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }

    private PairwiseLeveneTest() {
    }

    public static class PairwiseLeveneTestResult extends PairwiseTestResult {
        public double[] centers;
   
        public PairwiseLeveneTestResult() {}
        
        /**
         * Adds the centers array at 8 bytes per double to the parent estimate. For example, 3
         * pairs and 3 centers give 32 + 72 from the parent plus 24, so 128 bytes.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nDoubles = centers.length;
            return super.getEstimatedMemoryUsageBytes() + 8 * nDoubles;
        }
    }
}
