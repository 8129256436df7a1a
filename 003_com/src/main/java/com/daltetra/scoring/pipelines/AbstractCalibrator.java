package com.daltetra.scoring.pipelines;

import java.io.Serializable;

/**
 * Turns the per-class scores of a classifier (its probabilities, or its decision function) into
 * calibrated probabilities. A binary model has one calibration map, applied to the score of the
 * positive class; a multiclass model has one map per class, and the calibrated values are then
 * normalized to sum to 1.
 */
public abstract class AbstractCalibrator implements Serializable {
    private static final long serialVersionUID = 0L;

    protected final boolean fromProba;
    /**
     * Set for models that score in 32-bit floats: scores are rounded to floats before calibration.
     */
    public boolean expects32BitFloat = false;

    protected AbstractCalibrator(boolean fromProba) {
        this.fromProba = fromProba;
    }

    /** Whether the calibration applies to probabilities rather than to the decision function. */
    public boolean isFromProba() {
        return fromProba;
    }

    /** The calibration map of the given class applied to a score. */
    protected abstract double calibrate(int mapIndex, double score);

    protected abstract int getNumMaps();

    public double[] getCalibratedProbabilities(double[] scores) {
        if (getNumMaps() == 1 && scores.length == 2) {
            double p = clip(calibrate(0, round(scores[1])));
            return new double[]{1. - p, p};
        }
        double[] ret = new double[scores.length];
        double sum = 0.;
        for (int i = 0; i < scores.length; i++) {
            ret[i] = clip(calibrate(i, round(scores[i])));
            sum += ret[i];
        }
        for (int i = 0; i < ret.length; i++) {
            // All-zero calibrated values give the uniform distribution
            ret[i] = sum > 0 ? ret[i] / sum : 1. / ret.length;
        }
        return ret;
    }

    private double round(double score) {
        return expects32BitFloat ? (float) score : score;
    }

    private static double clip(double p) {
        return Math.max(0., Math.min(1., p));
    }
}
