/*
 * Suggests single-variable test cards, and only when exactly one variable is given. A likely
 * numerical variable gets a Shapiro-Wilk normality card. An indicator gets a one-sample mean test
 * against 0.5. A likely numerical variable whose mean lies within three standard deviations of 0
 * gets a mean test against 0. The checks are independent, so a variable can receive several cards
 * or none.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.worksheets.cards.ShapiroNormalityTestCard;
import com.daltetra.dip.eda.worksheets.cards.TZTest1SampCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OneSampleTestSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // We only suggest single test with one measure
        if (sniffedVariables.size() != 1) {
            return Collections.emptyList();
        }

        SniffedVariable sniffedVariable = sniffedVariables.get(0);


        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();

        if (sniffedVariable.isLikelyNumerical()) {
            // Shapiro-Wilk normality test is suggested for numerical variable
            suggestions.add(suggestShapiroWilkTest(sniffedVariable));
        }

        // We suggest to test mean v.s. 0.5 for indicators (0/1)
        if (sniffedVariable.isLikelyIndicator()) {
            // 0.5 sits midway between the two indicator values 0 and 1.
            suggestions.add(suggestTZTest(sniffedVariable, 0.5));
        }

        // For any numerical values with mean within 3 std devs of 0
        // We suggest testing that the mean is 0
        if (sniffedVariable.isLikelyNumerical() && sniffedVariable.looksCenteredAround(0)) {
            // Example: a mean of 1.2 with a standard deviation of 0.5 gives |1.2| ≤ 1.5, so the
            // mean-zero test is suggested. A mean of 2.0 with the same deviation is not.
            suggestions.add(suggestTZTest(sniffedVariable, 0.0));
        }

        return suggestions;
    }

    private SuggestCards.SuggestedCard suggestShapiroWilkTest(SniffedVariable sniffed) {
        ShapiroNormalityTestCard card = new ShapiroNormalityTestCard(Suggester.toContinuousVariable(sniffed));
        return new SuggestCards.SuggestedCard("Shapiro-Wilk normality test", card);

    }

    /**
     * Both mean tests share the title "Student test" and differ only in hypothesisMean. The null
     * argument is left as is, and the alternative is two-sided.
     */
    private SuggestCards.SuggestedCard suggestTZTest(SniffedVariable sniffed, double hypothesisMean) {
        TZTest1SampCard card = new TZTest1SampCard(
                Suggester.toContinuousVariable(sniffed),
                hypothesisMean,
                null,
                AlternativeHypothesis.TWO_SIDED);
        return new SuggestCards.SuggestedCard("Student test", card);
    }
}
