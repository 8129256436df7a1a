/*
 * Suggests bivariate cards for exactly two sniffed variables. A summary-statistics card is always
 * suggested; a 2D histogram, a box plot, a frequency table and a mosaic plot follow depending on
 * whether each variable looks numerical or categorical. Every helper builds one card with xColumn
 * taken from its factor argument and yColumn from its response argument, so the order in which
 * suggestCards passes the variables decides which goes on which axis.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateBoxPlotCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateSummaryStatsCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.MosaicPlotCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BivariateSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // Zero, one or three or more variables all give an empty list, because every card here is
        // built from one fixed pair.
        if (sniffedVariables.size() != 2) {
            return Collections.emptyList();
        }
        SniffedVariable first = sniffedVariables.get(0);
        SniffedVariable second = sniffedVariables.get(1);
        // by default we suggest a bivariate summary view
        // then different type of graph depending on the types
        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();
        // The summary card always comes first in the result and takes the variables in their given
        // order.
        suggestions.add(suggestSummaryStats(first, second));
        // The first variable is tried as the factor first, then the roles are swapped, so at most
        // one histogram is added. For example, a low-cardinality categorical "city" second and a
        // numerical "price" first fails the first test and passes the swapped one.
        if (canSuggestHistogram(first, second)) {
            suggestions.add(suggestHistogram(first, second));
        } else if (canSuggestHistogram(second, first)) {
            suggestions.add(suggestHistogram(second, first));
        }
        // In both branches the numerical variable is passed as the factor, so it becomes xColumn
        // and the categorical one becomes yColumn. If neither or both conditions hold, no box plot
        // is added.
        if (first.isLikelyNumerical() && second.isLikelyCategorical()) {
            suggestions.add(suggestBoxPlot(first, second));
        } else if (first.isLikelyCategorical() && second.isLikelyNumerical()) {
            suggestions.add(suggestBoxPlot(second, first));
        }
        // Two categorical variables get both a frequency table and a mosaic plot, in that order,
        // with the first variable as x.
        if (first.isLikelyCategorical() && second.isLikelyCategorical()) {
            suggestions.add(suggestFrequencyTable(first, second));
            suggestions.add(suggestMosaic(first, second));
        }
        return suggestions;
    }

    private SuggestCards.SuggestedCard suggestMosaic(SniffedVariable factor, SniffedVariable response) {
        BivariateCard card = new MosaicPlotCard();
        card.xColumn = Suggester.toVariable(factor);
        card.yColumn = Suggester.toVariable(response);
        return new SuggestCards.SuggestedCard("Mosaic plot", card);
    }

    private boolean canSuggestHistogram(SniffedVariable factor, SniffedVariable response) {
        // All three conditions must hold: a categorical factor with very low cardinality and a
        // numerical response.
        return factor.isLikelyCategorical() && factor.hasVeryLowCardinality() && response.isLikelyNumerical();
    }

    private SuggestCards.SuggestedCard suggestHistogram(SniffedVariable factor, SniffedVariable response) {
        BivariateCard card = new BivariateHistogramCard();
        // Unlike the other helpers, which use toVariable, this one forces the x side to
        // categorical and the y side to continuous.
        card.xColumn = Suggester.toCategoricalVariable(factor);
        card.yColumn = Suggester.toContinuousVariable(response);
        return new SuggestCards.SuggestedCard("2D histogram", card);
    }

    private SuggestCards.SuggestedCard suggestFrequencyTable(SniffedVariable factor, SniffedVariable response) {
        BivariateCard card = new BivariateFrequencyTableCard();
        card.xColumn = Suggester.toVariable(factor);
        card.yColumn = Suggester.toVariable(response);
        return new SuggestCards.SuggestedCard("Frequency table", card);
    }

    private SuggestCards.SuggestedCard suggestBoxPlot(SniffedVariable factor, SniffedVariable response) {
        BivariateBoxPlotCard card = new BivariateBoxPlotCard();
        card.xColumn = Suggester.toVariable(factor);
        card.yColumn = Suggester.toVariable(response);
        // With response "price" and factor "city" the title reads "Box plot: price by city".
        String cardName = String.format("Box plot: %s by %s", response.name, factor.name);
        return new SuggestCards.SuggestedCard(cardName, card);
    }

    private SuggestCards.SuggestedCard suggestSummaryStats(SniffedVariable factor, SniffedVariable response) {
        BivariateSummaryStatsCard card = new BivariateSummaryStatsCard();
        card.xColumn = Suggester.toVariable(factor);
        card.yColumn = Suggester.toVariable(response);
        return new SuggestCards.SuggestedCard("Summary statistics", card);
    }
}
