/*
 * Runs a compiled card once per group of a split and gathers the per-group outputs into one
 * grouped result. The plan wraps the inner card's plan in a GroupedComputation keyed by the
 * split's grouping. buildResult then either reports the whole computation as unavailable, or asks
 * the inner card to build a result for each group and stamps each one with that group's
 * computation counts.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.FailedResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

public class GroupedCompiledCardWrapper extends AbstractCompiledCard<Computation, AvailableResult> {

    private final  SplitBySpec splitBy;
    private final CompiledCard card;

    public GroupedCompiledCardWrapper(SplitBySpec splitBy, CompiledCard card) {
        this.splitBy = splitBy;
        this.card = card;
    }

    @Override
    public Computation getComputationPlan() {
        // The inner card's plan is reused unchanged as the per-group computation.
        return new GroupedComputation(card.getComputationPlan(), splitBy.asGrouping());
    }

    @Override
    public CardResult buildResult(ComputationResult result, ComputationResultDataStreamer dataStreamer) {
        // Failure and not-computed are checked on the grouped result as a whole, before any group
        // is looked at, so in those cases no per-group results are built.
        if (result.isFailed()) {
            FailedResult failedResult = result.asFailed();
            return new CardResult.UnavailableCardResult(CardResult.UnavailabilityReason.FAILURE, failedResult.message, failedResult.code);
        }
        if (result.isNotComputed()) {
            return new CardResult.UnavailableCardResult(CardResult.UnavailabilityReason.NOT_COMPUTED, "Not computed", null);
        }
        List<CardResult> cardResults = new ArrayList<>();
        for (GroupedComputation.GroupResult groupResult : result.asGrouped()) {
            CardResult cardResult = card.buildResult(groupResult.result);
            // Counts come from each group's own result, so if only one group's computation failed,
            // that group's card reports a failed count of 1 while its siblings report 0.
            final ComputationResult.ComputationCounts counts = groupResult.result.getComputationCounts();
            cardResult.computationCount = counts.computationsCount;
            cardResult.notComputedCount = counts.notComputedCount;
            cardResult.failedComputationsCount = counts.failedComputationsCount;
            cardResults.add(cardResult);
        }
        // Group filters and card results are passed as two separate lists, and the results follow
        // the iteration order of the grouped result.
        return new GroupedCardResult(result.asGrouped().groups.listFilters(), cardResults);
    }


    public static class GroupedCardResult extends CardResult {
        public static final String TYPE = "groups";

        public List<Filter> groups;
        public List<CardResult> results;

        public GroupedCardResult(List<Filter> groups, List<CardResult> results) {
            this.groups = groups;
            this.results = results;
        }

        private GroupedCardResult() {}
    }

    private static DKULogger logger = DKULogger.getLogger("dip.eda.worksheets.grouping");
}
