/*
 * Pareto kind with no settings; the fitted form holds a shape and a scale.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Pareto extends Distribution {

    public static final String TYPE = "pareto";

    public static class FittedPareto extends FittedDistribution {
        public double shape;
        public double scale;
    }
}
