/*
 * Exponential kind with no settings; the fitted form holds a single rate.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Exponential extends Distribution {
    public static final String TYPE = "exponential";

    public static class FittedExponential extends FittedDistribution {
        public double rate;
	}
}
