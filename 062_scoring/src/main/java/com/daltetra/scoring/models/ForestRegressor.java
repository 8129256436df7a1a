/*
 * Averages the predictions of a fixed, non-empty array of decision trees into one regression
 * value; the trees' feature format is taken from the first tree.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/**
 * Mean of the predictions of its trees.
 */
public class ForestRegressor implements Regressor {
    private static final long serialVersionUID = 0L;

    private final DecisionTreeRegressor[] trees;

    public ForestRegressor(DecisionTreeRegressor[] trees) {
        // An empty forest would divide by zero in predict and have no first tree to ask.
        if (trees.length == 0) {
            throw new IllegalArgumentException("Forest with no trees");
        }
        this.trees = trees;
    }

    public DecisionTreeRegressor[] getTrees() {
        return trees;
    }

    @Override
    public Try<Double> predict(Vector v) {
        double sum = 0.;
        for (DecisionTreeRegressor tree : trees) {
            sum += tree.predictUnsafe(v);
        }
        // Mean over the trees: tree predictions 1, 2 and 6 give 3.
        return Try.success(sum / trees.length);
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return trees[0].expectsProcessedFeaturesAsDoubles();
    }
}
