/*
 * Holds a non-empty array of trees and an ensembling policy, AVERAGE by default. probabilities
 * sums each tree's contribution and divides by the tree count; decisionFunction returns the same
 * array and predict takes its argmax. The class count and the feature precision are read from the
 * first tree.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

/**
 * Combines the class probabilities of its trees: their mean (AVERAGE), or the share of trees that
 * predict each class (VOTE).
 */
public class ForestClassifier implements ProbabilisticClassifier {
    private static final long serialVersionUID = 0L;

    public enum EnsemblingPolicy { AVERAGE, VOTE }

    private final DecisionTreeClassifier[] trees;
    private final EnsemblingPolicy policy;

    public ForestClassifier(DecisionTreeClassifier[] trees) {
        this(trees, EnsemblingPolicy.AVERAGE);
    }

    public ForestClassifier(DecisionTreeClassifier[] trees, EnsemblingPolicy policy) {
        this.policy = policy;
        // Rejected because the first tree is read for the class count and precision, and the sum
        // is divided by the tree count.
        if (trees.length == 0) {
            throw new IllegalArgumentException("Forest with no trees");
        }
        this.trees = trees;
    }

    public EnsemblingPolicy getPolicy() {
        return policy;
    }

    public DecisionTreeClassifier[] getTrees() {
        return trees;
    }

    @Override
    public int getNumClasses() {
        // Relies on every tree having the same number of classes as the first one.
        return trees[0].getNumClasses();
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        return probabilities(v);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        double[] ret = new double[getNumClasses()];
        for (DecisionTreeClassifier tree : trees) {
            // get() would throw on a failed tree result; a DecisionTreeClassifier always returns a
            // success.
            double[] p = tree.probabilities(v).get();
            if (policy == EnsemblingPolicy.VOTE) {
                // With three trees predicting classes 0, 0 and 2 out of three, the counts [2, 0,
                // 1] become [0.667, 0, 0.333] after division.
                ret[MathUtils.argmax(p)] += 1.;
                continue;
            }
            // With two trees giving [0.8, 0.2] and [0.4, 0.6], the sum [1.2, 0.8] becomes the mean
            // [0.6, 0.4].
            for (int i = 0; i < ret.length; i++) {
                ret[i] += p[i];
            }
        }
        // Both policies divide by the tree count, so the result sums to 1 when each tree's
        // probabilities do.
        for (int i = 0; i < ret.length; i++) {
            ret[i] /= trees.length;
        }
        return Try.success(ret);
    }

    @Override
    public Try<Integer> predict(Vector v) {
        return Try.success(MathUtils.argmax(probabilities(v).get()));
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        // The forest follows the first tree's precision setting.
        return trees[0].expectsProcessedFeaturesAsDoubles();
    }
}
