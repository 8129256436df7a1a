/*
 * Assigns a vector to the nearest of a fixed set of cluster centers by squared Euclidean distance.
 * The constructor computes each center's squared norm once, so each prediction needs only one dot
 * product per center, taken over the vector's active indices.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class KMeans implements Clusterer {

    private static final long serialVersionUID = 0;

    private final double[][] clusterCenters;
    /**
     * Sum of squared coordinates for each center, indexed like clusterCenters.
     */
    private final double[] centerSquaredNorms;

    public KMeans(double[][] clusterCenters) {
        this.clusterCenters = clusterCenters;
        this.centerSquaredNorms = new double[clusterCenters.length];
        for (int j = 0; j < clusterCenters.length; j++) {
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
        for (int j = 0; j < clusterCenters.length; j++) {
            double[] center = clusterCenters[j];
            double dotProduct = 0.0;
            for (int i : v.activeIndices()) {
                dotProduct += center[i] * v.get(i);
            }
            // Equals squared distance minus the vector's own squared norm, which is the same for
            // every center and so leaves the ranking unchanged. Example: center [1,0] and v=[2,0]
            // give -4+1 = -3.
            double distance = -2.0 * dotProduct + centerSquaredNorms[j];
            // The strict comparison keeps the lowest index on ties, and with no centers the result
            // is 0.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = j;
            }
        }
        return Try.success(best);
    }

    public double[][] getClusterCenters() {
        return clusterCenters;
    }

    public double[] getCenterSquaredNorms() {
        return centerSquaredNorms;
    }
}
