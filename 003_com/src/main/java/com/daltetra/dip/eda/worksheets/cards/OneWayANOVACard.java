/*
 * Builds a one-way ANOVA card that compares the mean of xColumn across groups the base class forms
 * from yColumn, yValues and maxGroups. The base compiled card passes a Grouping to
 * getTestComputation, runs the resulting OneWayAnova, and calls buildTestCardResult with the
 * result, its warnings, group info and histogram data. The builder merges the warnings and copies
 * the p-value, F statistic, means, confidence bounds and degrees of freedom into a
 * OneWayANOVACardResult.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class OneWayANOVACard extends AbstractNSampTestCard implements RecipeCompatibleCard {

    public static final String TYPE = "oneway_anova";

    public OneWayANOVACard(Variable xColumn, Variable yColumn, List<String> yValues, int maxGroups) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.yValues = yValues;
        this.maxGroups = maxGroups;
    }

    private OneWayANOVACard() {
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledNSampTestCard() {

            @Override
            protected Computation getTestComputation(Grouping grouping) {
                // The inherited confidenceLevel is passed straight to OneWayAnova without
                // conversion, unlike the Mann-Kendall card, which turns it into an alpha first.
                return new OneWayAnova(xColumn.name, grouping, confidenceLevel);
            }

            @Override
            protected OneWayANOVACardResult buildTestCardResult(ComputationResult result, List<String> warnings, List<GroupInfo> groups, GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData) {
                OneWayAnova.OneWayAnovaResult anova = result.as(OneWayAnova.OneWayAnovaResult.class);
                // Computation warnings come first and base-class warnings follow. Guava's builder
                // rejects null elements.
                List<String> allWarnings = ImmutableList.<String> builder().addAll(result.collectWarnings()).addAll(warnings).build();
                // The means and confidence-bound arrays are passed by reference, so the card
                // result shares them with the ANOVA result rather than owning copies.
                return new OneWayANOVACardResult(allWarnings, groups, allGroups, histogramData, anova.pvalue, anova.statistic, anova.means, anova.ciLowers, anova.ciUppers, anova.dof);
            }
        };
    }

    /**
     * Serialized ANOVA payload that adds the test outputs to the inherited warnings, groups and
     * histogram data.
     */
    public static class OneWayANOVACardResult extends AbstractNSampleTestCardResult {

        public double pvalue;
        public double statistic;
        public double[] means;
        public double[] ciLowers;
        public double[] ciUppers;
        /**
         * Degrees of freedom reported by the ANOVA computation, kept as an int.
         */
        public int dof;

        public OneWayANOVACardResult(List<String> warnings, List<GroupInfo> groups, GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData, double pvalue, double statistic, double[] means, double[] ciLowers, double[] ciUppers, int dof) {
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.histogramData = histogramData;
            this.pvalue = pvalue;
            this.statistic = statistic;
            this.means = means;
            this.ciLowers = ciLowers;
            this.ciUppers = ciUppers;
            this.dof = dof;
        }

        private OneWayANOVACardResult() {
        }
    }
}
