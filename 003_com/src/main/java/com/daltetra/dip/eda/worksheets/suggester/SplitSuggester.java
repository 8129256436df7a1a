/*
 * Wraps other suggesters so that their cards come back split by one categorical variable. It picks
 * the likely categorical, low-cardinality variable with the fewest distinct values above one. It
 * then runs each delegate on the remaining variables and drops suggestions whose card already has
 * a filter. Each surviving card and name is rewritten to carry a split-by spec. Cards that support
 * color-by receive the spec as their color setting instead of a split.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithColorBy;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;
import com.daltetra.dip.utils.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SplitSuggester implements Suggester {

    /**
     * Delegates run in array order, so their suggestions appear in the result in that order.
     */
    private final Suggester[] delegateSuggesters;

    public SplitSuggester(Suggester... delegateSuggesters) {
        this.delegateSuggesters = delegateSuggesters;
    }

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        Optional<SniffedVariable> splitByCandidate = sniffedVariables.stream()
                .filter(SniffedVariable::isLikelyCategorical)
                .filter(SniffedVariable::hasLowCardinality)
                .filter(it -> it.cardinality > 1)
                .min(Comparator.comparing(it -> it.cardinality));
        if (!splitByCandidate.isPresent())
            return Collections.emptyList();

        SniffedVariable splitBySniffedVariable = splitByCandidate.get();
        // The split variable is removed by equals, so delegates never see it among their inputs.
        List<SniffedVariable> remainingSniffedVariables = sniffedVariables.stream()
                .filter(it -> !it.equals(splitBySniffedVariable))
                .collect(Collectors.toList());
        Variable splitByVariable = Suggester.toCategoricalVariable(splitBySniffedVariable);

        return Arrays.stream(delegateSuggesters)
                .flatMap(it -> it.suggestCards(remainingSniffedVariables).stream())
                .filter(it -> it.card.filter == null)
                .map(it -> applySplitBy(it, splitByVariable))
                .collect(Collectors.toList());
    }

    private SuggestCards.SuggestedCard applySplitBy(SuggestCards.SuggestedCard suggestion, Variable splitByVariable) {
        SplitBySpec splitBySpec = new SplitBySpec(splitByVariable);
        // Up to 5 values get their own group, the rest are gathered as others, and no all-values
        // group is requested.
        splitBySpec.maxValues = 5;
        splitBySpec.groupWithOthers = true;
        splitBySpec.groupWithAll = false;
        Card card = applySplitBy(suggestion.card, splitBySpec);
        // For example, "Scatter plot" split by a column named region becomes "Scatter plot split
        // by region".
        String name = String.format("%s split by %s", suggestion.name, splitByVariable.name);
        return new SuggestCards.SuggestedCard(name, card);
    }

    private Card applySplitBy(Card card, SplitBySpec splitBySpec) {
        if (card instanceof CardWithColorBy) {
            // setColorBy is applied to the result of JSON.deepCopy rather than to the delegate's
            // card object.
            Card copy = JSON.deepCopy(card);
            ((CardWithColorBy) copy).setColorBy(splitBySpec);
            return copy;
        } else {
            // Other cards take the spec through withSplitBy, and that result replaces the
            // delegate's card in the suggestion.
            return card.withSplitBy(splitBySpec);
        }
    }
}
