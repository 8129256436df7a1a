/*
 * Weibull kind with no settings; the fitted form holds a shape and a scale.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Weibull extends Distribution {

    public static final String TYPE = "weibull";

    public static class FittedWeibull extends FittedDistribution {
        public double shape;
        public double scale;
    }
}
