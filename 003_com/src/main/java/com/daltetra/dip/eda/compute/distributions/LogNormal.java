/*
 * Log-normal kind; the fitted form holds the mean and standard deviation on the log scale.
 */
package com.daltetra.dip.eda.compute.distributions;

public class LogNormal extends Distribution {

    public static final String TYPE = "lognormal";

    public static class FittedLogNormal extends FittedDistribution {
        public double logstd;
        public double logmean;
	}

}
