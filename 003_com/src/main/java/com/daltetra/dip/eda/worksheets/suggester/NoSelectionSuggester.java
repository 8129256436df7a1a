/*
 * Builds the default suggestions shown when no variables are picked, from every sniffed variable.
 * UnivariateAnalysisReport ranks the variables by interest score once, then fills capped lists:
 * the top 100 overall, plus the top 10 numerical, top 10 categorical and top 10 low-cardinality
 * variables, with flags set when a cap is passed. suggestCards reads those lists and checks to
 * choose which univariate and correlation cards to return. Each card method then uses the same
 * data to pick a title.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.CorrelationMatrixCard;
import com.daltetra.dip.eda.worksheets.cards.common.HeatmapParams;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class NoSelectionSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // With no variables, no report is built and no cards are returned.
        if (sniffedVariables.isEmpty()) {
            return Collections.emptyList();
        }

        // Every choice and title below comes from this single report.
        UnivariateAnalysisReport report = new UnivariateAnalysisReport(sniffedVariables);

        // containsOnlyTop10Numerical means there are at most 10 variables and all of them are
        // numerical. In that case the top-100 card would repeat the numerical card, so only the
        // numerical card and, when it qualifies, the matrix are returned. The categorical case
        // works the same way.
        if (report.containsOnlyTop10Numerical()) {
            // A correlation matrix needs at least two numerical variables. With a single numerical
            // variable, only the univariate card is returned.
            if (!report.canSuggestCorrelationMatrix()) {
                return Collections.singletonList(suggestTop10Numerical(report));
            }
            return Arrays.asList(
                    suggestTop10Numerical(report),
                    suggestCorrelationMatrix(report)
            );
        } else if (report.containsOnlyTop10Categorical()) {
            return Collections.singletonList(suggestTop10Categorical(report));
        }

        // In the general case the top-100 card always comes first. The others follow in a fixed
        // order, each one only if its list qualifies.
        List<SuggestCards.SuggestedCard> suggestions = new ArrayList<>();
        suggestions.add(suggestTop100(report));
        if (report.canSuggestTop10Numerical()) {
            suggestions.add(suggestTop10Numerical(report));
        }
        if (report.canSuggestCorrelationMatrix()) {
            suggestions.add(suggestCorrelationMatrix(report));
        }
        if (report.canSuggestTop10Categorical()) {
            suggestions.add(suggestTop10Categorical(report));
        }
        if (report.canSuggestTop10LowCardinality()) {
            suggestions.add(suggestTop10LowCardinality(report));
        }
        return suggestions;
    }

    private SuggestCards.SuggestedCard suggestTop100(UnivariateAnalysisReport report) {
        // With 150 variables, top100 holds 100 of them and the title says "top 100". With 100 or
        // fewer, all of them are in the list.
        String title = report.containsAtMost100()
                ? "Univariate analysis on all variables"
                : "Univariate analysis on the top 100 variables";
        UnivariateHeaderCard card = getAnalysisCard(report.top100);
        return new SuggestCards.SuggestedCard(title, card);
    }

    private SuggestCards.SuggestedCard suggestTop10Numerical(UnivariateAnalysisReport report) {
        String title;
        // The title checks go from most specific to least. With 12 numerical variables, only 10
        // are kept and containsMoreThan10Numerical is set, so the title says "top 10". With 4, the
        // title says "all numerical".
        if (report.containsOnlyTop10Numerical()) {
            title = "Univariate analysis on all variables";
        } else if (report.containsMoreThan10Numerical) {
            title = "Univariate analysis on the top 10 numerical variables";
        } else {
            title = "Univariate analysis on all numerical variables";
        }
        UnivariateHeaderCard card = getAnalysisCard(report.top10Numerical);
        return new SuggestCards.SuggestedCard(title, card);
    }

    private SuggestCards.SuggestedCard suggestTop10Categorical(UnivariateAnalysisReport report) {
        String title;
        if (report.containsOnlyTop10Categorical()) {
            title = "Univariate analysis on all variables";
        } else if (report.containsMoreThan10Categorical) {
            title = "Univariate analysis on the top 10 categorical variables";
        } else {
            title = "Univariate analysis on all categorical variables";
        }
        UnivariateHeaderCard card = getAnalysisCard(report.top10Categorical);
        return new SuggestCards.SuggestedCard(title, card);
    }

    private SuggestCards.SuggestedCard suggestTop10LowCardinality(UnivariateAnalysisReport report) {
        String title = report.containsMoreThan10LowCardinality
                ? "Univariate analysis on the top 10 low cardinality variables"
                : "Univariate analysis on all low cardinality variables";
        UnivariateHeaderCard card = getAnalysisCard(report.top10LowCardinality);
        return new SuggestCards.SuggestedCard(title, card);
    }

    private SuggestCards.SuggestedCard suggestCorrelationMatrix(UnivariateAnalysisReport report) {
        String title;
        if (report.containsOnlyTop10Numerical()) {
            title = "Correlation matrix on all variables";
        } else if (report.containsMoreThan10Numerical) {
            title = "Correlation matrix on the top 10 numerical variables";
        } else {
            title = "Correlation matrix on all numerical variables";
        }
        CorrelationMatrixCard card = new CorrelationMatrixCard(
                report.top10Numerical,
                CorrelationMatrixCard.CorrelationMetric.SPEARMAN,
                new HeatmapParams()
        );
        return new SuggestCards.SuggestedCard(title, card);
    }

    private UnivariateHeaderCard getAnalysisCard(List<Variable> variables) {
        // Sorting by name only changes the display order. Which variables are included was decided
        // earlier, by interest score.
        List<Variable> sortedVariables = variables.stream()
                .sorted(Comparator.comparing(it -> it.name)) // sort alphabetically
                .collect(Collectors.toList());
        boolean allContinuous = sortedVariables.stream().allMatch(Variable::isContinuous);

        UnivariateHeaderCard card = new UnivariateHeaderCard();
        card.xColumns = sortedVariables;
        card.showHistogram = true;
        card.showBoxPlot = true;
        card.showQuantile = true;
        card.showSummary = true;
        card.showFrequencyTable = true;
        // The cumulative distribution view is shown only if every variable is continuous. A single
        // categorical variable in the list turns it off.
        card.showCumulativeDistributionFunction = allContinuous;
        return card;
    }

    /**
     * Each list holds at most its cap and is filled in descending interest order. A sniffed
     * variable can be in several lists, converted differently in each: as a plain, continuous or
     * categorical variable.
     */
    private static class UnivariateAnalysisReport {
        List<Variable> top100 = new ArrayList<>();
        List<Variable> top10Numerical = new ArrayList<>();
        List<Variable> top10Categorical = new ArrayList<>();
        List<Variable> top10LowCardinality = new ArrayList<>();
        boolean containsMoreThan10Numerical = false;
        boolean containsMoreThan10Categorical = false;
        boolean containsMoreThan10LowCardinality = false;

        /**
         * This counts every sniffed variable, not only the ones that make the capped lists. The
         * containsOnly checks compare against it.
         */
        private final int allVariablesCount;
        /**
         * The flag starts true and becomes false only when a categorical variable that is not very
         * low cardinality makes the categorical list. With no categorical variables it stays true,
         * so the low-cardinality card is never suggested.
         */
        private boolean areTop10CategoricalAlsoLowCardinality = true;

        UnivariateAnalysisReport(List<SniffedVariable> sniffedVariables) {
            allVariablesCount = sniffedVariables.size();
            // The sort is descending by interest score. A stream sort on a list is stable, so ties
            // keep the input order.
            List<SniffedVariable> allSorted = sniffedVariables.stream()
                    .sorted(Comparator.comparing(SniffedVariable::getInterestScore).reversed())
                    .collect(Collectors.toList());

            // There is one pass in ranked order, so each list receives its highest-scoring members
            // first.
            for (SniffedVariable sniffed : allSorted) {
                addToTop100(sniffed);
                if (sniffed.holdsNumericalValues()) {
                    addToTop10Numerical(sniffed);
                }
                if (sniffed.isLikelyCategorical()) {
                    addToTop10Categorical(sniffed);
                }
                if (sniffed.hasVeryLowCardinality()) {
                    addToTop10LowCardinality(sniffed);
                }
            }
        }

        /**
         * top10Numerical never exceeds 10, so equality here also means there are at most 10
         * variables.
         */
        boolean containsOnlyTop10Numerical() {
            return allVariablesCount == top10Numerical.size();
        }

        boolean containsOnlyTop10Categorical() {
            return allVariablesCount == top10Categorical.size();
        }

        boolean containsAtMost100() {
            return allVariablesCount <= 100;
        }

        boolean canSuggestTop10Numerical() {
            return top10Numerical.size() > 0;
        }

        boolean canSuggestCorrelationMatrix() {
            return top10Numerical.size() > 1;
        }

        boolean canSuggestTop10Categorical() {
            return top10Categorical.size() > 0;
        }

        /**
         * The low-cardinality card is withheld when every variable on the categorical card is also
         * very low cardinality, since it would largely show the same columns.
         */
        boolean canSuggestTop10LowCardinality() {
            return top10LowCardinality.size() > 0 && !areTop10CategoricalAlsoLowCardinality;
        }

        private void addToTop100(SniffedVariable sniffed) {
            // Variables beyond the 100th are dropped without a flag; containsAtMost100 uses
            // allVariablesCount instead.
            if (top100.size() < 100) {
                top100.add(Suggester.toVariable(sniffed));
            }
        }

        private void addToTop10Numerical(SniffedVariable sniffed) {
            if (top10Numerical.size() < 10) {
                top10Numerical.add(Suggester.toContinuousVariable(sniffed));
            } else {
                // The flag is set by the 11th qualifying variable and by every later one. Only the
                // first 10 are kept.
                containsMoreThan10Numerical = true;
            }
        }

        private void addToTop10Categorical(SniffedVariable sniffed) {
            if (top10Categorical.size() < 10) {
                top10Categorical.add(Suggester.toCategoricalVariable(sniffed));
                // Only variables that actually enter the list affect the flag. Categorical
                // variables past the cap are not checked.
                if (!sniffed.hasVeryLowCardinality()) {
                    areTop10CategoricalAlsoLowCardinality = false;
                }
            } else {
                containsMoreThan10Categorical = true;
            }
        }

        private void addToTop10LowCardinality(SniffedVariable sniffed) {
            // This follows the same pattern as the other lists: the first 10 are kept, and any
            // further one sets containsMoreThan10LowCardinality.
            if (top10LowCardinality.size() < 10) {
                top10LowCardinality.add(Suggester.toCategoricalVariable(sniffed));
            } else {
                containsMoreThan10LowCardinality = true;
            }
        }
    }
}
