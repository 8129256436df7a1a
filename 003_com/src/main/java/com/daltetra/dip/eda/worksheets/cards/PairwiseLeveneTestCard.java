/*
 * Builds a pairwise Levene test card that compares the spread of xColumn between groups formed by
 * the base class from yColumn, yValues and maxGroups. It can compare against a reference group and
 * adjusts p-values across comparisons. The base compiled card supplies a Grouping to
 * getTestComputation and calls buildTestCardResult with the result, its warnings, group info and
 * histogram data. The builder merges the warnings and copies the test's arrays of p-values,
 * adjusted p-values, statistics and centers into the card result.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseLeveneTest;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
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

public class PairwiseLeveneTestCard extends AbstractPairwiseTestCard implements RecipeCompatibleCard {

    public static final String TYPE = "pairwise_levene";

    /**
     * Forwarded unchanged to PairwiseLeveneTest to choose how each group's center is computed.
     */
    public LeveneCenter center;

    @Nullable
    public Double proportionToTrim; // 0..1

    /**
     * referenceGroup and adjustmentMethod are inherited fields; a null referenceGroup means no
     * reference group is set.
     */
    public PairwiseLeveneTestCard(Variable xColumn, Variable yColumn, List<String> yValues, int maxGroups, @Nullable String referenceGroup, PValueAdjustmentMethod adjustmentMethod, LeveneCenter center, @Nullable Double proportionToTrim) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.yValues = yValues;
        this.maxGroups = maxGroups;
        this.referenceGroup = referenceGroup;
        this.adjustmentMethod = adjustmentMethod;
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }

    private PairwiseLeveneTestCard() {
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledPairwiseTestCard() {

            @Override
            protected Computation getTestComputation(Grouping grouping) {
                // The test receives only a flag telling whether a reference group is set. The
                // group name itself is not passed to it here.
                return new PairwiseLeveneTest(xColumn.name, grouping, referenceGroup != null, adjustmentMethod, center, proportionToTrim);
            }

            @Override
            protected PairwiseLeveneTestCardResult buildTestCardResult(ComputationResult result, List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData) {
                PairwiseLeveneTest.PairwiseLeveneTestResult levene = result.as(PairwiseLeveneTest.PairwiseLeveneTestResult.class);

                // Computation warnings come first and base-class warnings follow. Guava's builder
                // rejects null elements.
                List<String> allWarnings = ImmutableList.<String>builder().addAll(result.collectWarnings()).addAll(warnings).build();

                // The four arrays are shared by reference with the test result, not copied.
                return new PairwiseLeveneTestCardResult(allWarnings, groups, allGroups, histogramData, levene.pvalues, levene.adjustedPvalues, levene.statistics, levene.centers);
            }
        };
    }

    /**
     * Extends the N-sample result so the pairwise output sits next to the inherited warnings,
     * groups, all-groups info and histogram data.
     */
    public static class PairwiseLeveneTestCardResult extends AbstractNSampTestCard.AbstractNSampleTestCardResult {

        public double[] pvalues;
        public double[] adjustedPvalues;
        public double[] statistics;
        public double[] centers;


        public PairwiseLeveneTestCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData, double[] pvalues, double[] adjustedPvalues, double[] statistics, double[] centers) {
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.histogramData = histogramData;
            this.pvalues = pvalues;
            this.adjustedPvalues = adjustedPvalues;
            this.statistics = statistics;
            this.centers = centers;
        }

        private PairwiseLeveneTestCardResult() {
        }
    }
}
