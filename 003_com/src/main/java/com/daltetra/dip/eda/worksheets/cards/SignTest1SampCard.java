/*
 * Runs a one-sample sign test of a column against hypothesizedMedian, together with a box plot of
 * the same column. The plan is a MultiComputation whose index 0 is SignTest1Samp and whose index 1
 * is the box plot plan. buildFromFullyAvailableResult reads them by those indices and copies the
 * p-value and the nbSmaller, nbLarger and nbEqual counts into the card result.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.SignTest1Samp;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class SignTest1SampCard extends UnivariateCard implements CardWithConfidenceLevel, RecipeCompatibleCard  {

    public static final String TYPE = "sign_test_1samp";

    @Override
    public void setConfidenceLevel(double newConfidenceLevel) {
        this.confidenceLevel = newConfidenceLevel;
    }

    private SignTest1SampCard() {}

    /**
     * hypothesizedMedian is passed unchanged to SignTest1Samp when the plan is built.
     */
    public SignTest1SampCard(Variable column, double hypothesizedMedian) {
        this.column = column;
        this.hypothesizedMedian = hypothesizedMedian;
    }

    public double hypothesizedMedian;
    public double confidenceLevel;


    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>(){
            @Override
            public MultiComputation getComputationPlan() {
                // Positions 0 and 1 here are the indices the builder reads.
                return new MultiComputation(
                        new SignTest1Samp(column.name, hypothesizedMedian),
                        BoxPlotFragment.getComputationPlan(column.name)
                );
            }

            @Override
            public CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
                SignTest1Samp.SignTest1SampResult signTest = result.get(0).as(SignTest1Samp.SignTest1SampResult.class);
                BoxPlotFragment boxPlot = BoxPlotFragment.build(result.get(1));

                // The constructor order is pvalue, box plot, then the smaller, larger and equal
                // counts.
                return new SignTest1SampCardResult(signTest.pvalue, boxPlot, signTest.nbSmaller, signTest.nbLarger, signTest.nbEqual);
            }
        };
    }



    /**
     * The p-value and the three long counts are copied straight from SignTest1SampResult, next to
     * the box plot.
     */
    public static class SignTest1SampCardResult extends CardResult {
        private SignTest1SampCardResult() {}

        public SignTest1SampCardResult(double pvalue, BoxPlotFragment boxPlot, long nbSmaller, long nbLarger, long nbEqual) {
            this.pvalue = pvalue;
            this.boxPlot = boxPlot;
            this.nbSmaller = nbSmaller;
            this.nbLarger = nbLarger;
            this.nbEqual = nbEqual;
        }

        public double pvalue;
        public long nbSmaller, nbLarger, nbEqual;
        public BoxPlotFragment boxPlot;

    }

}
