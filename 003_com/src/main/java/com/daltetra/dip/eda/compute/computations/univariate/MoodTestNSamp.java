/*
 * Describes an n-sample Mood test request on one column, paired with a Grouping stored next to the
 * column. The result holds a p-value and a test statistic, both zero until assigned.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;

public class MoodTestNSamp extends Computation.UnivariateComputation {

    public static final String TYPE = "mood_test_nsamp";

    public Grouping grouping;

    public MoodTestNSamp(String column, Grouping grouping) {
        this.column = column;
        this.grouping = grouping;
    }

    private MoodTestNSamp(){}

    public static class MoodTestNSampResult extends AvailableResult {
        public double pvalue;
        public double statistic;
    }
}
