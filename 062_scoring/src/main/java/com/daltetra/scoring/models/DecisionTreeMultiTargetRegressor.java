/*
 * Decision tree regressor whose leaf labels are arrays holding one value per target; prediction
 * walks to the terminal node and returns its label.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class DecisionTreeMultiTargetRegressor extends DecisionTreeModel<double[]> implements MultiTargetRegressor {

    private static final long serialVersionUID = 0;

    public DecisionTreeMultiTargetRegressor(Node<double[]> nodes, TreeVariant variant) {
        super(nodes, variant);
    }

    /**
     * Returns the leaf's own array, not a copy, so a caller that writes to it would change the
     * tree.
     */
    double[] predictUnsafe(Vector v) {
        return getTerminalNode(v).label;
    }

    @Override
    public Try<double[]> predict(Vector v) {
        return Try.success(predictUnsafe(v));
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return variant.expectsProcessedFeatureAsDouble;
    }
}
