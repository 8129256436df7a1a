/*
 * Holds the univariate recipe's settings: which tables to produce, confidence-interval options, an
 * optional split and the list of per-column analyses. validate checks that the confidence level
 * lies in [0, 1] and then lets each analysis validate itself against these settings.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.eda.univariate.UnivariateAnalysisWrapper;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UnivariateRecipePayloadParams extends RecipePayloadParams {
    public boolean addComputationTimestamp = false;
    public List<UnivariateAnalysisWrapper> analyses = new ArrayList<>();
    public double confidenceLevel = 0.95;
    public @Nullable SplitBySpec splitBy = null;
    public boolean withSummaryStats = true;
    public boolean withFrequencyTable = true;
    public boolean withQuantileTable = true;
    public boolean withConfidenceIntervals = false;

    /**
     * Leaves addComputationTimestamp false and analyses empty; the caller adds the analyses
     * afterwards.
     */
    public UnivariateRecipePayloadParams(boolean withSummaryStats, boolean withFrequencyTable, boolean withQuantileTable, boolean withConfidenceIntervals, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        this.splitBy = splitBy;
        this.withSummaryStats = withSummaryStats;
        this.withFrequencyTable = withFrequencyTable;
        this.withQuantileTable = withQuantileTable;
        this.withConfidenceIntervals = withConfidenceIntervals;
        this.confidenceLevel = confidenceLevel;
    }

    /**
     * Keeps every field default: all three tables on, no confidence intervals, level 0.95, no
     * split, no analyses.
     */
    public UnivariateRecipePayloadParams() {}

    @Override
    public void validate() {
        // Both bounds are inclusive: 0 and 1 pass, -0.1 fails here and 1.5 fails the next check.
        if (confidenceLevel < 0) {
            throw ErrorContext.iae("The confidence level must be positive");
        }
        if (confidenceLevel > 1) {
            throw ErrorContext.iae("The confidence level must be less than 1");
        }

        // Each analysis gets the whole payload, so its checks can depend on the global settings.
        for (UnivariateAnalysisWrapper analysis: analyses) {
            analysis.validate(this);
        }
    }
}
