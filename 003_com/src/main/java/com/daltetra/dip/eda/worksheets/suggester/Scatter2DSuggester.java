/*
 * Suggests a scatter plot only when exactly two variables are given and both are likely numerical.
 * The first variable becomes the x column and the second the y column, each as a continuous
 * variable.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.ScatterPlotCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.List;

public class Scatter2DSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // An empty list, one variable, or three or more all give an empty result.
        if (sniffedVariables.size() != 2)
            return Collections.emptyList();
        SniffedVariable first = sniffedVariables.get(0);
        SniffedVariable second = sniffedVariables.get(1);
        if (first.isLikelyNumerical() && second.isLikelyNumerical()) {
            return Collections.singletonList(suggestScatter(first, second));
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * Argument order fixes the axes: the first sniffed variable is plotted on x, the second on y.
     */
    private SuggestCards.SuggestedCard suggestScatter(SniffedVariable factor, SniffedVariable response) {
        BivariateCard card = new ScatterPlotCard();
        card.xColumn = Suggester.toContinuousVariable(factor);
        card.yColumn = Suggester.toContinuousVariable(response);
        return new SuggestCards.SuggestedCard("Scatter plot", card);
    }
}
