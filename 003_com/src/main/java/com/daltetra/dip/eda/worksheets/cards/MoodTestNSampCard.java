/*
 * Builds an N-sample Mood test card that compares xColumn across groups the base class forms from
 * yColumn, yValues and maxGroups. The base compiled card supplies a Grouping to getTestComputation
 * and runs the returned computation. It then calls buildTestCardResult with that result, its own
 * warnings, the per-group info, the all-groups info and histogram data. The builder here merges
 * the two warning sources and copies the Mood statistic and p-value into a
 * MoodTestNSampCardResult.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.MoodTestNSamp;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MoodTestNSampCard extends AbstractNSampTestCard implements RecipeCompatibleCard {

    public static final String TYPE = "mood_nsamp";

    /**
     * The fields are inherited; the base class uses yValues and maxGroups to decide which groups
     * take part.
     */
    public MoodTestNSampCard(Variable xColumn, Variable yColumn, List<String> yValues, int maxGroups) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.yValues = yValues;
        this.maxGroups = maxGroups;
    }

    private MoodTestNSampCard() {
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledNSampTestCard() {

            @Override
            protected Computation getTestComputation(Grouping grouping) {
                // The grouping is supplied by the base compiled card, so this card never builds
                // one itself.
                return new MoodTestNSamp(xColumn.name, grouping);
            }

            @Override
            protected MoodTestNSampCardResult buildTestCardResult(ComputationResult result, List<String> warnings, List<GroupInfo> groups, GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData) {
                MoodTestNSamp.MoodTestNSampResult mood = result.as(MoodTestNSamp.MoodTestNSampResult.class);
                // Warnings from the computation come first, followed by those supplied by the base
                // class. Guava's ImmutableList builder throws on a null element, so neither list
                // may contain null.
                List<String> allWarnings = ImmutableList.<String>builder().addAll(result.collectWarnings()).addAll(warnings).build();
                // Argument order here is p-value then statistic, unlike the two-sample card. Both
                // are double, so swapping them would compile and silently exchange the values.
                return new MoodTestNSampCardResult(allWarnings, groups, allGroups, histogramData, mood.pvalue, mood.statistic);
            }
        };
    }

    public static class MoodTestNSampCardResult extends AbstractNSampleTestCardResult {

        public double pvalue;
        public double statistic;

        public MoodTestNSampCardResult(List<String> warnings, List<GroupInfo> groups, GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData, double pvalue, double statistic) {
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.histogramData = histogramData;
            this.pvalue = pvalue;
            this.statistic = statistic;
        }

        private MoodTestNSampCardResult() {
        }
    }
}
