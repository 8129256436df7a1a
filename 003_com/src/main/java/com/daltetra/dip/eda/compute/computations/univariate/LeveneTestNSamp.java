/*
 * Describes a Levene test on one column across the groups a Grouping forms, with a centering
 * choice and an optional trim proportion. The result holds the statistic, the p-value, the
 * grouping result and an array of centers.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;

import org.jspecify.annotations.Nullable;

public class LeveneTestNSamp extends Computation.UnivariateComputation {

    public static final String TYPE = "levene_test_nsamp";

    public Grouping grouping;
    public LeveneCenter center;
    public @Nullable Double proportionToTrim; // for trimmed version

    public LeveneTestNSamp(String column, Grouping grouping, LeveneCenter center, @Nullable Double proportionToTrim) {
        this.column = column;
        this.grouping = grouping;
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }

    private LeveneTestNSamp() {
    }

    public static class LeveneTestNSampResult extends AvailableResult {
        public double pvalue;
        public double statistic;
        public GroupingResult groups;
        public double[] centers;
        
        /**
         * Only the centers array is counted, at 8 bytes per double over a 32-byte base. The two
         * scalars and groups are left out, so 4 centers give 32 + 32 = 64 bytes.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nDoubles = centers.length;
            return 32 + 8 * nDoubles;
        }
    }
}
