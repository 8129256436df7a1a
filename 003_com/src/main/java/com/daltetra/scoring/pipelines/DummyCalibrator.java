/*
 * Identity calibrator. It overrides getCalibratedProbabilities, so the base class's rounding,
 * clipping and normalization never run.
 */
package com.daltetra.scoring.pipelines;

/**
 * No calibration: the model's probabilities are used as they are.
 */
public class DummyCalibrator extends AbstractCalibrator {
    private static final long serialVersionUID = 0L;

    public DummyCalibrator() {
        super(true);
    }

    @Override
    protected double calibrate(int mapIndex, double score) {
        return score;
    }

    @Override
    protected int getNumMaps() {
        return 0;
    }

    @Override
    public double[] getCalibratedProbabilities(double[] scores) {
        // Returns the same array instance it was given, not a copy.
        return scores;
    }
}
