/*
 * Compares two samples of xColumn with a t-test. The class fills two hooks of the base two-sample
 * compiled card. getTestComputation builds a PairwiseTTest over the grouping from getGrouping,
 * with the chosen variance assumption, alternative and confidenceLevel. buildTestCardResult reads
 * each of the test's result arrays at index 0, the first pair, and combines them into one card
 * result with the group descriptions it receives.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseTTest;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.compute.stats.VarianceAssumption;
import com.daltetra.dip.eda.worksheets.cards.common.Abstract2SampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class TTest2SampCard extends Abstract2SampTestCard implements RecipeCompatibleCard {

    public static final String TYPE = "ttest_2samp";

    /**
     * These defaults stay only when the private constructor is used, because the public
     * constructor overwrites both.
     */
    public VarianceAssumption varianceAssumption = VarianceAssumption.EQUAL;
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;

    private TTest2SampCard() {}

    public TTest2SampCard(Variable xColumn, Variable yColumn, String[] value1, String[] value2, VarianceAssumption varianceAssumption, AlternativeHypothesis alternative) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.value1 = value1;
        this.value2 = value2;
        this.varianceAssumption = varianceAssumption;
        this.alternative = alternative;
    }



    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiled2SampTestCard() {
            @Override
            protected Computation getTestComputation() {
                Grouping grouping = getGrouping();
                // No p-value adjustment is requested, and the card reads only one comparison from
                // the result.
                return new PairwiseTTest(xColumn.name, grouping, false, varianceAssumption, PValueAdjustmentMethod.NONE, alternative, confidenceLevel);
            }

            @Override
            protected Abstract2SampTestCardResult buildTestCardResult(ComputationResult result, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups) {
                PairwiseTTest.PairwiseTTestResult ttest = result.as(PairwiseTTest.PairwiseTTestResult.class);

                // Every array is read at the same index 0, so the statistic, p-value, mean
                // difference, bounds and degrees of freedom all describe the same pair.
                return new TTest2SampCardResult(
                        result.collectWarnings(),
                        groups,
                        allGroups,
                        ttest.statistics[0],
                        ttest.pvalues[0],
                        ttest.meanDiffs[0],
                        ttest.ciLowers[0],
                        ttest.ciUppers[0],
                        ttest.dofs[0]);
            }
        };
    }



    /**
     * warnings, groups and allGroups are assigned in the constructor but declared above this
     * class. The test fields below belong to this class.
     */
    public static class TTest2SampCardResult extends Abstract2SampTestCardResult {
        private TTest2SampCardResult() {}

        /**
         * ciLower and ciUpper are boxed and may be null. statistic, pvalue, meanDiff and dof are
         * primitives and always hold a value.
         */
        public TTest2SampCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups,
                                    double statistic, double pvalue, double meanDiff, @Nullable Double ciLower, @Nullable Double ciUpper, double dof) {
            super();
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.statistic = statistic;
            this.pvalue = pvalue;
            this.meanDiff = meanDiff;
            this.ciLower = ciLower;
            this.ciUpper = ciUpper;
            this.dof = dof;
        }

        public double statistic, pvalue, meanDiff;
        @Nullable
        public Double ciLower, ciUpper;
        public double dof;
    }


}
