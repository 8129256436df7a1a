/*
 * Offers curve-fitting cards when exactly two variables are selected and both look numerical; any
 * other selection yields no cards. It returns two cards, one per direction, so each variable is
 * tried as the function of the other, and both cards get the same pair of polynomial curves.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.curves.Curve;
import com.daltetra.dip.eda.compute.curves.PolynomialCurve;
import com.daltetra.dip.eda.worksheets.cards.FitCurveCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FitCurveSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        if (sniffedVariables.size() != 2) {
            return Collections.emptyList();
        }
        if (!sniffedVariables.stream().allMatch(SniffedVariable::isLikelyNumerical)) {
            return Collections.emptyList();
        }

        Variable firstVariable = Suggester.toContinuousVariable(sniffedVariables.get(0));
        Variable secondVariable = Suggester.toContinuousVariable(sniffedVariables.get(1));

        // The order is fixed: the first card fits the second variable against the first, the
        // second card the reverse.
        return Arrays.asList(
                suggestFitCurve(firstVariable, secondVariable),
                suggestFitCurve(secondVariable, firstVariable));
    }

    private SuggestCards.SuggestedCard suggestFitCurve(Variable xVariable, Variable yVariable) {
        // A new list is built for each card, so the two cards never share curve objects.
        List<Curve> curves = Arrays.asList(
                new PolynomialCurve(1),
                new PolynomialCurve(2));
        FitCurveCard card = new FitCurveCard(xVariable, yVariable, curves);
        // For x named "age" and y named "height" the title reads "Fit height = f(age)".
        String cardName = String.format("Fit %s = f(%s)", yVariable.name, xVariable.name);
        return new SuggestCards.SuggestedCard(cardName, card);
    }
}
