/*
 * Removes univariate suggestions that repeat a bivariate one over the same two columns. A first
 * pass records the column pairs of every bivariate box plot and bivariate frequency table. A
 * second pass drops a box-plot-only numerical histogram whose column and split-by column match a
 * recorded box-plot pair, and a univariate frequency table whose pair matches a recorded
 * frequency-table pair. Every other suggestion is kept, in its original order. The pairings are
 * instance fields that each call resets, so they hold the state of the last call.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateBoxPlotCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.NumericalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class BivariateSuggestionCleaner {

    private final BivariatePairing boxPlot2dPairing = new BivariatePairing();
    private final BivariatePairing frequencyTable2dPairing = new BivariatePairing();

    public List<SuggestCards.SuggestedCard> cleanRedundantSuggestions(List<SuggestCards.SuggestedCard> suggestions) {
        // Pairings must be complete before filtering, because isRedundant reads them for every
        // suggestion.
        computePairings(suggestions);
        return suggestions.stream()
                .filter(it -> !isRedundant(it))
                .collect(Collectors.toList());
    }

    private void computePairings(List<SuggestCards.SuggestedCard> suggestions) {
        // Clearing stops pairs from an earlier call from marking cards in this list as redundant.
        boxPlot2dPairing.clear();
        frequencyTable2dPairing.clear();
    
        for (SuggestCards.SuggestedCard suggestion : suggestions) {
            if (suggestion.card instanceof BivariateBoxPlotCard) {
                BivariateBoxPlotCard card = (BivariateBoxPlotCard) suggestion.card;
                boxPlot2dPairing.addPairingFrom(card);
            } else if (suggestion.card instanceof BivariateFrequencyTableCard) {
                BivariateFrequencyTableCard card = (BivariateFrequencyTableCard) suggestion.card;
                frequencyTable2dPairing.addPairingFrom(card);
            }
        }
    }

    private boolean isRedundant(SuggestCards.SuggestedCard suggestion) {
        if (suggestion.card instanceof NumericalHistogramCard) {
            NumericalHistogramCard card = (NumericalHistogramCard) suggestion.card;
            // Only box-plot-only histograms are compared; a full histogram is kept even when a
            // matching bivariate box plot exists.
            if (card.isBoxPlotOnly()) {
                return boxPlot2dPairing.containsSamePairingThan(card);
            } else {
                return false;
            }
        } else if (suggestion.card instanceof UnivariateFrequencyTableCard) {
            UnivariateFrequencyTableCard card = (UnivariateFrequencyTableCard) suggestion.card;
            return frequencyTable2dPairing.containsSamePairingThan(card);
        } else {
            return false;
        }
    }

    private static class BivariatePairing {
        /**
         * Maps each column name to the set of column names it has been paired with. Lookups go by
         * name only.
         */
        private final Map</*response*/ String, Set</*factor*/ String>> state = new HashMap<>();

        void clear() {
            state.clear();
        }

        /**
         * Storing both directions makes the match independent of which column was x. A box plot
         * with x "city" and y "price" stores price→{city} and city→{price}, so "price split by
         * city" and "city split by price" both match.
         */
        void addPairingFrom(BivariateCard card) {
            String yColumnName = card.yColumn.name;
            String xColumnName = card.xColumn.name;
            addPairing(yColumnName, xColumnName);
            addPairing(xColumnName, yColumnName);
        }
    
        private void addPairing(String response, String factor) {
            if (!state.containsKey(response)) {
                // The set is created the first time a column is seen; repeated pairs collapse in
                // the HashSet.
                state.put(response, new HashSet<>());
            }
            state.get(response).add(factor);
        }

        boolean containsSamePairingThan(UnivariateCard card) {
            // A univariate card with no split has no second column to pair, so it is never
            // redundant.
            if (card.splitBy == null) {
                return false;
            }
            String candidateResponse = card.column.name;
            String candidateFactor = card.splitBy.groupingColumn.name;
            return state.containsKey(candidateResponse) && state.get(candidateResponse).contains(candidateFactor);
        }
    }
}
