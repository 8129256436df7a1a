/*
 * Scores a vector by descending the tree to a leaf and reading its label array of class
 * probabilities. The decision function and probabilities both return that array; predict returns
 * its argmax.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

/**
 * A classification tree whose leaves hold the probability of each class.
 */
public class DecisionTreeClassifier extends DecisionTreeModel<double[]> implements ProbabilisticClassifier {

    private static final long serialVersionUID = 0;

    public DecisionTreeClassifier(Node<double[]> root, TreeVariant variant) {
        super(root, variant);
    }

    @Override
    public int getNumClasses() {
        // Follows left children down to a leaf and counts its entries; this relies on every leaf
        // holding one entry per class.
        Node<double[]> node = getRoot();
        while (!node.isLeaf) {
            node = node.leftSon;
        }
        return node.label.length;
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        return Try.success(getTerminalNode(v).label);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        return Try.success(getTerminalNode(v).label);
    }

    @Override
    public Try<Integer> predict(Vector v) {
        // A leaf label of [0.2, 0.7, 0.1] predicts class 1.
        return Try.success(MathUtils.argmax(getTerminalNode(v).label));
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return variant.expectsProcessedFeatureAsDouble;
    }
}
