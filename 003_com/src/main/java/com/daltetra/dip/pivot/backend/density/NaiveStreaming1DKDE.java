/*
 * Estimates a one-dimensional density on a fixed grid while values stream in: each added value
 * adds a Gaussian weight to every grid point's running sum, so the values themselves are not
 * stored. getData then scales each sum by one over count times bandwidth, in the same order as the
 * positions from getSteps.
 */
package com.daltetra.dip.pivot.backend.density;

import java.util.ArrayList;
import java.util.List;

/**
 * A naive implementation of a KDE
 * Makes the choice to use a Gaussian kernel to make the code easier.
 *
 */
public class NaiveStreaming1DKDE {

    private static class StepData {
        double kernelizedDistSum;
    }
    
    private List<StepData> steps = new ArrayList<>();
    private double min;
    private double max;
    private double lambda;
    private double stepLen;
    private int nbValues;
    private KernelFunction kernel;

    public NaiveStreaming1DKDE(double lambda, double min, double max, int nbSteps) {
        this.lambda = lambda;
        this.min = min;
        this.max = max;
        // Grid points start at min and are stepLen apart, so max itself is never one; min 0, max
        // 10 and 5 steps give 0, 2, 4, 6, 8.
        this.stepLen = (max-min)/nbSteps;

        for (int i=0; i<nbSteps; i++) {
            steps.add(new StepData());
        }
        this.kernel = new GaussianKernelFunction();
    }

    public void add(double value) {
        nbValues++;
        for (int i=0; i<steps.size(); i++) {
            double stepVal = min + i * stepLen;
            double kernelInput = (value - stepVal) / lambda;
            steps.get(i).kernelizedDistSum += kernel.compute(kernelInput);
        }
    }

    public double[] getSteps() {
        double[] ret = new double[steps.size()];
        for (int i=0; i<steps.size(); i++) {
            ret[i] = min + i*stepLen;
        }
        return ret;
    }
    
    public double[] getData() {
        double[] ret = new double[steps.size()];
        for (int i=0; i<steps.size(); i++) {
            ret[i] = 1/ (nbValues * lambda) * steps.get(i).kernelizedDistSum;
        }
        return ret;
    }
}
