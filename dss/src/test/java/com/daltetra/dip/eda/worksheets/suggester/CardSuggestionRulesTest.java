/*
 * Builds sniffed variables by hand and checks the interest scorer and four suggesters on them.
 * numerical makes a numerical variable of 100 values with a given cardinality and missing count,
 * counting each missing value as empty as well. constant makes a variable whose single value is 7,
 * with zero spread. fit turns kernel JSON with a chosen Kolmogorov-Smirnov p-value into a
 * distribution fit result. names reduces a list of suggestions to their card names, in order.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution;
import com.daltetra.dip.eda.compute.distributions.Exponential;
import com.daltetra.dip.eda.compute.distributions.Normal;
import com.daltetra.dip.eda.worksheets.cards.CorrelationMatrixCard;
import com.daltetra.dip.eda.worksheets.cards.PCACard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;
import com.daltetra.dip.utils.JSON;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The card suggestions: the sniffed variables of a sample (their statistics come from the kernel) are scored by
 * interest, then each suggester proposes its cards for the selection.
 */
class CardSuggestionRulesTest {

    static SniffedVariable numerical(String name, long cardinality, long missing) {
        // Out of 100 values, 50 missing leaves the 0.5 share of available data used in the scoring
        // test.
        SniffedVariable v = new SniffedVariable(name, true, 100);
        v.markAsNumerical();
        v.cardinality = cardinality;
        v.nbMissing = missing;
        v.nbEmpty = missing;
        return v;
    }

    static SniffedVariable constant() {
        SniffedVariable k = numerical("k", 1, 0);
        k.mean = k.min = k.max = 7.0;
        k.stdDev = 0.0;
        return k;
    }

    static List<String> names(List<SuggestCards.SuggestedCard> cards) {
        return cards.stream().map(c -> c.name).collect(Collectors.toList());
    }

    static FitDistribution.FitDistributionResult fit(double ksPvalue) {
        return JSON.parse("{\"type\":\"fit_distribution\",\"test\":{\"type\":\"test_distribution\",\"test\":{\"ks\":{\"statistic\":0.1,\"pvalue\":"
                + ksPvalue + "}}}}", ComputationResult.class).as(FitDistribution.FitDistributionResult.class);
    }

    @Test
    void aConstantColumnAloneScoresZeroAndNotNaN() {
        // The only variable has zero spread, and there is no other score to normalise by; both of
        // its scores must still come out as 0.0.
        SuggestCards.SuggestedVariable k = new VariableInterestScorer(List.of(constant())).score().get(0);
        assertEquals(0.0, k.individualScore);
        assertEquals(0.0, k.totalScore);
        // With cardinality 1 the constant column is typed categorical, even though it was marked
        // numerical.
        assertEquals(Variable.Type.CATEGORICAL, k.type);
    }

    @Test
    void missingValuesLowerTheScoreAndTheBestVariableScoresOne() {
        List<SuggestCards.SuggestedVariable> scored = new VariableInterestScorer(List.of(
                numerical("full", 80, 0), numerical("half", 80, 50), constant())).score();
        // full: 2 for its available data + 1 as numerical; half: 2 * 0.5 + 1; both normalized by the best, 3.
        assertEquals(1.0, scored.get(0).totalScore);
        assertEquals(2.0 / 3, scored.get(1).totalScore, 1e-9);
        // The constant column stays at 0 after normalisation, as 0/3 = 0.
        assertEquals(0.0, scored.get(2).totalScore);
        // A numerical variable with cardinality 80 is typed continuous.
        assertEquals(Variable.Type.CONTINUOUS, scored.get(0).type);
    }

    @Test
    void twoNumericalColumnsGetACorrelationMatrixAndAPcaAndACategoricalOneCancelsThem() {
        List<SuggestCards.SuggestedCard> cards = new MultivariateSuggester().suggestCards(List.of(numerical("x", 80, 0), numerical("y", 80, 0)));
        assertEquals(List.of("Correlation matrix", "PCA"), names(cards));
        // The suggested correlation metric is Spearman, not Pearson.
        assertEquals(CorrelationMatrixCard.CorrelationMetric.SPEARMAN, ((CorrelationMatrixCard) cards.get(0).card).metric);
        // The PCA card takes both numerical columns, x and y.
        assertEquals(2, ((PCACard) cards.get(1).card).columns.size());

        SniffedVariable city = new SniffedVariable("city", true, 100);
        city.cardinality = 4L;
        // A variable never marked numerical, here with cardinality 4, is enough to remove both
        // multivariate cards.
        assertTrue(new MultivariateSuggester().suggestCards(List.of(numerical("x", 80, 0), city)).isEmpty());
    }

    @Test
    void aSingleNumericalColumnGetsNoCorrelationMatrix() {
        // With one numerical column, the only suggestion is the univariate analysis.
        assertEquals(List.of("Univariate analysis on all variables"),
                names(new NoSelectionSuggester().suggestCards(List.of(numerical("x", 80, 0)))));
    }

    @Test
    void onlyTheDistributionsThatFitWellAreSuggested() {
        SniffedVariable x = numerical("x", 80, 0);
        x.fitDistributionResults.put(new Normal(), fit(0.3));
        x.fitDistributionResults.put(new Exponential(), fit(0.0001));
        // Normal at p 0.3 is kept and exponential at 0.0001 is dropped, so the cut-off lies
        // between those two values.
        assertEquals(List.of("Fit normal distribution"), names(new FitDistributionSuggester().suggestCards(List.of(x))));

        // Replacing the normal fit with p 0.0004 drops it too, so the cut-off is above 0.0004 and
        // at most 0.3.
        x.fitDistributionResults.put(new Normal(), fit(0.0004));
        assertTrue(new FitDistributionSuggester().suggestCards(List.of(x)).isEmpty());
    }

    @Test
    void aColumnWithEmptyValuesAlsoGetsAHistogramWithoutThem() {
        SniffedVariable city = new SniffedVariable("city", true, 100);
        city.cardinality = 4L;
        city.nbEmpty = 10L;
        // The order of the list is asserted. Ten empty values in the four-valued city column add
        // the histogram without empty values, placed right after the plain histogram.
        assertEquals(List.of("Histogram", "Histogram without empty values", "Summary stats", "Frequency table"),
                names(new UnivariateSuggester().suggestCards(List.of(city))));
    }
}
