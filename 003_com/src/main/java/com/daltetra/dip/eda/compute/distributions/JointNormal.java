/*
 * Joint normal kind; the fitted form holds a mean vector and a covariance matrix.
 */
package com.daltetra.dip.eda.compute.distributions;

public class JointNormal extends Distribution2D {

    public static final String TYPE = "joint_normal";

    public static class FittedJointNormal extends FittedDistribution2D {
        public double[] means;
        public double[][] covs;
    }

}
