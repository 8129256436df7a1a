/*
 * Carries the outcome of a data drift computation: an optional drift-model result, univariate
 * drift statistics per column, a handling report per column, and the reference and current sample
 * sizes. ColumnDrift carries PolyJSON mappings that pair each concrete subclass with the type name
 * "NUMERICAL" or "CATEGORICAL", so a column's statistics take one of those two shapes.
 */
package com.daltetra.dip.mec.drift;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DataDriftResult {
    /**
     * May be null, so readers must check it before use; the univariate result and column reports
     * carry no such annotation.
     */
    @Nullable
    public DriftModelResult driftModelResult;
    public UnivariateDriftResult univariateDriftResult;
    public List<ColumnReport> perColumnReport;

    public int referenceSampleSize;
    public int currentSampleSize;

    /**
     * Unlike the handling in the params, there is no AUTO value here: a column is reported as
     * numerical, categorical or ignored.
     */
    enum ResolvedColumnHandling {
        NUMERICAL, CATEGORICAL, IGNORED
    };

    static class ColumnReport {
        String name;
        ResolvedColumnHandling actualHandling;
        ResolvedColumnHandling defaultHandling;

        /**
         * Null when the column has no error to report.
         */
        @Nullable
        String errorMessage;

    }

    public static class DriftModelResult {
        /**
         * Sample sizes kept for the drift model on its own, separate from the sizes on the
         * enclosing result.
         */
        public int referenceSampleSize;
        public int currentSampleSize;

        public DriftModelAccuracy driftModelAccuracy;
        /**
         * Holds a value with lower and upper bounds and a p-value, all as plain doubles.
         */
        public static class DriftModelAccuracy {
            public double value;
            public double lower;
            public double upper;
            public double pvalue;
        }

        public DriftVersusImportanceChart driftVersusImportance;

        public static class DriftVersusImportanceChart {
            public List<String> columns;
            public double[] columnDriftScores;
            @Nullable
            public double[] columnImportanceScores;
        }
    }

    public static class UnivariateDriftResult {
        public Map<String, ColumnDrift> columns;

        @PolyJSON({@Mapping(value = NumericalColumnDrift.class, type = "NUMERICAL"),
                @Mapping(value = CategoricalColumnDrift.class, type = "CATEGORICAL")})
        abstract static class ColumnDrift {
            public String name;
        }

        static class NumericalColumnDrift extends ColumnDrift {
            public ComparativeNumericalHistogram histogram;

            /**
             * Each statistic is a boxed Double that may be null, so an absent value stays distinct
             * from zero.
             */
            public @Nullable Double wassersteinDistance;
            public @Nullable Double populationStabilityIndex;
            public @Nullable Double ksTestStatistic;
            public @Nullable Double ksTestPvalue;

            public static class ComparativeNumericalHistogram {
                public double[] binEdges;

                public int[] binCountsReference;
                public int[] binCountsCurrent;
                public int nbMissingValuesReference;
                public int nbMissingValuesCurrent;

                public int rowCountReference;
                public int rowCountCurrent;
            }
        }

        public static class CategoricalColumnDrift extends ColumnDrift {
            public ComparativeCategoricalHistogram histogram;

            /**
             * May be null, as may the test statistic below.
             */
            @Nullable
            public Double chiSquareTestPvalue;
            public Boolean chiSquareTestRejected;
            @Nullable
            public Double chiSquareTestStatistic;

            static class ComparativeCategoricalHistogram {
                public String[] binNames;

                public int[] binCountsReference;
                public int[] binCountsCurrent;

                public int rowCountReference;
                public int rowCountCurrent;
            }
        }

    }

}
