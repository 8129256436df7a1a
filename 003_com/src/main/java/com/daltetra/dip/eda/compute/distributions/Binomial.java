/*
 * Binomial kind: n is fixed when the kind is chosen, and the fitted form holds n with probability
 * p.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Binomial extends Distribution {

    public int n;

    public static final String TYPE = "binomial";

    private Binomial() {}

    public Binomial(int n) {
        this.n = n;
    }

    public static class FittedBinomial extends FittedDistribution {
        public int n;
        public double p;
    }
}
