/*
 * Base for statistical test definitions: a subclass supplies the computation plan to run and turns
 * its result into output rows. Each row is started by rowBase, which calls the subclass's
 * fillTestParams and then adds the significance level and any messages. The nested value classes
 * carry confidence intervals and Levene centering settings. Their SerializedName annotations fix
 * the snake_case JSON keys used when Gson serializes them into the row's JSON cells.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public abstract class AbstractTestStat extends ImmutableValueObject {
    public abstract Computation getComputationPlan(StatsTestRecipePayloadParams<?> payloadParams);

    public abstract List<Row> extractRows(ComputationResult result, StatsTestRecipePayloadParams<?> payloadParams, ColumnFactory cf, RowFactory rf);

    protected abstract void fillTestParams(Row row, ColumnFactory cf);

    /**
     * Every subclass builds its rows through this method, so parameter columns are written first
     * and identically on every row, including rows for failed computations.
     */
    protected Row rowBase(double significanceLevel, Collection<String> warnings, Collection<String> errors, ColumnFactory cf, RowFactory rf) {
        var row = rf.row();
        fillTestParams(row, cf);
        row.put(cf.column("significance_level"), significanceLevel);

        // An empty collection leaves the warnings or errors column unset rather than writing an
        // empty JSON array.
        if (!warnings.isEmpty()) {
            row.put(cf.column("warnings"), JSON.json(warnings));
        }
        if (!errors.isEmpty()) {
            row.put(cf.column("errors"), JSON.json(errors));
        }

        return row;
    }

    /**
     * The comparison is strict, so a p-value equal to the level, such as 0.05 against 0.05, gives
     * INCONCLUSIVE. A NaN p-value also compares false and gives INCONCLUSIVE.
     */
    protected static String conclusion(double pValue, double significanceLevel) {
        return pValue < significanceLevel ? "REJECTED" : "INCONCLUSIVE";
    }

    protected static class SampleMeanCI {
        @SerializedName("sample_mean")
        public double sampleMean;

        @SerializedName("confidence_level")
        public double confidenceLevel;

        /**
         * The bounds are boxed Doubles so an interval that could not be computed can be null while
         * the sample mean is still reported.
         */
        @SerializedName("ci_lower_bound")
        public @Nullable Double ciLower;

        @SerializedName("ci_upper_bound")
        public @Nullable Double ciUpper;

        public SampleMeanCI(double sampleMean, double confidenceLevel, @Nullable Double ciLower, @Nullable Double ciUpper) {
            this.sampleMean = sampleMean;
            this.confidenceLevel = confidenceLevel;
            this.ciLower = ciLower;
            this.ciUpper = ciUpper;
        }
    }

    protected static class DifferenceOfMeansCI {
        @SerializedName("difference_of_sample_means")
        public double differenceOfSampleMeans;

        @SerializedName("confidence_level")
        public double confidenceLevel;

        /**
         * As in SampleMeanCI, the bounds may be null while the difference of means is still
         * present.
         */
        @SerializedName("ci_lower_bound")
        public @Nullable Double ciLower;

        @SerializedName("ci_upper_bound")
        public @Nullable Double ciUpper;

        public DifferenceOfMeansCI(double differenceOfSampleMeans, double confidenceLevel, @Nullable Double ciLower, @Nullable Double ciUpper) {
            this.differenceOfSampleMeans = differenceOfSampleMeans;
            this.confidenceLevel = confidenceLevel;
            this.ciLower = ciLower;
            this.ciUpper = ciUpper;
        }
    }

    protected static class LeveneCenterSettings {
        @SerializedName("center")
        public LeveneCenter center;

        @SerializedName("proportion_to_trim")
        public @Nullable Double proportionToTrim;

        public LeveneCenterSettings(LeveneCenter center, @Nullable Double proportionToTrim) {
            this.center = center;
            this.proportionToTrim = proportionToTrim;
        }
    }
}
