/*
 * Calibrates scores through a logistic curve whose slope and offset are chosen per map, one map
 * per coefficient pair.
 */
package com.daltetra.scoring.pipelines;

/**
 * Platt scaling: a score s of class i becomes 1 / (1 + exp(a[i] * s + b[i])).
 */
public class SigmoidCalibrator extends AbstractCalibrator {
    private static final long serialVersionUID = 0L;

    private final double[] a;
    private final double[] b;

    public SigmoidCalibrator(double[] a, double[] b, boolean fromProba) {
        super(fromProba);
        // Both arrays are read at the same map index, so unequal lengths are rejected here.
        if (a.length != b.length) {
            throw new IllegalArgumentException("Sigmoid calibration needs as many a as b coefficients");
        }
        this.a = a;
        this.b = b;
    }

    @Override
    protected double calibrate(int mapIndex, double score) {
        // Example: a = -2, b = 0, score 0.5 gives exp(-1) ≈ 0.368 and about 0.731.
        return 1. / (1. + Math.exp(a[mapIndex] * score + b[mapIndex]));
    }

    @Override
    protected int getNumMaps() {
        return a.length;
    }
}
