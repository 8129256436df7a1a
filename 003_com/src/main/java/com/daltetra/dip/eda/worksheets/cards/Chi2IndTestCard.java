/*
 * Builds a card that tests whether two variables are independent with a chi-squared test and shows
 * their joint frequency table. compileNoSplitNoFilter returns a compiled card whose plan runs two
 * computations together. The first is a frequency table of both variables read as categorical. The
 * second is the chi-squared test on groupings capped at maxValuesX and maxValuesY values per axis.
 * Once the whole result is available, the table is rebuilt from the first sub-result, and the
 * statistic, p-value and degrees of freedom are read from the second.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BivariateFrequencyTableFragment;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

public class Chi2IndTestCard extends BivariateCard implements CardWithConfidenceLevel, RecipeCompatibleCard {

    public static final String TYPE = "chi2_independence_test";
    /**
     * Caps on distinct values kept per axis, 5 by default. Both the frequency table plan and the
     * test groupings read these same two fields, so the table shown and the table tested stay
     * aligned.
     */
    public int maxValuesX = 5;
    public int maxValuesY = 5;
    /**
     * Written through setConfidenceLevel from the CardWithConfidenceLevel contract.
     */
    public double confidenceLevel;

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    /**
     * Copies the two variables into the fields inherited from BivariateCard and the per-axis caps
     * into this card's fields.
     */
    public Chi2IndTestCard(Variable xColumn, Variable yColumn, int maxValuesX, int maxValuesY, boolean groupWithOthers){
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.maxValuesX = maxValuesX;
        this.maxValuesY = maxValuesY;
    }

    /**
     * The no-argument constructor leaves maxValuesX and maxValuesY at their field default of 5.
     */
    private Chi2IndTestCard() {
        super();
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {

            @Override
            public MultiComputation getComputationPlan() {
                // Both variables are read as categorical with automatic binning on each axis and
                // the same caps as the test; this plan becomes sub-result 0.
                Computation freqTablePlan = BivariateFrequencyTableFragment.getFrequencyTablePlan(
                        xColumn.asCategorical(),
                        yColumn.asCategorical(),
                        BinningMode.AUTO,
                        BinningMode.AUTO,
                        maxValuesX,
                        maxValuesY,
                        true,
                        true,
                        null,
                        null
                );
                // The test groups the values as the table does: at most maxValuesX and maxValuesY
                // values per axis, the others in one group.
                Computation chi2plan = new Chi2IndTest(new AnumGrouping(xColumn.name, maxValuesX, true), new AnumGrouping(yColumn.name, maxValuesY, true));
                // Order matters: the table is index 0 and the test is index 1, matching the
                // result.get(0) and result.get(1) reads below.
                return new MultiComputation(freqTablePlan, chi2plan);
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
                BivariateFrequencyTableFragment freqTableData = BivariateFrequencyTableFragment.buildFrequencyTable(result.get(0));
                Chi2IndTest.Chi2IndTestResult chi2 = result.get(1).as(Chi2IndTest.Chi2IndTestResult.class);

                return new Chi2IndTestCardResult(
                        result.collectWarnings(), freqTableData, chi2.statistic, chi2.pvalue, chi2.dof);
            }

        };
    }

    /**
     * The result sent back for the card: warnings collected from both sub-computations, the
     * frequency table, and the three test outputs.
     */
    public static class Chi2IndTestCardResult extends CardResult {

        public BivariateFrequencyTableFragment freqTableData;
        public double statistic;
        public double pvalue;
        public int dof;

        public Chi2IndTestCardResult(List<String> warnings, BivariateFrequencyTableFragment freqTableData,
                                     double statistic, double pvalue, int dof) {
            this.warnings = warnings;
            this.freqTableData = freqTableData;
            this.statistic = statistic;
            this.pvalue = pvalue;
            this.dof = dof;
        }

        private Chi2IndTestCardResult() {
            super();
        }
    }

}
