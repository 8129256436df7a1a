package com.daltetra.dip.pivot.backend.density;

/**
 * Use a multiplicative gaussian kernel.
 * 
 * Requires to separately compute the distance on each axis.
 *
 */
public class MultiplicativeGaussian2DKernel {

    private double constant = 1/Math.sqrt(2*Math.PI);

    public double compute(double xd, double yd) {
        double kx = constant * Math.exp(-0.5 * xd * xd);
        double ky = constant * Math.exp(-0.5 * yd * yd);
        // This is the product of two 1D standard normal densities. When both distances are 0 the
        // result is 1/(2*pi), about 0.159.
        return kx * ky;
    }
}
