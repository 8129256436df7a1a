package com.daltetra.dip.populardatasets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * Detects whether a dataset is trending by fitting the number of creations per time window
 * (window 0 being the most recent) on a 2nd-order polynomial curve.
 */
public class TrendingDetector {
    private final long now;
    private final long windowSize;
    // Window abscissa compared with the extremum of the fitted parabola
    private final double recentTrendTolerance;
    // If |a| is inferior to this threshold, we consider the curve pseudo-linear
    private final double trendPseudoLinearQuadraticThreshold;
    // A pseudo-linear curve whose slope is below this threshold is considered trending
    private final double trendPseudoLinearSlopeThreshold;

    private final int[] creationsByWindow;

    public TrendingDetector(long now, long windowSize, double recentTrendTolerance, double trendPseudoLinearQuadraticThreshold, double trendPseudoLinearSlopeThreshold, int maxWindowCount) {
        this.now = now;
        this.windowSize = windowSize;
        this.recentTrendTolerance = recentTrendTolerance;
        this.trendPseudoLinearQuadraticThreshold = trendPseudoLinearQuadraticThreshold;
        this.trendPseudoLinearSlopeThreshold = trendPseudoLinearSlopeThreshold;

        this.creationsByWindow = new int[maxWindowCount];
        reset();
    }

    public void reset() {
        Arrays.fill(creationsByWindow, 0);
    }

    /**
     * Counts a creation in its window, if within the tracked windows.
     * @return window index (0 being the most recent)
     */
    public int addCreationDate(long timestamp) {
        // Example: now=100, windowSize=10 and timestamp=75 give window 2. Math.toIntExact throws
        // ArithmeticException if the index overflows an int. Indices past the tracked windows are
        // returned but not counted.
        int windowId = Math.toIntExact((now - timestamp) / windowSize);
        if (windowId < creationsByWindow.length) {
            creationsByWindow[windowId]++;
        }
        return windowId;
    }

    private List<WeightedObservedPoint> prepareNoTailList() {
        // Every point has the same weight; the empty windows older than the oldest non-empty one are dropped
        int lastNonZeroIdx = -1;
        for (int i = 0; i < creationsByWindow.length; i++) {
            if (creationsByWindow[i] > 0) {
                lastNonZeroIdx = i;
            }
        }

        // Returns an empty list when every window is zero.
        List<WeightedObservedPoint> preprocessedValues = new ArrayList<>(lastNonZeroIdx + 1);
        for (int i = 0; i <= lastNonZeroIdx; i++) {
            preprocessedValues.add(new WeightedObservedPoint(1.0, i, creationsByWindow[i]));
        }
        return preprocessedValues;
    }

    public boolean isTrending() {
        List<WeightedObservedPoint> preprocessedValues = prepareNoTailList();
        if (preprocessedValues.size() < 3) {
            // Not enough windows to fit a parabola
            return false;
        }

        PolynomialCurveFitter fitter = PolynomialCurveFitter.create(2);
        // Coefficients are in increasing degree order: coeffs[0] + coeffs[1]·x + coeffs[2]·x².
        double[] coeffs = fitter.fit(preprocessedValues);
        if (Math.abs(coeffs[2]) < trendPseudoLinearQuadraticThreshold) {
            // Pseudo-linear curve: as window 0 is the most recent, a negative slope means creations increase over time
            return coeffs[1] < trendPseudoLinearSlopeThreshold;
        }

        // Extremum of the parabola
        // 2a x + b = 0
        // x = -b / 2a
        double extremumAbciss = -coeffs[1] / (2 * coeffs[2]);
        // If a > 0, the parabola has a minimum. It is trending when that minimum lies at or beyond
        // the tolerance, so counts rise toward window 0. If a < 0, the parabola has a maximum. It
        // is trending when that peak lies at or before the tolerance, i.e. among recent windows.
        return coeffs[2] > 0 ? extremumAbciss >= recentTrendTolerance : extremumAbciss <= recentTrendTolerance;
    }
}
