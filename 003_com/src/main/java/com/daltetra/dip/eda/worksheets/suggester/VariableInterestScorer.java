/*
 * Scores how interesting each sniffed variable is and returns one suggested variable per input, in
 * input order. score() first writes individual, time-series and correlation scores onto each
 * SniffedVariable, then divides each kind by its largest value, then builds the suggestions from
 * the mutated variables and normalizes their total scores the same way. The order matters:
 * time-series bonuses are added after the individual score is reset, and totals are read only
 * after the three component scores are normalized. Correlation and time-series checks compare each
 * variable against the subset marked as selected, fixed when the scorer is built.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.distributions.Distribution;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.CategoricalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.NumericalHistogramCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Compute ad-hoc interestingness scores for variables.
 */
public class VariableInterestScorer {

    private final List<SniffedVariable> sniffedVariables;
    /**
     * Selected subset and its names are computed once in the constructor, so later selection
     * changes are not seen by this scorer.
     */
    private final List<SniffedVariable> selectedSniffedVariables;
    private final List<String> selectedVariableNames;

    public VariableInterestScorer(List<SniffedVariable> sniffedVariables) {
        this.sniffedVariables = sniffedVariables;
        this.selectedSniffedVariables = sniffedVariables.stream().filter(SniffedVariable::isSelected).collect(Collectors.toList());
        this.selectedVariableNames = selectedSniffedVariables.stream().map(it -> it.name).collect(Collectors.toList());
    }

    /**
     * @return one suggested variable per sniffed variable, with scores normalized by their maximum.
     */
    public List<SuggestCards.SuggestedVariable> score() {
        // Starting at -1 means the first variable's score, which is at least 0, always replaces
        // it.
        double maxIndividualScore = -1.0;
        double maxCorrelationScore = -1.0;
        double maxTimeSeriesScore = -1.0;

        for (SniffedVariable variable: sniffedVariables) {
            // computeIndividualScore resets individualScore to 0, which is why the time-series
            // bonuses, added to individualScore, must come after it or they would be wiped.
            computeIndividualScore(variable);
            computeTimeSeriesScore(variable);  // must be done after individual scores

            computeCorrelationScore(variable);

            // keep track of max scores to normalize them later
            if (variable.individualScore > maxIndividualScore) {
                maxIndividualScore = variable.individualScore;
            }

            if (variable.correlationScore > maxCorrelationScore) {
                maxCorrelationScore = variable.correlationScore;
            }

            if  (variable.timeSeriesScore > maxTimeSeriesScore) {
                maxTimeSeriesScore = variable.timeSeriesScore;
            }
        }

        // normalize individual, correlation and time series scores
        for (SniffedVariable variable: sniffedVariables) {
            // Guarded so that when every score is 0, or the list is empty, nothing is divided by
            // zero. Example: max 3.3 and a score of 1.65 becomes 0.5.
            if (maxIndividualScore > 0) {
                variable.individualScore /= maxIndividualScore;
            }

            if (maxCorrelationScore > 0) {
                variable.correlationScore /= maxCorrelationScore;
            }

            if (maxTimeSeriesScore > 0) {
                variable.timeSeriesScore /= maxTimeSeriesScore;
            }
        }

        double maxTotalScore = -1.0;
        List<SuggestCards.SuggestedVariable> suggestedVariables = new ArrayList<>(sniffedVariables.size());
        for (SniffedVariable variable: sniffedVariables) {
            // Built only after the normalization above, so the suggestion carries normalized
            // individual scores.
            SuggestCards.SuggestedVariable suggestedVariable = buildSuggestedVariable(variable);
            suggestedVariables.add(suggestedVariable);
            if (suggestedVariable.totalScore > maxTotalScore) {
                maxTotalScore = suggestedVariable.totalScore;
            }
        }
        // normalize total score
        for (SuggestCards.SuggestedVariable variable: suggestedVariables) {
            // Same guard as above: a max of 0 leaves all totals unchanged.
            if (maxTotalScore > 0) {
                variable.totalScore /= maxTotalScore;
            }
        }
        return suggestedVariables;
    }

    private SuggestCards.SuggestedVariable buildSuggestedVariable(SniffedVariable variable) {
        UnivariateCard card;
        // Numerical variables get a histogram-only card, without the box plot; all others get a
        // categorical histogram.
        if (variable.isLikelyNumerical()) {
            card = new NumericalHistogramCard().withShowHistogram(true).withShowBoxPlot(false);
            card.column = new Variable(variable.name, Variable.Type.CONTINUOUS);
        } else {
            card = new CategoricalHistogramCard();
            card.column = new Variable(variable.name, Variable.Type.CATEGORICAL);
        }

        SuggestCards.SuggestedVariable suggestedVariable = new SuggestCards.SuggestedVariable();
        suggestedVariable.name = variable.name;
        suggestedVariable.type = variable.isLikelyNumerical() ? Variable.Type.CONTINUOUS : Variable.Type.CATEGORICAL;
        suggestedVariable.card = card;
        suggestedVariable.individualScore = variable.individualScore;
        suggestedVariable.totalScore = variable.getInterestScore();
        // The same explanations list object is assigned, so later additions to one show in the
        // other.
        suggestedVariable.explanations = variable.scoreExplanations;

        return suggestedVariable;
    }

    private void computeIndividualScore(SniffedVariable variable) {
        // Each early return below leaves the score at 0: constant values, identifier-like
        // categoricals, or high-cardinality categoricals.
        variable.individualScore = 0.0;

        if (variable.isConstant()) return;

        if (variable.isLikelyCategorical()) {
            if (variable.isLikelyAnIdentifier()) {
                variable.scoreExplanations.add("Likely an identifier");
                return;
            }

            if (variable.hasHighCardinality()) return;
        }

        // Temporal variables get a flat 1.0 and skip every later bonus.
        if (variable.holdsTemporalValues()) {
            variable.individualScore += 1.0;
            variable.scoreExplanations.add("Holds temporal values");
            return;
        }

        // Rewards completeness: 10% unavailable data gives 2 * 0.9 = 1.8. A numerical variable
        // with entropy 3 then reaches 1.8 + 0.5 + 1.0 = 3.3 before the other bonuses.
        variable.individualScore += 2 * (1.0 - variable.getUnavailableDataRatio());

        // Entropy up to 4 gives +0.5, above 4 up to 5 gives +0.1, and above 5 or null gives
        // nothing.
        if (variable.entropy != null) {
            if (variable.entropy <= 4) {
                variable.individualScore += 0.5;
            } else if (variable.entropy <= 5) {
                variable.individualScore += 0.1;
            }
        }

        // The cardinality bonus applies only to variables that are categorical and not also
        // numerical.
        if (variable.isLikelyCategorical() && !variable.isLikelyNumerical()) {
            if (variable.hasVeryLowCardinality()) {
                variable.individualScore += 2;
            } else if (variable.hasLowCardinality()) {
                variable.individualScore += 1;
            }
        }

        if (variable.isLikelyNumerical()) {
            variable.individualScore += 1.0;

            if (variable.hasSignificantStandardDeviation()) {
                variable.individualScore += 0.5;
            }

            if (variable.hasSignificantShapiroStatistic()) {
                variable.individualScore += 2.0;
                variable.scoreExplanations.add("May be normally distributed");
            }
        }

        // Any good fit earns the same +2.0, however many distributions fit.
        List<Distribution> goodDistributionFits = variable.getGoodDistributionFits();
        if (!goodDistributionFits.isEmpty()) {
            variable.individualScore += 2.0;
            variable.scoreExplanations.add("May follow a known distribution");
        }
    }

    /**
     * This method leaves timeSeriesScore at 0 and adds its bonuses to individualScore instead.
     */
    private void computeTimeSeriesScore(SniffedVariable variable) {
        variable.timeSeriesScore = 0.0;

        // A numerical variable gains 1 if any selected variable is temporal, and a temporal one
        // gains 1 if any selected variable is numerical; a variable holding both can gain 2, and
        // the match may be the variable itself if it is selected.
        boolean qualifiesAsSeriesValues = variable.holdsNumericalValues() &&
                selectedSniffedVariables.stream().anyMatch(SniffedVariable::holdsTemporalValues);
        if (qualifiesAsSeriesValues) {
            variable.individualScore += 1;
        }

        boolean qualifiesAsSeriesTimestamps = variable.holdsTemporalValues() &&
                selectedSniffedVariables.stream().anyMatch(SniffedVariable::holdsNumericalValues);
        if (qualifiesAsSeriesTimestamps) {
            variable.individualScore += 1;
        }

    }

    private void computeCorrelationScore(SniffedVariable variable) {
        variable.correlationScore = 0.0;

        double significantSpearmanScore = 0.0;
        int spearmanCount = 0;

        double significantChi2Score = 0.0;
        int chi2Count = 0;

        double significantAnovaScore = 0.0;
        int anovaCount = 0;

        // use multiple correlation tests, possibly for different pairs of variables
        for (String selectedName: selectedVariableNames) {
            if (variable.spearmanTests.containsKey(selectedName)) {
                double pvalue = variable.spearmanTests.get(selectedName).pvalue;

                // p below 0.05 scores 1.0, below 0.2 scores 0.5, below 0.6 scores 0.1, and 0.6 or
                // above scores nothing but still counts toward the average.
                if (pvalue < 0.05) {
                    significantSpearmanScore += 1.0;
                } else if (pvalue < 0.2) {
                    significantSpearmanScore += 0.5;
                } else if (pvalue < 0.6) {
                    significantSpearmanScore += 0.1;
                }

                // Only p below 0.2 earns an explanation, so weak 0.1 contributions stay silent.
                if (pvalue < 0.2) {
                    variable.scoreExplanations.add(String.format("Seems correlated to %s (Spearman test)", selectedName));
                }

                ++spearmanCount;
            }

            if (variable.chi2tests.containsKey(selectedName)) {
                double pvalue = variable.chi2tests.get(selectedName).pvalue;

                if (pvalue < 0.05) {
                    significantChi2Score += 1.0;
                } else if (pvalue < 0.2) {
                    significantChi2Score += 0.5;
                } else if (pvalue < 0.6) {
                    significantChi2Score += 0.1;
                }

                if (pvalue < 0.2) {
                    variable.scoreExplanations.add(String.format("Seems correlated to %s (Chi2 test)", selectedName));
                }

                ++chi2Count;
            }

            if (variable.oneWayAnovaTests.containsKey(selectedName)) {
                double pvalue = variable.oneWayAnovaTests.get(selectedName).pvalue;

                if (pvalue < 0.05) {
                    significantAnovaScore += 1.0;
                } else if (pvalue < 0.2) {
                    significantAnovaScore += 0.5;
                } else if (pvalue < 0.6) {
                    significantAnovaScore += 0.1;
                }

                if (pvalue < 0.2) {
                    variable.scoreExplanations.add(String.format("Seems correlated to %s (One-way ANOVA test)", selectedName));
                }

                ++anovaCount;
            }
        }

        // add the average score of each kind of test
        if (spearmanCount > 0) {
            // Averaging each kind keeps its share at most 1.0, so the correlation score ranges
            // from 0 to 3 before normalization.
            variable.correlationScore += significantSpearmanScore / spearmanCount;
        }
        if (chi2Count > 0) {
            variable.correlationScore += significantChi2Score / chi2Count;
        }
        if (anovaCount > 0) {
            variable.correlationScore += significantAnovaScore / anovaCount;
        }
    }
}
