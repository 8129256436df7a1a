/*
 * Normal kind with no settings; the fitted form holds the mean and standard deviation.
 */
package com.daltetra.dip.eda.compute.distributions;

public class Normal extends Distribution {
    public static final String TYPE = "normal";

    public static class FittedNormal extends FittedDistribution {
        public double mean;
        public double std;
	}
}
