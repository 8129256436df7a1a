/*
 * Describes a KDE2D distribution by its TYPE tag and two public relative bandwidths, one per axis,
 * which the public constructor sets together; the nested fitted type adds no members of its own.
 */
package com.daltetra.dip.eda.compute.distributions;

public class KDE2D extends Distribution2D {

    public static final String TYPE = "kde_2d";

    public double x_relative_bandwidth, y_relative_bandwidth;

    @SuppressWarnings("unused")
    private KDE2D() {}

    public KDE2D(final double x_relative_bandwidth, final double y_relative_bandwidth) {
        this.x_relative_bandwidth = x_relative_bandwidth;
        this.y_relative_bandwidth = y_relative_bandwidth;
    }

    public static class FittedKDE2D extends FittedDistribution2D {

    }
}
