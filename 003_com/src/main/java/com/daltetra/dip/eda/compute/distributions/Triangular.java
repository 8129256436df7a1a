package com.daltetra.dip.eda.compute.distributions;

public class Triangular extends Distribution {

    /**
     * TYPE must equal the "triangular" tags in Distribution's mappings.
     */
    public static final String TYPE = "triangular";

    public static class FittedTriangular extends FittedDistribution {
    }
}
