/*
 * Holds one variable's sniffed statistics, filled in by other code through public fields, the
 * markAs methods and setShapiroResult. Predicates such as isLikelyNumerical, isLikelyCategorical
 * and isLikelyIndicator combine the numeric and temporal flags with cardinality thresholds of 1, 5
 * and 50, plus 95% of totalCount. Suggesters rely on these predicates. cardinality and nbEmpty are
 * boxed and read through unboxing, so they must be set before the predicates that use them. The
 * three scores are combined in getInterestScore, and series identifiers are kept as a set of other
 * SniffedVariable instances.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.bivariate.Spearman;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution;
import com.daltetra.dip.eda.compute.computations.univariate.GuessTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova;
import com.daltetra.dip.eda.compute.computations.univariate.Shapiro;
import com.daltetra.dip.eda.compute.distributions.Distribution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

// Represents a variable with all characteristics we sniff on it.
// These characteristics are computed as Stats of different types
// (bivariate, univariate, ...) and we store the computed metrics here
// so we can map them to card suggestions more easily (and keep a simple interface)
public class SniffedVariable {
    public final String name;

    /**
     * Denominator of getUnavailableDataRatio and base of the 95% test in hasHighCardinality.
     */
    public long totalCount;

    /**
     * Number of distinct values, compared against 1 (constant), 5 (very low), 50 (low) and 95% of
     * totalCount (high).
     */
    public Long cardinality;

    /**
     * Preferred over nbEmpty when computing the unavailable ratio.
     */
    @Nullable
    public Long nbMissing;

    public Long nbEmpty;

    @Nullable
    public Double min;

    @Nullable
    public Double max;

    @Nullable
    public Double mean;

    @Nullable
    public Double stdDev;

    @Nullable
    public Double entropy;

    /**
     * Value strings mapped to counts. The keys drive isLikelyIndicator and become group labels in
     * the suggesters.
     */
    public Map<String, Long> top5values = new LinkedHashMap<>();

    public Map<String, Chi2IndTest.Chi2IndTestResult> chi2tests = new LinkedHashMap<>();

    public Map<String, Spearman.SpearmanResult> spearmanTests = new LinkedHashMap<>();

    public Map<String, OneWayAnova.OneWayAnovaResult> oneWayAnovaTests = new LinkedHashMap<>();

    public Map<Distribution, FitDistribution.FitDistributionResult> fitDistributionResults = new LinkedHashMap<>();

    public Shapiro.ShapiroResult shapiroResult;

    public GuessTimeStep.GuessTimeStepResult guessTimeStepResult;

    public MatchTimeStep.MatchTimeStepResult matchTimeStepResult;

    /**
     * SniffedVariable does not override equals or hashCode, so membership is by instance, and
     * adding the same instance twice keeps one entry.
     */
    private final Set<SniffedVariable> seriesIdentifiers = new HashSet<>();

    // True if sniff stats have found that values are numerical
    private boolean holdsNumericalValues = false;
    // True if sniff stats have found that values can be parsed as date
    private boolean holdsTemporalValues = false;

    // has the user explicitly selected the variable in the UI?
    private final boolean isSelected;

    // Sniffed scores.

    public double individualScore;
    /**
     * Weighted twice as heavily as individualScore in getInterestScore.
     */
    public double correlationScore;
    public double timeSeriesScore;

    public List<String> scoreExplanations = new ArrayList<>();

    public SniffedVariable(String name, boolean isSelected, long totalCount) {
        this.name = name;
        this.isSelected = isSelected;
        this.totalCount = totalCount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void markAsNumerical() {
        holdsNumericalValues = true;
    }

    public boolean holdsNumericalValues() {
        return holdsNumericalValues;
    }

    public void markAsTemporal() {
        holdsTemporalValues = true;
    }

    public void unMarkAsTemporal() {
        holdsTemporalValues = false;
    }

    public boolean holdsTemporalValues() {
        return holdsTemporalValues;
    }

    /**
     * The numeric flag alone is not enough: a numeric variable with 12 distinct values is not
     * likely numerical, but it is likely categorical.
     */
    public boolean isLikelyNumerical() {
        return holdsNumericalValues && !hasLowCardinality();
    }

    public boolean isLikelyCategorical() {
        // Unflagged variables are categorical, and any variable with 50 or fewer distinct values
        // is too. Example: a temporal variable with 30 distinct values counts as categorical.
        return ! (holdsNumericalValues || holdsTemporalValues) || hasLowCardinality();
    }

    public boolean isSeriesIdCandidate() {
        return !holdsTemporalValues && cardinality > 1 && hasLowCardinality();
    }

    public boolean hasEmptyValues() {
        return nbEmpty > 0;
    }

    // Returns the ratio of values that are empty or missing
    public double getUnavailableDataRatio() {
        // nbMissing wins when set. Example: nbMissing 20 and totalCount 200 give 0.1. A negative
        // count or a totalCount of 0 gives NaN.
        Long nbUnavailable = nbMissing == null ? nbEmpty : nbMissing;
        if (nbUnavailable >= 0 && totalCount > 0) {
            return (double) nbUnavailable / totalCount;
        } else {
            return Double.NaN;
        }
    }

    public boolean isLikelyIndicator() {
        // A constant variable is never an indicator, even if its only value is 1. Example: top5
        // keys "0", "1" and "" give true, because the blank key is dropped and "0" and "1" parse
        // into the set. A key "2" gives false.
        if (!holdsNumericalValues || isConstant()) {
            return false;
        }

        // We are pretty strict here.
        // We only check top5values for being subset of {0, 1}

        Set<Double> indicatorValues = Stream.of(0d, 1d).collect(Collectors.toSet());
        return top5values.keySet().stream().
                filter(value -> !StringUtils.isBlank(value)).
                map(Double::parseDouble).
                allMatch(indicatorValues::contains);
    }

    public void setShapiroResult(Shapiro.ShapiroResult shapiroResult) {
        this.shapiroResult = shapiroResult;
    }

    public boolean hasSignificantShapiroStatistic() {
        if (shapiroResult == null) {
            return false;
        }

        // Without a Shapiro result this is false. Otherwise the statistic must reach 0.99.
        return shapiroResult.statistic >= 0.99;
    }

    public boolean isConstant() {
        return cardinality == 1;
    }

    public boolean isLikelyAnIdentifier() {
        String lowerCaseName = name.toLowerCase(Locale.ENGLISH);
        // Example: "userId" lowercases to "userid", which ends with "id", so it is an identifier
        // when cardinality is high.
        return hasHighCardinality() && (lowerCaseName.startsWith("id") || lowerCaseName.endsWith("id"));
    }

    public boolean hasLowCardinality() {
        return cardinality <= 50;
    }

    public boolean hasVeryLowCardinality() {
        return cardinality <= 5;
    }

    public boolean hasHighCardinality() {
        // With 1000 rows, at least 950 distinct values are needed. With 100 rows or fewer, this is
        // always false.
        return totalCount > 100 && cardinality >= 0.95 * totalCount;
    }

    public boolean hasSignificantStandardDeviation() {
        if (stdDev == null || min == null || max == null) {
            return false;
        }
        // Example: min 0 and max 100 need a standard deviation above 5. Any missing statistic
        // gives false.
        return stdDev > 0.05 * Math.abs(max - min);
    }

    /**
     * Example: a mean of 0.4 with a standard deviation of 0.1 is 0.4 away from 0, which exceeds
     * 0.3, so it is not centered there. A missing mean or standard deviation gives false.
     */
    public boolean looksCenteredAround(double targetMean) {
        if (mean == null || stdDev == null) {
            return false;
        }

        // Check that mean and targetMean are at most 3 std dev apart
        return Math.abs(mean - targetMean) <= 3 * stdDev;
    }

    public double getInterestScore() {
        // Example: individual 1, correlation 0.5 and time series 0 give 2 × 0.5 + 1 = 2.
        return 2 * (correlationScore + timeSeriesScore) + individualScore;
    }

    public List<Distribution> getGoodDistributionFits() {
        // Keeps the iteration order of fitDistributionResults.
        return fitDistributionResults.entrySet().stream().
                filter(it -> isAGoodFit(it.getValue())).
                map(Map.Entry::getKey).
                collect(Collectors.toList());
    }

    private boolean isAGoodFit(FitDistribution.FitDistributionResult result) {
        // A fit is good when its KS test p-value is above a small threshold
        if (result.test == null || result.test.test.ks == null) {
            return false;
        }
        // A fit with no test or no KS result is treated as not good.
        return result.test.test.ks.pvalue > 0.0005;
    }

    public void addSeriesIdentifier(SniffedVariable variable) {
        seriesIdentifiers.add(variable);
    }

    public boolean hasSeriesIdentifier(SniffedVariable variable) {
        return seriesIdentifiers.contains(variable);
    }

    public List<SniffedVariable> getSeriesIdentifiers() {
        // Returns a new list, so changes by the caller leave the set untouched. Order follows the
        // set's iteration and is not insertion order.
        return new ArrayList<>(seriesIdentifiers);
    }

    public List<String> getSeriesIdentifierNames() {
        return seriesIdentifiers.stream().map(v -> v.name).collect(Collectors.toList());
    }
}
