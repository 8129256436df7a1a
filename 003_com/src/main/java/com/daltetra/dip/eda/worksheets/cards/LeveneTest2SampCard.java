/*
 * Runs a Levene test for equal variances of xColumn between the two groups produced by the
 * grouping that Abstract2SampTestCard supplies. A single LeveneTestNSamp computation receives the
 * chosen center and an optional trim proportion. Its statistic, p-value and per-group centers are
 * copied into the card result, together with the test's warnings and the group information passed
 * in by the base class.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.LeveneTestNSamp;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.eda.worksheets.cards.common.Abstract2SampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Computes the Levene test for the homogeneity of variances between two samples.
 */
public class LeveneTest2SampCard extends Abstract2SampTestCard implements RecipeCompatibleCard {
    
    public static final String TYPE = "levene_test_2samp";
    
    /**
     * Passed unchanged to LeveneTestNSamp to choose the center statistic.
     */
    public LeveneCenter center;
    /**
     * Optional trim proportion, forwarded as is, including null.
     */
    public @Nullable Double proportionToTrim;
           
    public LeveneTest2SampCard(Variable xColumn, Variable yColumn, String[] value1, String[] value2, LeveneCenter center, @Nullable Double proportionToTrim) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.value1 = value1;
        this.value2 = value2;
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }
    
    private LeveneTest2SampCard() { super(); }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiled2SampTestCard() {
            @Override
            protected Computation getTestComputation() {
                // The plan is this single computation, so buildTestCardResult casts the result
                // directly, without the asMulti step the KS card needs.
                return new LeveneTestNSamp(xColumn.name, getGrouping(), center, proportionToTrim);
            }

            @Override
            protected Abstract2SampTestCardResult buildTestCardResult(ComputationResult result, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups) {
                LeveneTestNSamp.LeveneTestNSampResult levene = result.as(LeveneTestNSamp.LeveneTestNSampResult.class);
                return new LeveneTest2SampCardResult(result.collectWarnings(), groups, allGroups, levene.statistic, levene.pvalue, levene.centers);
            }
            
        };
    }
    
    public static class LeveneTest2SampCardResult extends Abstract2SampTestCardResult {
        
        public double statistic, pvalue;
        /**
         * One center value per group, as returned by the test computation.
         */
        public double[] centers;
        
        public LeveneTest2SampCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, double statistic, double pvalue, double[] centers) {
            super();
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.statistic = statistic;
            this.pvalue = pvalue;
            this.centers = centers;
        }
        
        private LeveneTest2SampCardResult() { super(); }
        
    }

}
