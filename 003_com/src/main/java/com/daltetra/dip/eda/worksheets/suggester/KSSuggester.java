/*
 * Suggests two-sample Kolmogorov–Smirnov cards for a pair of selected variables. A card is made
 * for each ordering where the first variable looks numerical and the second looks categorical with
 * more than one value. The test compares the numerical variable between two values of the
 * categorical one.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.KsTest2SampCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KSSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        if (sniffedVariables.size() != 2) {
            return Collections.emptyList();
        }

        SniffedVariable first = sniffedVariables.get(0);
        SniffedVariable second = sniffedVariables.get(1);

        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();

        // Both orderings are checked on their own, so the result can hold zero, one or two cards.
        if (canSuggestKSTest(first, second)) {
            SuggestCards.SuggestedCard suggestion = suggestKSTest(first, second);
            suggestions.add(suggestion);
        }

        if (canSuggestKSTest(second, first)) {
            SuggestCards.SuggestedCard suggestion = suggestKSTest(second, first);
            suggestions.add(suggestion);
        }

        return suggestions;
    }

    private boolean canSuggestKSTest(SniffedVariable first, SniffedVariable second) {
        // A cardinality of at least 2 is needed because the card compares two distinct groups of
        // the categorical variable.
        return first.isLikelyNumerical() && second.isLikelyCategorical() && second.cardinality > 1;
    }

    private SuggestCards.SuggestedCard suggestKSTest(SniffedVariable first, SniffedVariable second) {
        String cardName = String.format("Compare distributions of %s among %s", first.name, second.name);

        // The two groups are the first two keys of top5values, in that map's iteration order. Each
        // group holds a single value.
        List<String> top5Values = new ArrayList<>(second.top5values.keySet());
        String top1Value = top5Values.get(0);
        String top2Value = top5Values.get(1);

        KsTest2SampCard card = new KsTest2SampCard(
                Suggester.toContinuousVariable(first),
                Suggester.toCategoricalVariable(second),
                new String[]{top1Value},
                new String[]{top2Value}
        );

        return new SuggestCards.SuggestedCard(cardName, card);
    }
}
