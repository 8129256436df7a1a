/*
 * Runs a Shapiro normality test on one column and gathers the plots shown with it. The plan is a
 * MultiComputation of four parts in fixed order: the Shapiro test, the box plot plan, a fit of a
 * Normal distribution, and the numerical histogram plan. buildFromFullyAvailableResult reads them
 * back by index 0 to 3 and packs the p-value, statistic, box plot, fitted normal density and
 * histogram into one result. The two orders must stay in step.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution;
import com.daltetra.dip.eda.compute.computations.univariate.Shapiro;
import com.daltetra.dip.eda.compute.computations.univariate.TestDistribution;
import com.daltetra.dip.eda.compute.distributions.Normal;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.NumericalHistogramFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

public class ShapiroNormalityTestCard extends UnivariateCard implements CardWithConfidenceLevel, RecipeCompatibleCard {

    public static final String TYPE = "shapiro";


    @Override
    public void setConfidenceLevel(double newConfidenceLevel) {
        this.confidenceLevel = newConfidenceLevel;
    }

    private ShapiroNormalityTestCard() {}

    public ShapiroNormalityTestCard(Variable column) {
        this.column = column;
    }

    public double confidenceLevel; // not in use for now


    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>(){
            @Override
            public MultiComputation getComputationPlan() {
                // The index order here is 0 Shapiro, 1 box plot, 2 normal fit and 3 histogram, and
                // the builder depends on it.
                return new MultiComputation(
                        new Shapiro(column.name),
                        BoxPlotFragment.getComputationPlan(column.name),
                        new FitDistribution(column.name, new Normal(), true),
                        NumericalHistogramFragment.getPlan(column)
                );
            }

            @Override
            public CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
                Shapiro.ShapiroResult shapiro = result.get(0).as(Shapiro.ShapiroResult.class);
                BoxPlotFragment boxPlot = BoxPlotFragment.build(result.get(1));
                // Of the fit result only test.plot.pdf is kept, and it is passed on as the
                // result's normalPdf.
                FitDistribution.FitDistributionResult fitDistributionResult = result.get(2).as(FitDistribution.FitDistributionResult.class);
                NumericalHistogramFragment histogram = NumericalHistogramFragment.buildResult(result.get(3));

                // collectWarnings gathers warnings across the sub-results. pvalue comes before
                // statistic in the constructor's parameter list.
                return new ShapiroNormalityTestCardResult(
                        result.collectWarnings(),
                        shapiro.pvalue,
                        shapiro.statistic,
                        boxPlot,
                        fitDistributionResult.test.plot.pdf,
                        histogram
                );
            }
        };
    }



    /**
     * Holds the test's statistic and p-value next to the box plot, the fitted normal density and
     * the histogram of the same column.
     */
    public static class ShapiroNormalityTestCardResult extends CardResult {
        private ShapiroNormalityTestCardResult() {}

        /**
         * The pdf parameter is stored in the normalPdf field.
         */
        public ShapiroNormalityTestCardResult(List<String> warnings, double pvalue, double statistic, BoxPlotFragment boxPlot, TestDistribution.ProbabilityDensityFunction pdf, NumericalHistogramFragment histogram) {
            this.warnings = warnings;
            this.pvalue = pvalue;
            this.statistic = statistic;
            this.boxPlot = boxPlot;
            this.normalPdf = pdf;
            this.histogram = histogram;
        }

        public double statistic, pvalue;
        public BoxPlotFragment boxPlot;
        public TestDistribution.ProbabilityDensityFunction normalPdf;
        public NumericalHistogramFragment histogram;

    }

}
