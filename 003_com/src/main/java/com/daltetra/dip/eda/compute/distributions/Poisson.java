/*
 * Poisson kind with no settings; the fitted form holds a single lambda.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Poisson extends Distribution {

    public static final String TYPE = "poisson";

    public static class FittedPoisson extends FittedDistribution {
        public double lambda;
	}
}
