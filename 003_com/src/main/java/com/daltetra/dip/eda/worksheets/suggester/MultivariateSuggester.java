/*
 * Suggests cards that look at many variables together when two or more variables are selected and
 * every one holds numerical values. It always returns a correlation matrix and a PCA card, in that
 * order. A 3D scatter plot is added only when exactly three variables are selected.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.CorrelationMatrixCard;
import com.daltetra.dip.eda.worksheets.cards.PCACard;
import com.daltetra.dip.eda.worksheets.cards.ScatterPlot3DCard;
import com.daltetra.dip.eda.worksheets.cards.common.HeatmapParams;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MultivariateSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        if (sniffedVariables.size() < 2) {
            return Collections.emptyList();
        }

        // This uses holdsNumericalValues, not the isLikelyNumerical check used by the pair
        // suggesters. The gate is therefore not the same as theirs.
        if (!sniffedVariables.stream().allMatch(SniffedVariable::holdsNumericalValues)) {
            return Collections.emptyList();
        }

        List<Variable> variables = sniffedVariables.stream()
                .map(Suggester::toContinuousVariable)
                .collect(Collectors.toList());

        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();
        suggestions.add(suggestCorrelationMatrix(variables));
        suggestions.add(suggestPCA(variables));
        // The scatter plot has exactly three axes, so it is offered only when the selection has
        // exactly three variables.
        if (variables.size() == 3) {
            suggestions.add(suggestScatter3D(variables));
        }
        return suggestions;
    }

    private SuggestCards.SuggestedCard suggestScatter3D(List<Variable> variables) {
        ScatterPlot3DCard card = new ScatterPlot3DCard(
                variables.get(0),
                variables.get(1),
                variables.get(2)
        );
        return new SuggestCards.SuggestedCard("Scatter 3D plot", card);
    }

    private SuggestCards.SuggestedCard suggestPCA(List<Variable> variables) {
        PCACard card = new PCACard(variables, new HeatmapParams());
        // The components view is turned off, while the scatter, loading and scree plots are turned
        // on.
        card.showComponents = false;
        card.showScatterPlot = true;
        card.showLoadingPlot = true;
        card.showScreePlot = true;
        return new SuggestCards.SuggestedCard("PCA", card);
    }

    private SuggestCards.SuggestedCard suggestCorrelationMatrix(List<Variable> variables) {
        // The matrix is built with Spearman correlation and default heatmap settings. The same
        // setup is used in NoSelectionSuggester.
        CorrelationMatrixCard card = new CorrelationMatrixCard(
                variables,
                CorrelationMatrixCard.CorrelationMetric.SPEARMAN,
                new HeatmapParams()
        );
        return new SuggestCards.SuggestedCard("Correlation matrix", card);
    }

}
