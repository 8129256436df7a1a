/*
 * Defines a worksheet card that runs a pairwise Mood test on one column across groups of another
 * and packs the test output into a card result. The public constructor fills fields inherited from
 * AbstractPairwiseTestCard. compileNoSplitNoFilter returns an anonymous compiled card with two
 * hooks: getTestComputation builds the test for a given grouping, and buildTestCardResult merges
 * the test's arrays with the group info, histogram data and warnings it is handed.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseMoodTest;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractPairwiseTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PairwiseMoodTestCard extends AbstractPairwiseTestCard implements RecipeCompatibleCard {

    public static final String TYPE = "pairwise_mood";

    /**
     * A null referenceGroup means no reference group was chosen; the compiled test sees this only
     * as a boolean.
     */
    public PairwiseMoodTestCard(Variable xColumn, Variable yColumn, List<String> yValues, int maxGroups, @Nullable String referenceGroup, PValueAdjustmentMethod adjustmentMethod) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.yValues = yValues;
        this.maxGroups = maxGroups;
        this.referenceGroup = referenceGroup;
        this.adjustmentMethod = adjustmentMethod;
    }

    /** Constructor for jackson */
    private PairwiseMoodTestCard() {
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledPairwiseTestCard() {
            @Override
            protected Computation getTestComputation(Grouping grouping) {
                // Only whether a reference group exists reaches the test, so all groups are
                // compared either against one reference or pairwise among themselves, decided by
                // that flag alone.
                return new PairwiseMoodTest(xColumn.name, grouping, referenceGroup != null, adjustmentMethod);
            }

            @Override
            protected PairwiseMoodTestCardResult buildTestCardResult(ComputationResult result, List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData) {
                // Fails at this cast if the computation result is not a PairwiseMoodTestResult,
                // which holds as long as getTestComputation keeps returning a PairwiseMoodTest.
                PairwiseMoodTest.PairwiseMoodTestResult ttest = result.as(PairwiseMoodTest.PairwiseMoodTestResult.class);
                // The computation's own warnings come first, then the warnings passed in; Guava's
                // ImmutableList builder throws NullPointerException on a null element.
                List<String> allWarnings = ImmutableList.<String>builder().addAll(result.collectWarnings()).addAll(warnings).build();
                return new PairwiseMoodTestCardResult(allWarnings, groups, allGroups, histogramData, ttest.pvalues, ttest.adjustedPvalues, ttest.statistics);
            }
        };
    }

    /**
     * Adds the per-comparison p-values, adjusted p-values and statistics to the shared n-sample
     * result fields, storing the arrays as given with no length check.
     */
    public static class PairwiseMoodTestCardResult extends AbstractNSampTestCard.AbstractNSampleTestCardResult {

        public double[] pvalues;
        public double[] adjustedPvalues;
        public double[] statistics;

        public PairwiseMoodTestCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData, double[] pvalues, double[] adjustedPvalues, double[] statistics) {
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.histogramData = histogramData;
            this.pvalues = pvalues;
            this.adjustedPvalues = adjustedPvalues;
            this.statistics = statistics;
        }

        /** Constructor for jackson */
        private PairwiseMoodTestCardResult() {
        }
    }
}
