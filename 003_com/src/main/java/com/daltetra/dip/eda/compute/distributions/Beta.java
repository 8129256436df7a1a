/*
 * Beta distribution kind; the fitted form holds two shape values plus lower and upper bounds.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Beta extends Distribution {

    public static final String TYPE = "beta";

    public static class FittedBeta extends FittedDistribution {
        public double alpha;
        public double beta;
        public double lower;
        public double upper;
    }
}
