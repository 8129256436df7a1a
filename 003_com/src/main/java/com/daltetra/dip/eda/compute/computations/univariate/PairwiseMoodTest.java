/*
 * Describes pairwise Mood tests on one column across groups from a Grouping, with a oneVsAll flag
 * and a p-value adjustment method.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;

public class PairwiseMoodTest extends Computation.UnivariateComputation {

    public static final String TYPE = "pairwise_mood_test";

    public Grouping grouping;
    public boolean oneVsAll;
    public PValueAdjustmentMethod adjustmentMethod;
    
    public PairwiseMoodTest(String column, Grouping grouping, boolean oneVsAll, PValueAdjustmentMethod adjustmentMethod) {
        this.column = column;
        this.grouping = grouping;
        this.oneVsAll = oneVsAll;
        this.adjustmentMethod = adjustmentMethod;
    }

    private PairwiseMoodTest() {
    }

    /**
     * Adds no fields, so its size estimate and getNumberOfPairs come unchanged from
     * PairwiseTestResult.
     */
    public static class PairwiseMoodTestResult extends PairwiseTestResult {      
  
        public PairwiseMoodTestResult() {}
    }
}
