/*
 * Suggests a chi-square independence test card only when exactly two variables are given and both
 * look categorical with more than one distinct value; otherwise it returns an empty list.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.Chi2IndTestCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.List;

public class CategoricalTestSuggester implements Suggester {
    
    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        if (sniffedVariables.size() != 2) {
            return Collections.emptyList();
        }
        SniffedVariable first = sniffedVariables.get(0);
        SniffedVariable second = sniffedVariables.get(1);
        // A cardinality of one means a constant column, and such a column leaves nothing for an
        // independence test to compare.
        boolean canSuggestChi2IndependenceTest = first.isLikelyCategorical() && first.cardinality > 1 && second.isLikelyCategorical() && second.cardinality > 1;
        if (!canSuggestChi2IndependenceTest) {
            return Collections.emptyList();
        }
        // Both variables are forced to categorical and passed in their given order.
        Chi2IndTestCard card = new Chi2IndTestCard(Suggester.toCategoricalVariable(first), Suggester.toCategoricalVariable(second), 5, 5, false);
        SuggestCards.SuggestedCard suggestion = new SuggestCards.SuggestedCard("Chi-square independence test", card);
        return Collections.singletonList(suggestion);
    }
}
