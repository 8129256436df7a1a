/*
 * Suggests one univariate analysis card covering all given variables. Each variable is converted
 * to continuous or categorical by whether it is likely numerical. The histogram, box plot,
 * quantile, summary and frequency table views are always enabled. The cumulative distribution view
 * is enabled only when every variable is continuous.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class UnivariateAnalysisSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // An empty selection gives no card at all.
        if (sniffedVariables.isEmpty())
            return Collections.emptyList();
        List<Variable> variables = sniffedVariables.stream()
                .map(Suggester::toVariable)
                .collect(Collectors.toList());
        // A single categorical variable turns the cumulative distribution off for the whole card.
        // For example, two numeric columns plus one categorical column gives false.
        boolean showCumulativeDistributionFunction = variables.stream().allMatch(Variable::isContinuous);

        UnivariateHeaderCard card = new UnivariateHeaderCard();
        card.xColumns = variables;
        card.showHistogram = true;
        card.showBoxPlot = true;
        card.showQuantile = true;
        card.showSummary = true;
        card.showFrequencyTable = true;
        card.showCumulativeDistributionFunction = showCumulativeDistributionFunction;

        SuggestCards.SuggestedCard suggestion = new SuggestCards.SuggestedCard("Univariate analysis", card);
        return Collections.singletonList(suggestion);
    }
}
