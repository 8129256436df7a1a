/*
 * Suggests a single two-dimensional kernel density card when exactly two variables are selected
 * and both look numerical. Unlike the curve suggester, it makes one card only, with the variables
 * in selection order.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.distributions.KDE2D;
import com.daltetra.dip.eda.worksheets.cards.Fit2DDistributionCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.List;

public class KDE2DSuggester implements Suggester {
    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        if (sniffedVariables.size() != 2) {
            return Collections.emptyList();
        }
        if (!sniffedVariables.stream().allMatch(SniffedVariable::isLikelyNumerical)) {
            return Collections.emptyList();
        }

        Variable firstVariable = Suggester.toContinuousVariable(sniffedVariables.get(0));
        Variable secondVariable = Suggester.toContinuousVariable(sniffedVariables.get(1));

        // The size values and the KDE2D arguments are the same for every suggestion; nothing in
        // the selected data changes them.
        Fit2DDistributionCard card = new Fit2DDistributionCard(firstVariable, secondVariable, 640, 480, new KDE2D(15.0, 15.0));
        SuggestCards.SuggestedCard suggestion = new SuggestCards.SuggestedCard("KDE 2D", card);
        return Collections.singletonList(suggestion);
    }
}
