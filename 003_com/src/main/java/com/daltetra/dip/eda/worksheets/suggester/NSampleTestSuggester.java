/*
 * Suggests comparing a numeric variable across the groups of a categorical one, and only when
 * exactly two variables are given. Both orientations are tried. A variable counts as numeric if it
 * is likely numerical or an indicator, and as a grouping if it is likely categorical with two to
 * five distinct values. Each matching orientation yields a one-way ANOVA card and a pairwise
 * t-test card. A pairwise Mood test card is added unless the numeric side is an indicator. All
 * cards are limited to the grouping variable's top-5 labels, so two indicators can match both ways
 * and give up to four cards.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.compute.stats.VarianceAssumption;
import com.daltetra.dip.eda.worksheets.cards.OneWayANOVACard;
import com.daltetra.dip.eda.worksheets.cards.PairwiseMoodTestCard;
import com.daltetra.dip.eda.worksheets.cards.PairwiseTTestCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggests to run a ONE-WAY ANOVA test, pairwise t-test or pairwise mood test for N groups
 */
public class NSampleTestSuggester implements Suggester {

    /**
     * Suggestions with the first variable as the measure come before those with the second as the
     * measure.
     */
    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // We only suggest test with one measure and one category variable
        if (sniffedVariables.size() != 2) {
            return Collections.emptyList();
        }

        SniffedVariable first = sniffedVariables.get(0);
        SniffedVariable second = sniffedVariables.get(1);

        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();
        // Example: a first variable with 300 distinct numeric values and a second categorical one
        // with 3 labels give ANOVA, t-test and Mood cards in that order.
        if (holdsNumericalValues(first) && isLowCardinalityCategorical(second)) {
            suggestions.addAll(suggestCards(first, second));
        }
        if (holdsNumericalValues(second) && isLowCardinalityCategorical(first)) {
            suggestions.addAll(suggestCards(second, first));
        }
        return suggestions;
    }

    private boolean holdsNumericalValues(SniffedVariable sniffedVariable) {
        return sniffedVariable.isLikelyNumerical() || sniffedVariable.isLikelyIndicator();
    }

    /**
     * Requiring cardinality above 1 together with the very-low check keeps only 2 to 5 distinct
     * values, so a constant grouping is rejected.
     */
    private boolean isLowCardinalityCategorical(SniffedVariable sniffedVariable) {
        return sniffedVariable.isLikelyCategorical()
                && sniffedVariable.hasVeryLowCardinality()
                && sniffedVariable.cardinality > 1;
    }

    private List<SuggestCards.SuggestedCard> suggestCards(SniffedVariable numerical, SniffedVariable categorical) {
        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();
        suggestions.add(suggestOneWayAnova(numerical, categorical));
        suggestions.add(suggestPairwiseTTest(numerical, categorical));
        // An indicator holds only 0 and 1, which is why it gets ANOVA and t-test cards but no
        // median-based Mood test.
        if (!numerical.isLikelyIndicator()) {
            // only suggest pairwise Mood test if the numerical values are not binary
            suggestions.add(suggestPairwiseMoodTest(numerical, categorical));
        }
        return suggestions;
    }

    private SuggestCards.SuggestedCard suggestPairwiseTTest(SniffedVariable numerical, SniffedVariable categorical) {
        // Group labels are the keys of top5values in the map's iteration order, so at most five
        // groups are compared. The t-test assumes unequal variances, applies no p-value adjustment
        // and is two-sided.
        List<String> top5Labels = new ArrayList<>(categorical.top5values.keySet());

        PairwiseTTestCard card = new PairwiseTTestCard(
                Suggester.toContinuousVariable(numerical),
                Suggester.toCategoricalVariable(categorical),
                top5Labels,
                10,
                null,
                VarianceAssumption.UNEQUAL,
                PValueAdjustmentMethod.NONE,
                AlternativeHypothesis.TWO_SIDED);
        // The card title puts the measure first, then the grouping variable.
        String cardName = String.format("Compare mean of %s across %s (pairwise t-test)", numerical.name, categorical.name);
        return new SuggestCards.SuggestedCard(cardName, card);
    }

    private SuggestCards.SuggestedCard suggestPairwiseMoodTest(SniffedVariable numerical, SniffedVariable categorical) {
        List<String> top5Labels = new ArrayList<>(categorical.top5values.keySet());

        // Same labels and trailing arguments as the t-test card, with no p-value adjustment and no
        // variance or alternative settings.
        PairwiseMoodTestCard card = new PairwiseMoodTestCard(
                Suggester.toContinuousVariable(numerical),
                Suggester.toCategoricalVariable(categorical),
                top5Labels,
                10,
                null,
                PValueAdjustmentMethod.NONE);
        String cardName = String.format("Compare median of %s across %s (pairwise Mood test)", numerical.name, categorical.name);
        return new SuggestCards.SuggestedCard(cardName, card);
    }

    private SuggestCards.SuggestedCard suggestOneWayAnova(SniffedVariable numerical, SniffedVariable categorical) {
        List<String> top5Labels = new ArrayList<>(categorical.top5values.keySet());

        // Takes the same top-5 labels and the same value 10 as the pairwise cards.
        OneWayANOVACard card = new OneWayANOVACard(
                Suggester.toContinuousVariable(numerical),
                Suggester.toCategoricalVariable(categorical),
                top5Labels,
                10);
        String cardName = String.format("Test mean equality of %s across %s (one-way ANOVA)", numerical.name, categorical.name);
        return new SuggestCards.SuggestedCard(cardName, card);
    }
}
