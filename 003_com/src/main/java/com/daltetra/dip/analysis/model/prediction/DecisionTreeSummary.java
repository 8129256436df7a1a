/*
 * Plain data holder describing a fitted decision tree, or an ensemble of trees, as per-node lists
 * together with the feature and class names they refer to.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.List;

public class DecisionTreeSummary {
    public List<String> featureNames;

    public List<String> classes;

    /**
     * Per-node attributes are kept as separate lists, one per attribute, rather than as node
     * objects; leftChild and rightChild hold integers.
     */
    public static class TreeDescription {
        public List<Integer> leftChild;

        public List<Integer> rightChild;

        public List<double[]> probas;

        public List<double[]> targetClassesProportions;

        public List<Double> impurity;

        public List<Double> predict;

        public List<Double> nSamples;

        public List<Double> nSamplesWeighted;

        public List<List<String>> leftCategories;

        public List<Double> threshold;

        public List<Integer> feature;

        public String targetClass;

        public String warningMessage;
    }

    /**
     * Groups several TreeDescription entries under one set of feature and class names, with a
     * baseline, a link function name and a clipping flag.
     */
    public static class TreeEnsembleSummary {
        public boolean was_clipped;
        public double baseline;
        public String linkFunction;
        public List<String> featureNames;
        public List<String> classes;
        public List<TreeDescription> trees;
    }

    public TreeDescription tree;
}
