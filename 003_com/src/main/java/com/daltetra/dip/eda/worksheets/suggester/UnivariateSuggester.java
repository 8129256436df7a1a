/*
 * Builds the list of cards to suggest for one variable, each paired with a display title.
 * suggestCards looks at the sniffed variable's likely type and calls a small factory method per
 * card, and each factory sets the card's column through Suggester's variable conversions. A
 * variable that is likely numerical gets box plot and histogram variants, quantiles, summary stats
 * and a CDF plot. A likely categorical one gets a histogram, a histogram with empty values
 * filtered out when it has any, summary stats and a frequency table.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.worksheets.cards.CDFPlotCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.CategoricalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.NumericalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.QuantilesTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnivariateSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // Exactly one variable is required; zero or several yield Collections.emptyList(), which
        // is immutable, so callers must not add to it.
        if (sniffedVariables.size() != 1) return Collections.emptyList();

        SniffedVariable sniffedVariable = sniffedVariables.get(0);
        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();

        // The two type checks are independent, not else-if: a variable that is both likely
        // numerical and categorical gets both groups, e.g. 5 numerical plus 4 categorical cards
        // when it has empty values.
        if (sniffedVariable.isLikelyNumerical()) {
            // One histogram card per enum constant, in declaration order, so adding a constant
            // adds a suggestion with no other change.
            for (NumericalHistogramOption option: NumericalHistogramOption.values()) {
                suggestions.add(suggestNumericalHistogram(sniffedVariable, option));
            }

            suggestions.add(suggestQuantiles(sniffedVariable));
            suggestions.add(suggestNumericalSummaryStats(sniffedVariable));
            suggestions.add(suggestCumulativeDistribution(sniffedVariable));
        }

        if (sniffedVariable.isLikelyCategorical()) {
            suggestions.add(suggestCategoricalHistogram(sniffedVariable, false));
            // The filtered variant is only worth offering when empty values exist; otherwise it
            // would match the plain histogram.
            if (sniffedVariable.hasEmptyValues()) {
                suggestions.add(suggestCategoricalHistogram(sniffedVariable, true));
            }
            suggestions.add(suggestCategoricalSummaryStats(sniffedVariable));
            suggestions.add(suggestFrequencyTable(sniffedVariable));
        }

        return suggestions;
    }

    /**
     * Each constant carries the suggestion's title and the two display flags passed to the
     * histogram card's builder.
     */
    private static enum NumericalHistogramOption {
        SHOW_BOX_PLOT("Box plot", false, true),
        SHOW_BOX_PLOT_AND_HISTOGRAM("Histogram with box plot", true, true);

        String baseName;
        boolean showHistogram;
        boolean showBoxPlot;

        NumericalHistogramOption(String baseName, boolean showHistogram, boolean showBoxPlot) {
            this.baseName = baseName;
            this.showHistogram = showHistogram;
            this.showBoxPlot = showBoxPlot;
        }
    }

    private SuggestCards.SuggestedCard suggestNumericalHistogram(SniffedVariable sniffedVariable, NumericalHistogramOption option) {
        NumericalHistogramCard card = new NumericalHistogramCard()
                .withShowHistogram(option.showHistogram)
                .withShowBoxPlot(option.showBoxPlot);
        // The histogram variants always treat the column as continuous, whatever the option.
        card.column = Suggester.toContinuousVariable(sniffedVariable);

        return new SuggestCards.SuggestedCard(option.baseName, card);
    }

    private SuggestCards.SuggestedCard suggestQuantiles(SniffedVariable sniffedVariable) {
        QuantilesTableCard card = new QuantilesTableCard();
        card.column = Suggester.toContinuousVariable(sniffedVariable);

        return new SuggestCards.SuggestedCard("Quantiles", card);
    }

    /**
     * Shares suggestSummaryStats with the categorical version and differs only in the variable
     * type, so a dual-type variable gets two cards both titled "Summary stats".
     */
    private SuggestCards.SuggestedCard suggestNumericalSummaryStats(SniffedVariable sniffedVariable) {
        Variable variable = Suggester.toContinuousVariable(sniffedVariable);
        return suggestSummaryStats(variable);
    }

    private SuggestCards.SuggestedCard suggestCategoricalSummaryStats(SniffedVariable sniffedVariable) {
        Variable variable = Suggester.toCategoricalVariable(sniffedVariable);
        return suggestSummaryStats(variable);
    }

    private SuggestCards.SuggestedCard suggestSummaryStats(Variable variable) {
        UnivariateSummaryStatsCard card = new UnivariateSummaryStatsCard();
        card.column = variable;

        return new SuggestCards.SuggestedCard("Summary stats", card);
    }

    private SuggestCards.SuggestedCard suggestCumulativeDistribution(SniffedVariable sniffedVariable) {
        CDFPlotCard card = new CDFPlotCard();
        card.column = Suggester.toContinuousVariable(sniffedVariable);

        return new SuggestCards.SuggestedCard("Cumulative distribution function", card);
    }

    private SuggestCards.SuggestedCard suggestCategoricalHistogram(SniffedVariable sniffedVariable, boolean filterEmptyValues) {
        CategoricalHistogramCard card = new CategoricalHistogramCard();
        card.column = Suggester.toCategoricalVariable(sniffedVariable);
        if (filterEmptyValues) {
            // Wraps in a NotFilter an AnumFilter on the column name with the single value "",
            // labelled "No empty values".
            card.filter = new NotFilter("No empty values", new AnumFilter(sniffedVariable.name, Collections.singleton("")));
        }

        // The title is the only other thing that tells this variant apart from the unfiltered one.
        String name = filterEmptyValues ? "Histogram without empty values" : "Histogram";
        return new SuggestCards.SuggestedCard(name, card);
    }

    private SuggestCards.SuggestedCard suggestFrequencyTable(SniffedVariable sniffedVariable) {
        UnivariateFrequencyTableCard card = new UnivariateFrequencyTableCard();
        card.column = Suggester.toCategoricalVariable(sniffedVariable);

        return new SuggestCards.SuggestedCard("Frequency table", card);
    }
}
