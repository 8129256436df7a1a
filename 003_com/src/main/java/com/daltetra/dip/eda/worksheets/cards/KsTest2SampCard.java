/*
 * Runs a two-sample Kolmogorov–Smirnov test on xColumn between the two groups produced by the
 * grouping that Abstract2SampTestCard supplies. The test computation is a multi-computation that
 * pairs the KS test with an empirical CDF computed per group, and both share one grouping. The
 * result takes the statistic and p-value from the first part and the two CDFs from the second,
 * grouped part. It also carries the warnings and the group information passed in by the base
 * class.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.EmpiricalCDF;
import com.daltetra.dip.eda.compute.computations.univariate.KsTest2Samp;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.worksheets.cards.common.Abstract2SampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

/**
 * Tests whether two samples are drawn from the same distribution.
 */
public class KsTest2SampCard extends Abstract2SampTestCard implements RecipeCompatibleCard {
    
    public static final String TYPE = "ks_test_2samp";
    
    /**
     * Stores the columns and the two value arrays in fields inherited from Abstract2SampTestCard.
     */
    public KsTest2SampCard(Variable xColumn, Variable yColumn, String[] value1, String[] value2) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.value1 = value1;
        this.value2 = value2;
    }
    
    private KsTest2SampCard() { super(); }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiled2SampTestCard() {

            @Override
            protected Computation getTestComputation() {
                // One grouping instance is shared by both computations, so the test and the
                // plotted CDFs see the same split of the data.
                Grouping grouping = getGrouping();
                // Order matters: the KS test is index 0 and the grouped CDF is index 1, as
                // buildTestCardResult reads them.
                return new MultiComputation(
                        new KsTest2Samp(xColumn.name, grouping),
                        new GroupedComputation(new EmpiricalCDF(xColumn.name), grouping)
                );
            }

            @Override
            protected Abstract2SampTestCardResult buildTestCardResult(ComputationResult result, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups) {
                // The first two entries of the grouped CDF result become cdf1 and cdf2. Their
                // order follows the grouped result, so it must match how the grouping orders the
                // two samples.
                KsTest2Samp.KsTest2SampResult ks = result.asMulti().get(0).as(KsTest2Samp.KsTest2SampResult.class);
                return new KsTest2SampCardResult(result.collectWarnings(), groups, allGroups, ks.statistic, ks.pvalue,
                        result.asMulti().get(1).asGrouped().results.get(0).as(EmpiricalCDF.EmpiricalCDFResult.class),
                        result.asMulti().get(1).asGrouped().results.get(1).as(EmpiricalCDF.EmpiricalCDFResult.class));
            }
            
        };
    }
    
    public static class KsTest2SampCardResult extends Abstract2SampTestCardResult {
        
        /**
         * One empirical CDF per sample, for plotting next to the test outcome.
         */
        public EmpiricalCDF.EmpiricalCDFResult cdf1, cdf2;
        public double statistic, pvalue;
        
        public KsTest2SampCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups,
                                     double statistic, double pvalue, EmpiricalCDF.EmpiricalCDFResult cdf1, EmpiricalCDF.EmpiricalCDFResult cdf2) {
            super();
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.cdf1 = cdf1;
            this.cdf2 = cdf2;
            this.statistic = statistic;
            this.pvalue = pvalue;
        }

        private KsTest2SampCardResult() {
            super();
        }
    }

}
