package com.daltetra.dip.pivot.backend.density;

/**
 * Kernel functions fonctions that maps the weight for the distance between two points.
 *
 */
public abstract class KernelFunction {

    /**
     * Returns the weight for a distance that the caller has already divided by the bandwidth.
     */
    public abstract double compute(double distance);

}
