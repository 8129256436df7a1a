/*
 * Builds a two-sample Mood test card that compares the xColumn values of two groups.
 * compileNoSplitNoFilter returns an anonymous compiled card. Its test computation runs the
 * N-sample Mood test with the two-group grouping from the base class's getGrouping. Its result
 * builder then copies the statistic and p-value, together with the computation's own warnings,
 * into a MoodTest2SampCardResult.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.MoodTestNSamp;
import com.daltetra.dip.eda.worksheets.cards.common.Abstract2SampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractNSampTestCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

public class MoodTest2SampCard extends Abstract2SampTestCard implements RecipeCompatibleCard {
    public static final String TYPE = "mood_test_2samp";

    /**
     * xColumn, yColumn, value1 and value2 are fields of the base class; this constructor only
     * assigns them.
     */
    public MoodTest2SampCard(Variable xColumn, Variable yColumn, String[] value1, String[] value2) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;

        this.value1 = value1;
        this.value2 = value2;
    }

    private MoodTest2SampCard() {
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiled2SampTestCard() {

            @Override
            protected Computation getTestComputation() {
                // The N-sample Mood test also covers the two-sample case. It is given the grouping
                // that the base class builds for the two value sets.
                return new MoodTestNSamp(xColumn.name, getGrouping());
            }

            @Override
            protected Abstract2SampTestCardResult buildTestCardResult(ComputationResult result, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups) {
                MoodTestNSamp.MoodTestNSampResult mood = result.as(MoodTestNSamp.MoodTestNSampResult.class);
                // Only warnings collected from the computation result are kept, because this hook
                // receives no separate warnings list.
                return new MoodTest2SampCardResult(result.collectWarnings(), groups, allGroups, mood.statistic, mood.pvalue);
            }
        };
    }

    /**
     * Serialized card payload holding the raw test statistic and its p-value next to the base
     * class's group info.
     */
    public static class MoodTest2SampCardResult extends Abstract2SampTestCardResult {
        public double statistic;
        public double pvalue;

        public MoodTest2SampCardResult(List<String> warnings, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups, double statistic, double pvalue) {
            this.warnings = warnings;
            this.groups = groups;
            this.allGroups = allGroups;
            this.statistic = statistic;
            this.pvalue = pvalue;
        }

        private MoodTest2SampCardResult() {
        }
    }

}
