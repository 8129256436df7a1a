/*
 * Suggests a single parallel coordinates plot card when two or more variables are given and every
 * one holds numerical values; otherwise it returns an empty list. Each variable goes onto the card
 * as a continuous variable.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.ParallelCoordinatesPlotCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ParallelCoordinatesPlotSuggester implements Suggester {
    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // With one variable or none there is nothing to place side by side, so no card is
        // suggested.
        if (sniffedVariables.size() < 2)
            return Collections.emptyList();
        if (!sniffedVariables.stream().allMatch(SniffedVariable::holdsNumericalValues))
            return Collections.emptyList();

        List<Variable> variables = sniffedVariables.stream()
                .map(Suggester::toContinuousVariable)
                .collect(Collectors.toList());
        return Collections.singletonList(suggestParallelCoordinatesPlot(variables));
    }

    private SuggestCards.SuggestedCard suggestParallelCoordinatesPlot(List<Variable> variables) {
        ParallelCoordinatesPlotCard card = new ParallelCoordinatesPlotCard(variables);
        // Every card suggested here gets the same fixed maxNumberOfPoints of 1000.
        card.maxNumberOfPoints = 1000;
        return new SuggestCards.SuggestedCard("Parallel coordinate plot", card);
    }
}
