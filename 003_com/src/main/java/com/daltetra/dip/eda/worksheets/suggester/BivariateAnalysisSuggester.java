package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Detects whether a {@link com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHeaderCard}
 * could be pertinent and if so suggests such a card.
 */
public class BivariateAnalysisSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // At least 4 variables are needed: one becomes the y column and the remaining 3 or more
        // become x columns.
        final int minColumns = 4; // 3 columns + 1 yColumn
        // With 3 or fewer sniffed variables, nothing is suggested.
        if (sniffedVariables.size() <= minColumns - 1) {
            return Collections.emptyList();
        }
        SniffedVariable ySniffedVariable = findYSniffedVariable(sniffedVariables);
        Variable yVariable = Suggester.toVariable(ySniffedVariable);
        // Filtering uses equals, so the y variable never also appears among the x columns.
        List<Variable> xVariables = sniffedVariables.stream()
                .filter(it -> !it.equals(ySniffedVariable))
                .map(Suggester::toVariable)
                .collect(Collectors.toList());
        BivariateHeaderCard card = new BivariateHeaderCard();
        card.xColumns = xVariables;
        card.yColumn = yVariable;
        card.showHistogram = true; // maybe we should enable it only if there are <= X categories?
        card.showMosaicPlot = true;
        card.showScatterPlot = true;
        SuggestCards.SuggestedCard suggestion = new SuggestCards.SuggestedCard("Bivariate analysis", card);
        return Collections.singletonList(suggestion);
    }

    /**
     * Ties keep the earliest variable in the list, because Stream.max and Stream.min both keep the
     * first of equal elements.
     */
    private SniffedVariable findYSniffedVariable(List<SniffedVariable> sniffedVariables) {
        // find the variable with the highest entropy: most heterogeneous values
        // otherwise find the variable with the lowest cardinality > 1
        // otherwise take the first one
        Optional<SniffedVariable> yCandidate = sniffedVariables.stream()
                .filter(it -> it.entropy != null)
                .max(Comparator.comparing(it -> it.entropy));
        if (yCandidate.isPresent()) {
            return yCandidate.get();
        }
        yCandidate = sniffedVariables.stream()
                .filter(it -> it.cardinality > 1)
                .min(Comparator.comparing(it -> it.cardinality));
        // This fallback applies when every cardinality is 0 or 1. The list is never empty here,
        // because the caller requires at least 4 variables.
        return yCandidate.orElse(sniffedVariables.get(0));
    }
}
