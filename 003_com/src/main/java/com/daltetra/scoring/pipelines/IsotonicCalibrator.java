/*
 * Looks up the calibration map's points for the class and interpolates the score linearly between
 * the two nearest x values. Scores outside the x range take the end y values.
 */
package com.daltetra.scoring.pipelines;

import java.util.Arrays;

/**
 * Isotonic calibration: the map of class i is the piecewise-linear function through the points
 * (x[i][k], y[i][k]), x ascending, constant beyond its ends.
 */
public class IsotonicCalibrator extends AbstractCalibrator {
    private static final long serialVersionUID = 0L;

    private final double[][] x;
    private final double[][] y;

    public IsotonicCalibrator(double[][] x, double[][] y, boolean fromProba) {
        super(fromProba);
        // Only the array counts are checked. Each x[i] also needs a y[i] of the same length, at
        // least one point, and ascending values for the binary search.
        if (x.length != y.length) {
            throw new IllegalArgumentException("Isotonic calibration needs as many x as y arrays");
        }
        this.x = x;
        this.y = y;
    }

    @Override
    protected double calibrate(int mapIndex, double score) {
        double[] xs = x[mapIndex];
        double[] ys = y[mapIndex];
        if (score <= xs[0]) {
            return ys[0];
        }
        if (score >= xs[xs.length - 1]) {
            return ys[ys.length - 1];
        }
        int i = Arrays.binarySearch(xs, score);
        if (i >= 0) {
            return ys[i];
        }
        // Insertion point example: for xs [0, 0.5, 1], ys [0, 0.4, 1] and score 0.75, binarySearch
        // returns -3, so hi = 2 and lo = 1. The result is 0.4 + 0.6 * 0.25 / 0.5 = 0.7.
        int hi = -i - 1;
        int lo = hi - 1;
        return ys[lo] + (ys[hi] - ys[lo]) * (score - xs[lo]) / (xs[hi] - xs[lo]);
    }

    @Override
    protected int getNumMaps() {
        return x.length;
    }
}
