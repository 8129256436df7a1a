/*
 * Tests a column's mean against hypothesizedMean, alongside a box plot of the column. It uses a
 * t-test when knownStdDev is null and a z-test with that deviation otherwise. getComputationPlan
 * puts the chosen test at index 0 and the box plot at index 1 of a MultiComputation.
 * buildFromFullyAvailableResult checks knownStdDev again to pick the result type at index 0, so
 * knownStdDev must not change between building the plan and building the result. Both branches
 * fill the same TZTest1SampCardResult.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.TTest1Samp;
import com.daltetra.dip.eda.compute.computations.univariate.ZTest1Samp;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

import org.jspecify.annotations.Nullable;

public class TZTest1SampCard extends UnivariateCard implements CardWithConfidenceLevel, RecipeCompatibleCard {

    public static final String TYPE = "ttest_ztest_1samp";

    private TZTest1SampCard() {}

    /**
     * Passing null for knownStdDev selects the t-test, and any value selects the z-test.
     */
    public TZTest1SampCard(Variable column, double hypothesizedMean, @Nullable Double knownStdDev, AlternativeHypothesis alternative) {
        this.column = column;
        this.hypothesizedMean = hypothesizedMean;
        this.knownStdDev = knownStdDev;
        this.alternative = alternative;
    }



    @Override
    public void setConfidenceLevel(double newConfidenceLevel) {
        this.confidenceLevel = newConfidenceLevel;
    }

    public double hypothesizedMean;
    public @Nullable Double knownStdDev;
    public double confidenceLevel;
    /**
     * The TWO_SIDED default holds only for the private constructor, because the public one
     * overwrites it.
     */
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;


    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>(){
            @Override
            public MultiComputation getComputationPlan() {
                Computation testComputation;
                // The builder repeats this null check, and its branch must match this one.
                if (knownStdDev == null) {
                    testComputation = new TTest1Samp(column.name, hypothesizedMean, alternative, confidenceLevel);
                } else {
                    testComputation = new ZTest1Samp(column.name, hypothesizedMean, knownStdDev, alternative, confidenceLevel);
                }

                return new MultiComputation(
                    testComputation,
                    BoxPlotFragment.getComputationPlan(column.name)
                );
            }

            @Override
            public CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
                // Index 1 is the box plot in both branches, so it is built before the branch.
                BoxPlotFragment boxPlot = BoxPlotFragment.build(result.get(1));

                // If knownStdDev changed after planning, index 0 would be read as the wrong result
                // class.
                if (knownStdDev == null) {
                    TTest1Samp.TTest1SampResult ttest = result.get(0).as(TTest1Samp.TTest1SampResult.class);
                    return new TZTest1SampCardResult(ttest.statistic, ttest.pvalue, ttest.mean, ttest.ciLower, ttest.ciUpper, ttest.dof, boxPlot);

                } else {
                    ZTest1Samp.ZTest1SampResult ztest = result.get(0).as(ZTest1Samp.ZTest1SampResult.class);
                    // No degrees of freedom are taken from the z-test result, so dof is passed as
                    // null.
                    return new TZTest1SampCardResult(ztest.statistic, ztest.pvalue, ztest.mean, ztest.ciLower, ztest.ciUpper, null, boxPlot);
                }
            }
        };
    }



    /**
     * Both tests share this result. statistic, pvalue and mean are always filled. dof is null
     * after a z-test, and the confidence bounds may be null in either branch.
     */
    public static class TZTest1SampCardResult extends CardResult {
        private TZTest1SampCardResult() {}

        /**
         * The box plot parameter comes last, after dof.
         */
        public TZTest1SampCardResult(double statistic, double pvalue, double mean, @Nullable Double ciLower, @Nullable  Double ciUpper, @Nullable Integer dof, BoxPlotFragment boxPlot) {
            this.statistic = statistic;
            this.pvalue = pvalue;
            this.dof = dof;

            this.boxPlot = boxPlot;

            this.mean = mean;
            this.ciLower = ciLower;
            this.ciUpper = ciUpper;
        }

        public double statistic, pvalue;
        @Nullable
        public Double ciLower, ciUpper;
        @Nullable
        public Integer dof;
        public double mean;

        public BoxPlotFragment boxPlot;
    }


}
