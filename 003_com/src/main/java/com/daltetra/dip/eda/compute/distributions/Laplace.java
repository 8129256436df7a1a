/*
 * Laplace kind with no settings; the fitted form holds location mu and scale b.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Laplace extends Distribution {

    public static final String TYPE = "laplace";

    public static class FittedLaplace extends FittedDistribution {
        public double mu;
        public double b;
    }
}
