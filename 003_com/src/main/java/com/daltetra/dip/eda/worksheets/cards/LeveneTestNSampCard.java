/*
 * Runs a Levene test for equal variances of xColumn across several groups. The grouping settings
 * yValues and maxGroups are held in fields inherited from AbstractNSampTestCard. The base compiled
 * card builds the grouping and hands it to getTestComputation. After computing, it calls
 * buildTestCardResult with its own warnings, the group information and the histogram data. That
 * method merges the warnings and copies the test's p-value, statistic and centers into the result.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.LeveneTestNSamp;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class LeveneTestNSampCard extends AbstractNSampTestCard implements RecipeCompatibleCard {
    
    public static final String TYPE = "levene_nsamp";
    
    public LeveneCenter center;
    public @Nullable Double proportionToTrim;
    
    /**
     * Stores the columns, yValues and maxGroups in fields inherited from AbstractNSampTestCard,
     * and the Levene options in this card's fields.
     */
    public LeveneTestNSampCard(Variable xColumn, Variable yColumn, List<String> yValues, int maxGroups, LeveneCenter center, @Nullable Double proportionToTrim) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.yValues = yValues;
        this.maxGroups = maxGroups;
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }
    
    private LeveneTestNSampCard() { super(); }
    
    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledNSampTestCard() {
            
            @Override
            protected Computation getTestComputation(Grouping grouping) {
                return new LeveneTestNSamp(xColumn.name, grouping, center, proportionToTrim);
            }

            @Override
            protected LeveneTestNSampCardResult buildTestCardResult(
                    ComputationResult result,
                    List<String> warnings,
                    List<GroupInfo> groups, GroupInfo allGroups,
                    BivariateHistogramCard.BivariateHistogramData histogramData
            ) {
                LeveneTestNSamp.LeveneTestNSampResult levene = result.as(LeveneTestNSamp.LeveneTestNSampResult.class);
                // The test's own warnings come first, then those passed in by the base class.
                // Guava's ImmutableList builder rejects null elements and returns an unmodifiable
                // list.
                List<String> allWarnings = ImmutableList.<String>builder().addAll(result.collectWarnings()).addAll(warnings).build();
                // This constructor takes pvalue before statistic, the reverse of
                // LeveneTest2SampCardResult, so the argument order here must follow this
                // signature.
                return new LeveneTestNSampCardResult(allWarnings, groups, allGroups, histogramData, levene.pvalue, levene.statistic,
                        levene.centers);
            }
        };
    }
    
    /**
     * Extends the shared N-sample result with the p-value, the statistic and one center per group.
     */
    public static class LeveneTestNSampCardResult extends AbstractNSampleTestCardResult {
        public double pvalue, statistic;
        public double[] centers;
        
        public LeveneTestNSampCardResult(
                List<String> warnings,
                List<GroupInfo> groups, GroupInfo allGroups,
                BivariateHistogramCard.BivariateHistogramData histogramData,
                double pvalue, double statistic, double[] centers) {
            super();
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.histogramData = histogramData;
            this.pvalue = pvalue;
            this.statistic = statistic;
            this.centers = centers;
        }
        
        private LeveneTestNSampCardResult() {
            super();
        }
    }
}
