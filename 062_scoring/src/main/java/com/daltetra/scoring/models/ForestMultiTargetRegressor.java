/*
 * Averages the per-target predictions of an array of multi-target decision trees. predict wraps
 * predictUnsafe, which sums the tree label arrays element by element and divides by the tree
 * count. Whether processed features are expected as doubles is taken from the first tree.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

public class ForestMultiTargetRegressor implements MultiTargetRegressor, Serializable {

    private static final long serialVersionUID = 0;

    private final DecisionTreeMultiTargetRegressor[] trees;
    /**
     * Cached tree count, used both as the loop bound and as the divisor.
     */
    private final int size;

    public ForestMultiTargetRegressor(DecisionTreeMultiTargetRegressor[] trees) {
        this.trees = trees;
        this.size = trees.length;
    }

    public DecisionTreeMultiTargetRegressor[] getTrees() {
        return trees;
    }

    @Override
    public Try<double[]> predict(Vector v) {
        return Try.success(predictUnsafe(v));
    }

    double[] predictUnsafe(Vector v) {
        // Cloned so that accumulating into it does not overwrite the first tree's leaf label; an
        // empty tree array throws here. Example: labels [1,4] and [3,8] give [4,12], then [2,6].
        double[] prediction = trees[0].predictUnsafe(v).clone();

        for (int treeIndex = 1; treeIndex < size; treeIndex++) {
            double[] treePrediction = trees[treeIndex].predictUnsafe(v);
            // The target count comes from the first tree, so each other tree's label must have at
            // least that many entries.
            for (int targetIndex = 0; targetIndex < prediction.length; targetIndex++) {
                prediction[targetIndex] += treePrediction[targetIndex];
            }
        }

        for (int targetIndex = 0; targetIndex < prediction.length; targetIndex++) {
            prediction[targetIndex] /= size;
        }
        return prediction;
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return trees[0].expectsProcessedFeaturesAsDoubles();
    }
}
