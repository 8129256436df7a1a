/*
 * Assigns a vector to the nearest stored cluster center by squared Euclidean distance. The
 * constructor precomputes each center's squared norm. predict then needs only a dot product per
 * center, summed over the vector's active indices. It drops the vector's own squared norm, which
 * is the same for every center and so cannot change the winner. Ties keep the lower index. With no
 * centers, predict returns 0.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class KMeans implements Clusterer {

    private static final long serialVersionUID = 0;

    private final double[][] clusterCenters;
    /**
     * Parallel to clusterCenters: entry j holds the sum of squares of center j's coordinates.
     */
    private final double[] centerSquaredNorms;

    public KMeans(double[][] clusterCenters) {
        this.clusterCenters = clusterCenters;
        this.centerSquaredNorms = new double[clusterCenters.length];
        for (int j = 0; j < clusterCenters.length; ++j) {
            double squaredNorm = 0.0;
            for (double coordinate : clusterCenters[j]) {
                squaredNorm += coordinate * coordinate;

            }
            centerSquaredNorms[j] = squaredNorm;
        }

    }

    @Override
    public Try<Integer> predict(Vector v) {
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;

        for (int j = 0; j < clusterCenters.length; ++j) {
            double[] center = clusterCenters[j];
            double dotProduct = 0.0;
            for (int i : v.activeIndices()) {
                dotProduct += center[i] * v.get(i);
            }
            // Equals the squared distance minus the squared norm of v. For example, centers (1,0)
            // and (0,2) with v=(1,1) give -1 and 0, so center 0 wins.
            double distance = -2.0 * dotProduct + centerSquaredNorms[j];
            if (distance < bestDistance) {
                bestDistance = distance;
                best = j;
            }
        }

        return Try.success(best);
    }
}
