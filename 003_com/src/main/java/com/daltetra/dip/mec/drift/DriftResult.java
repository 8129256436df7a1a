/*
 * Describes the output of a drift computation as plain public fields. These are an optional
 * drift-model result, univariate drift per column, resolved settings per column, sample sizes and
 * classifier thresholds, plus prediction, text and image drift parts. Univariate drift is
 * polymorphic: each column holds either a numerical or a categorical entry, tagged by type for
 * JSON, and both kinds carry a population stability index. populateMetrics folds the univariate
 * entries into a PredictionModelPerformanceMetrics object, keeping a value per column and the most
 * extreme value across columns.
 */
package com.daltetra.dip.mec.drift;

import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class DriftResult {
    /**
     * Marked nullable, so readers must check it before use.
     */
    public @Nullable DriftModelResult driftModelResult;
    public UnivariateDriftResult univariateDriftResult;
    public List<ColumnSettings> perColumnSettings;
    public int referenceSampleSize;
    public int currentSampleSize;
    /**
     * These are boxed Doubles, so either can be null, unlike the int sample sizes above.
     */
    public Double referenceThreshold;
    public Double currentThreshold;
    public PredictionDriftResult predictionDriftResult;
    public Map<String, PredictionDriftResult> predictionDriftResultsByTarget;
    public TextDriftResult textDriftResult;
    public ImageDriftResult imageDriftResult;

    /**
     * Unlike ColumnHandling in DriftParams, this has no AUTO or IMAGE; IGNORED and UNSUPPORTED
     * appear instead, as values a column can resolve to.
     */
    enum ResolvedColumnHandling {
        NUMERICAL,
        CATEGORICAL,
        TEXT,
        IGNORED,
        UNSUPPORTED,
    }

    /**
     * Records, per column, the handling applied next to the default handling, with an error
     * message that may be null.
     */
    static class ColumnSettings {
        String name;
        ResolvedColumnHandling actualHandling;
        ResolvedColumnHandling defaultHandling;
        @Nullable String errorMessage;
    }

    public static class DriftModelResult {
        public int referenceSampleSize;
        public int currentSampleSize;
        public DriftModelAccuracy driftModelAccuracy;
        public DriftVersusImportanceChart driftVersusImportance;

        public static class DriftVersusImportanceChart {
            public List<String> columns;
            public double[] columnDriftScores;
            /**
             * This is nullable while columnDriftScores is not, so a chart can carry drift scores
             * without importance scores.
             */
            public double @Nullable [] columnImportanceScores;
        }

        public static class DriftModelAccuracy {
            public double value;
            public double confidenceLevel;
            public double lower;
            public double upper;
            public double pvalue;
        }
    }

    public static class UnivariateDriftResult {
        // Keyed by column name
        public Map<String, ColumnDrift> columns;

        /**
         * The PolyJSON mapping pairs each concrete subclass with a type string, NUMERICAL or
         * CATEGORICAL, so each serialized entry is tagged by its subclass.
         */
        @PolyJSON(
                { @Mapping(value = NumericalColumnDrift.class, type = "NUMERICAL"),
                  @Mapping(value = CategoricalColumnDrift.class, type = "CATEGORICAL") }
        )
        abstract static class ColumnDrift {
            public String name;
            // Shared by both subclasses; populateMetrics reads it whatever the column kind.
            public @Nullable Double populationStabilityIndex;
        }

        static class NumericalColumnDrift extends ColumnDrift {
            public ComparativeNumericalHistogram histogram;              // Empty when histograms are not computed or if the column is empty
            public @Nullable Double wassersteinDistance;                 // null when the computation failed
            public @Nullable Double ksTestStatistic;                     // null when the columns have incompatible types
            public @Nullable Double ksTestPvalue;                        // null when the columns have incompatible types

            public static class ComparativeNumericalHistogram {
                public double[] binEdges;
                public int[] binCountsReference;
                public int[] binCountsCurrent;
                public int nbMissingValuesReference;
                public int nbMissingValuesCurrent;
                public int rowCountReference;                            // shortcut for SUM(binCountsReference) + nbMissingValuesReference
                public int rowCountCurrent;                              // shortcut for SUM(binCountsCurrent) + nbMissingValuesCurrent
            }
        }

        public static class CategoricalColumnDrift extends ColumnDrift {
            public ComparativeCategoricalHistogram histogram;            // Empty when histograms are not computed or if the column is empty
            public @Nullable Double chiSquareTestPvalue;                 // null when the columns have incompatible types
            /**
             * Boxed, so it may be left null.
             */
            public Boolean chiSquareTestRejected;
            public @Nullable Double chiSquareTestStatistic;              // null when the test could not be computed (e.g. if a count is 0 in a sample and non-0 in the other)

            public @Nullable Double newValuesPercentage;                 // Percentage of values in Current column that were absent in Reference column

            static class ComparativeCategoricalHistogram {
                public String[] binNames;
                public int[] binCountsReference;
                public int[] binCountsCurrent;
                public int rowCountReference;                            // shortcut for SUM(binCountsReference)
                public int rowCountCurrent;                              // shortcut for SUM(binCountsCurrent)
            }
        }

        /**
         * Populate the drift metrics in a prediction model performance metrics object.
         */
        public void populateMetrics(PredictionModelPerformanceMetrics metrics) {
            // Walks every column entry. A column counts toward KS or chi-square by its subclass,
            // and toward PSI whenever its index is non-null. The running extremes start from
            // whatever metrics already holds, so an earlier, lower minKs on the object is kept.
            columns.forEach((column, drift) -> {
                if (drift instanceof NumericalColumnDrift) {
                    NumericalColumnDrift numDrift = (NumericalColumnDrift)drift;
                    // The p-value is put as is, null included, so a numerical column with no KS
                    // result still gets an entry; only non-null values can lower minKs. Example:
                    // p-values 0.30, 0.02 and null give three entries and minKs 0.02.
                    metrics.ksPerFeature.put(column, numDrift.ksTestPvalue);
                    if (numDrift.ksTestPvalue != null && (metrics.minKs == null || numDrift.ksTestPvalue < metrics.minKs)) {
                        metrics.minKs = numDrift.ksTestPvalue;
                    }
                }
                if (drift instanceof CategoricalColumnDrift) {
                    CategoricalColumnDrift catDrift = (CategoricalColumnDrift)drift;
                    // Same pattern as KS: the entry is written even when the p-value is null, and
                    // minChiSquare takes the smallest non-null one.
                    metrics.chiSquarePerFeature.put(column, catDrift.chiSquareTestPvalue);
                    if (catDrift.chiSquareTestPvalue != null && (metrics.minChiSquare == null || catDrift.chiSquareTestPvalue < metrics.minChiSquare)) {
                        metrics.minChiSquare = catDrift.chiSquareTestPvalue;
                    }
                }
                // Unlike the p-values, a missing PSI adds no entry, and the running value kept is
                // the maximum, not the minimum. Example: indices 0.05 and 0.4 give maxPsi 0.4.
                if (drift.populationStabilityIndex != null) {
                    metrics.psiPerFeature.put(column, drift.populationStabilityIndex);
                    if (drift.populationStabilityIndex != null && (metrics.maxPsi == null || drift.populationStabilityIndex > metrics.maxPsi)) {
                        metrics.maxPsi = drift.populationStabilityIndex;
                    }
                }
            });
        }
    }
}
