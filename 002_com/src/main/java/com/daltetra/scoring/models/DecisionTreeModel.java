package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * The tree is validated once at construction. Scoring assumes every inner node has both sons.
 */
public class DecisionTreeModel<T> implements Serializable {
    private static final long serialVersionUID = 0L;
    private final Node<T> root;
    public final TreeVariant variant;
    /**
     * Off by default, so an unstored feature reads as 0 and is compared with the threshold.
     */
    private boolean treatUnrecordedAsMissing = false;

    public DecisionTreeModel(Node<T> root, TreeVariant variant) {
        // Validation recurses once per level, so its stack depth equals the tree depth.
        if (!validateNode(root)) {
            throw new IllegalArgumentException("Nodes for decision tree model are incorrectly specified, tree is not binary or labels missing.");
        }
        this.root = root;
        this.variant = variant;
    }

    /**
     * This switch is one-way. Nothing turns it back off.
     */
    public void setUnrecordedAsMissing() {
        this.treatUnrecordedAsMissing = true;
    }

    public Node<T> getRoot() {
        return this.root;
    }

    /*
     * Helper to check tree validity at load: leaf nodes should have labels, non-leaf nodes should have left and right son, as well as a threshold for a variable
     */
    private static <T> boolean validateNode(Node<T> node) {
        if (node.isLeaf) {
            return node.label != null;
        } else if (node.leftSon == null || node.rightSon == null || Double.isNaN(node.threshold)) {
            return false;
        } else {
            return validateNode(node.leftSon) && validateNode(node.rightSon);
        }
    }

    /*
     * Helper to go down the tree
     */
    Node<T> getTerminalNode(Vector v) {
        Node<T> current = this.root;
        // This ends because validation guarantees both sons on every inner node.
        while (!current.isLeaf) {
            if (goesLeft(current, v)) {
                current = current.leftSon;
            } else {
                current = current.rightSon;
            }
        }
        return current;
    }

    /*
     * Returns true if the vector goes to the left son of the node
     * Behaves differently depending on variants: look at bounds, and casting of the feature value and threshold to float or double
     */
    private boolean goesLeft(Node<T> node, Vector v) {

        // This is read before the missing checks. An unstored feature yields 0 here.
        double variable = v.get(node.variable);
        double threshold = node.threshold;

        // When missingGoesLeft is null, a NaN value falls through to the comparisons. Any
        // comparison with NaN is false, so it goes right.
        if (v.isMissing(node.variable) && node.missingGoesLeft != null) {
            // v has an explicit missing value stored and the node defines where missing values go
            return node.missingGoesLeft;
        } else if (!v.isActive(node.variable) && node.missingGoesLeft != null && treatUnrecordedAsMissing) {
            // v has missing value which are not stored and configuration says they should be treated as missing
            return node.missingGoesLeft;
        } else if (variant.expectsStrictComparison) {
            // strict bounds (xgboost)
            if (variant.expectsProcessedFeatureAsDouble) {
                if (variant.expectsThresholdAsDouble) {
                    return variable < threshold;
                } else {
                    // Rounding the threshold to float can move it. For example, (float) 0.1 is
                    // slightly above 0.1, so a feature of exactly 0.1 goes left here but not with
                    // a double threshold.
                    return variable < (float) threshold;
                }
            } else {
                if (variant.expectsThresholdAsDouble) {
                    // The feature is rounded to the nearest float first, which can move a value
                    // that sits just past the threshold onto the other side.
                    return (float) variable < threshold;
                } else {
                    return (float) variable < (float) threshold;
                }
            }
        } else {
            // bounds are inclusive: go left if value does not exceed threshold (sklearn / lightGBM)
            if (variant.expectsProcessedFeatureAsDouble) {
                if (variant.expectsThresholdAsDouble) {
                    return variable <= threshold;
                } else {
                    return variable <= (float) threshold;
                }
            } else {
                if (variant.expectsThresholdAsDouble) {
                    return (float) variable <= threshold;
                } else {
                    return (float) variable <= (float) threshold;
                }
            }
        }
    }

    /**
     * Flag order is feature-as-double, threshold-as-double, strict. SKLEARN compares a float
     * feature with a double threshold using <=. XGBOOST compares float with float using <.
     * LIGHTGBM compares double with double using <=.
     */
    public enum TreeVariant {
        SKLEARN(false, true, false),
        XGBOOST(false, false, true),
        LIGHTGBM(true, true, false);

        public final boolean expectsProcessedFeatureAsDouble;
        public final boolean expectsThresholdAsDouble;
        public final boolean expectsStrictComparison;

        TreeVariant(boolean expectsProcessedFeatureAsDouble, boolean expectsThresholdAsDouble, boolean expectsStrictComparison) {
            this.expectsProcessedFeatureAsDouble = expectsProcessedFeatureAsDouble;
            this.expectsThresholdAsDouble = expectsThresholdAsDouble;
            this.expectsStrictComparison = expectsStrictComparison;
        }
    }

    public static class Node<T> implements Serializable  {
        private static final long serialVersionUID = 0L;
        public final boolean isLeaf;
        public final T label;
        public final int variable;
        public final double threshold;
        public final Node<T> leftSon;
        public final Node<T> rightSon;
        public final Boolean missingGoesLeft;  // null when the decision for missing values is not defined explicitly in the model
        public final long id;

        private Node(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon, Boolean missingGoesLeft, boolean isLeaf, T label) {
            this.id = id;
            this.variable = variable;
            this.threshold = threshold;
            this.leftSon = leftSon;
            this.rightSon = rightSon;
            this.missingGoesLeft = missingGoesLeft;
            this.isLeaf = isLeaf;
            this.label = label;
        }

        protected Node(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon) {
            this(id, variable, threshold, leftSon, rightSon, null, false, null);
        }

        protected Node(long id, T label) {
            this(id, -1, Double.NaN, null, null, null, true, label);
        }

        /**
         * Plain split rule of an inner node, feature <= threshold, for callers walking a tree
         * themselves; the model's own traversal follows its variant.
         */
        public boolean goesLeft(Vector v) {
            return v.get(variable) <= threshold;
        }

        /**
         * The variable -1 and the NaN threshold are never read, because traversal stops at leaves.
         */
        public static <T> Node<T> leaf(long leafId, T label) {
            return new Node<>(leafId, -1, Double.NaN, null, null, null, true, label);
        }

        public static <T> Node<T> node(long nodeId, int feature, double threshold, Node<T> leftSon, Node<T> rightSon, Boolean missingGoesLeft) {
            return new Node<>(nodeId, feature, threshold, leftSon, rightSon, missingGoesLeft, false, null);
        }

        /**
         * Without a missing direction, a stored NaN goes right, and an unstored feature is
         * compared as 0.
         */
        public static <T> Node<T> node(long nodeId, int feature, double threshold, Node<T> leftSon, Node<T> rightSon) {
            return new Node<>(nodeId, feature, threshold, leftSon, rightSon, null, false, null);
        }
    }

    /** SKLearn node */
    public static class SKLearnNode<T> extends Node<T> {
        /**
         * Constructors are private, so nodes are built only through the leaf and internal
         * factories.
         */
        private SKLearnNode(final long id, final int variable, final double threshold, final Node<T> leftSon,
                            final Node<T> rightSon) {
            super(id, variable, threshold, leftSon, rightSon);
        }

        private SKLearnNode(final long id, final T label) {
            super(id, label);
        }

        public static <T> Node<T> leaf(final long id, final T label) {
            return new SKLearnNode<>(id, label);
        }

        public static <T> SKLearnNode<T> internal(final long id, final int variable, final double threshold, final Node<T>
                leftSon, final Node<T> rightSon) {
            return new SKLearnNode<>(id, variable, threshold, leftSon, rightSon);
        }

        @Override
        public boolean goesLeft(final Vector v) {
            // Both sides are cast to float before comparing, and equality goes left; e.g. feature
            // 1.0000000001 and threshold 1.0 both become 1.0f, so the vector goes left.
            return (float) v.get(variable) <= (float) threshold;
        }
    }
}
