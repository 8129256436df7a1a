/*
 * Evaluates the standard normal density at a distance, scaled by 1/sqrt(2π), as the kernel weight.
 */
package com.daltetra.dip.pivot.backend.density;

public class GaussianKernelFunction extends KernelFunction {

    private double constant = 1/Math.sqrt(2*Math.PI);

    @Override
    public double compute(double distance) {
        return constant * Math.exp(-0.5 * distance * distance);
    }
    
}
