/*
 * Estimates a two-dimensional density on a fixed xSteps by ySteps grid as points stream in, with a
 * separate bandwidth per axis. Each added point adds the product of two Gaussian weights to every
 * cell, and getData scales the whole matrix by one over count times both bandwidths.
 */
package com.daltetra.dip.pivot.backend.density;

/**
 * A naive implementation of a KDE with 2 dims.
 * Makes the choice to use a Gaussian kernel to make the code easier.
 *
 */
public class NaiveStreaming2DKDE {

    private double[] stepsMatrix;
    private double xMin;
    private double yMin;
    private int xSteps;
    private int ySteps;
    private double xStepLen;
    private double yStepLen;
    private double[] lambda;
    private int nbValues;
    private MultiplicativeGaussian2DKernel kernel;
    private boolean computed;

    public NaiveStreaming2DKDE(double[] lambda, double xMin, double xMax, double yMin, double yMax, int xSteps, int ySteps) {
        this.kernel = new MultiplicativeGaussian2DKernel();

        assert(lambda.length == 2);
        this.lambda = lambda;

        this.xMin = xMin;
        this.yMin = yMin;
        this.xSteps = xSteps;
        this.ySteps = ySteps;
        this.xStepLen = (xMax-xMin)/xSteps;
        this.yStepLen = (yMax-yMin)/ySteps;

        this.stepsMatrix = new double[xSteps*ySteps];
    }

    public void add(double x, double y) {
        nbValues++;
        for (int xc=0; xc<xSteps; xc++) {
            for (int yc=0; yc<ySteps; yc++) {
                double xV = xMin + xc * xStepLen;
                double yV = yMin + yc * yStepLen;
                double xDist = x - xV;
                double yDist = y - yV;
                double kernelV = kernel.compute(xDist / lambda[0], yDist / lambda[1]);
                // Cells are stored with x varying fastest, the same layout as
                // DoubleDataMatrix.loc; cell (2, 1) on a 4-wide grid sits at index 6.
                stepsMatrix[xc + (yc * xSteps)] += kernelV;
            }
        }

    }

    public double[] getData() {
        // The scaling is applied in place on the first call only, and the same array is returned
        // each time, so callers share it.
        if(!computed) {
            double denom = 1/(nbValues * lambda[0] * lambda[1]);
            for (int i = 0; i < stepsMatrix.length; i++) {
                stepsMatrix[i] *= denom;
            }
            computed = true;
        }
        return stepsMatrix;
    }

}
