/*
 * Defines a worksheet card that runs pairwise t-tests of one column across groups of another and
 * packs the output into a card result. The constructor sets inherited pairwise-test fields plus
 * the variance assumption and alternative hypothesis kept here. compileNoSplitNoFilter returns an
 * anonymous compiled card: getTestComputation builds a PairwiseTTest for the grouping it receives,
 * using these settings and the inherited confidence level, and buildTestCardResult turns that
 * test's result into a PairwiseTTestCardResult.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseTTest;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.compute.stats.VarianceAssumption;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractPairwiseTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PairwiseTTestCard extends AbstractPairwiseTestCard implements RecipeCompatibleCard {

    public static final String TYPE = "pairwise_ttest";

    /**
     * These defaults apply only to instances built by the no-argument constructor; the public
     * constructor overwrites both fields with whatever it is given, including null.
     */
    public VarianceAssumption varianceAssumption = VarianceAssumption.EQUAL;
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;

    /**
     * Passing a null referenceGroup turns reference-group mode off; the group name itself is not
     * forwarded to the test in this file.
     */
    public PairwiseTTestCard(Variable xColumn, Variable yColumn, List<String> yValues, int maxGroups, @Nullable String referenceGroup, VarianceAssumption varianceAssumption,
            PValueAdjustmentMethod adjustmentMethod, AlternativeHypothesis alternative) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.yValues = yValues;
        this.maxGroups = maxGroups;
        this.referenceGroup = referenceGroup;
        this.varianceAssumption = varianceAssumption;
        this.adjustmentMethod = adjustmentMethod;
        this.alternative = alternative;
    }

    /** Constructor for jackson */
    private PairwiseTTestCard() {
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledPairwiseTestCard() {
            @Override
            protected Computation getTestComputation(Grouping grouping) {
                // confidenceLevel is not set by this class's constructor, so the test uses
                // whatever value the inherited field holds when the card is compiled.
                return new PairwiseTTest(xColumn.name, grouping, referenceGroup != null, varianceAssumption, adjustmentMethod, alternative, confidenceLevel);
            }

            @Override
            protected PairwiseTTestCardResult buildTestCardResult(ComputationResult result, List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData) {
                // This cast holds only while getTestComputation returns a PairwiseTTest; any other
                // computation makes it fail at runtime.
                PairwiseTTest.PairwiseTTestResult ttest = result.as(PairwiseTTest.PairwiseTTestResult.class);
                // Computation warnings are listed before the warnings passed in; a null entry in
                // either list makes the Guava builder throw.
                List<String> allWarnings = ImmutableList.<String>builder().addAll(result.collectWarnings()).addAll(warnings).build();
                return new PairwiseTTestCardResult(allWarnings, groups, allGroups, histogramData, ttest.pvalues, ttest.adjustedPvalues, ttest.statistics);
            }
        };
    }

    /**
     * Same shape as the Mood card result: three per-comparison arrays added to the shared group,
     * histogram and warning fields.
     */
    public static class PairwiseTTestCardResult extends AbstractNSampTestCard.AbstractNSampleTestCardResult {

        public double[] pvalues;
        public double[] adjustedPvalues;
        public double[] statistics;

        public PairwiseTTestCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData, double[] pvalues, double[] adjustedPvalues, double[] statistics) {
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.histogramData = histogramData;
            this.pvalues = pvalues;
            this.adjustedPvalues = adjustedPvalues;
            this.statistics = statistics;
        }

        /** Constructor for jackson */
        private PairwiseTTestCardResult() {
        }
    }
}
