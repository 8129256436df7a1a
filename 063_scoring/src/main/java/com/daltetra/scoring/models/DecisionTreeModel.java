package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * Decision Tree Model (regression or classification).
 *
 */
public class DecisionTreeModel<T> implements Serializable {
    private static final long serialVersionUID = 0;

    /**
     * Root node of the decision tree model
     */
    private final Node<T> root;

    /**
     * Validates the whole tree before storing it and throws if a leaf has a null label or an
     * internal node lacks a child or has a NaN threshold; a null root throws NullPointerException.
     */
    public DecisionTreeModel(final Node<T> root) {
        if (!validateNode(root)) {
            throw new IllegalArgumentException("Nodes for decision tree model are incorrectly specified, " +
                    "tree is not binary or labels missing.");
        }
        this.root = root;
    }

    /**
     * Interface for a node
     */
    public abstract static class Node<T> implements Serializable {
        private static final long serialVersionUID = 0;

        /**
         * Used to tell whether a vector goes to the left (if <code>goesLeft</code> or to the right (if <code>!goesLeft</code>. Usually involves some kind of threshold. */
        public abstract boolean goesLeft(final Vector features);
        /**
         * Whether this node is a leaf
         */ 
        public final boolean isLeaf;
        
        /**
         * Label of the leaf node (if <code>isLeaf); null otherwise.
         */
        public final T label;

        /** variable used to test <code>goesLeft</code>. */
        public final int variable;

        /** threshold used to test <code>goesLeft</code>. */
        public final double threshold;

        /** Left son */
        public final Node<T> leftSon;

        /** Right son */
        public final Node<T> rightSon;

        /** Id of this node */
        public final long id;
        
        /** Constructor for leaf nodes */
        protected Node(final long id, final T label) {
            this.isLeaf = true;
            this.label = label;
            // Leaves get variable -1 and threshold NaN; getTerminalNode never calls goesLeft on a
            // leaf, so these are never read there.
            this.variable = -1;
            this.threshold = Double.NaN;
            this.leftSon = null;
            this.rightSon = null;
            this.id = id;
        }

        /** Constructor for internal node */
        protected Node(final long id, final int variable, final double threshold, final Node<T> leftSon,
                final Node<T> rightSon) {
            this.isLeaf = false;
            this.label = null;
            this.variable = variable;
            this.threshold = threshold;
            this.leftSon = leftSon;
            this.rightSon = rightSon;
            this.id = id;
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

        public static <T> Node<T> internal(final long id, final int variable, final double threshold, final Node<T>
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

    /** XGBoost node */
    public static class XGBoostNode<T> extends Node<T> {
        private XGBoostNode(final long id, final int variable, final double threshold, final Node<T> leftSon,
                final Node<T> rightSon) {
            super(id, variable, threshold, leftSon, rightSon);
        }

        private XGBoostNode(final long id, final T label) {
            super(id, label);
        }

        public static <T> Node<T> leaf(final long id, final T label) {
            return new XGBoostNode<>(id, label);
        }

        public static <T> Node<T> internal(final long id, final int variable, final double threshold,
                                           final Node<T> leftSon, final Node<T> rightSon) {
            return new XGBoostNode<>(id, variable, threshold, leftSon, rightSon);
        }

        @Override
        public boolean goesLeft(final Vector v) {
            // Both sides are cast to float, but the comparison is strict, so a value equal to the
            // threshold after the cast goes right, unlike SKLearnNode.
            return (float) v.get(variable) < (float) threshold;
        }
    }

    public Node<T> getRoot() {
        return root;
    }

    /**
     * Recursion depth equals the tree depth; NaN as the threshold marks an internal node as
     * invalid.
     */
    private static <T> boolean validateNode(Node<T> node) {
        if (node.isLeaf) {
            // Node is leaf: must have label
            return node.label != null;
        } else {
            // Node is internal: must have both children, and a threshold, and valid children
            return !(node.leftSon == null || node.rightSon == null || Double.isNaN(node.threshold)) &&
                    (validateNode(node.leftSon) && validateNode(node.rightSon));
        }
    }
    
    /**
     * Return the corresponding terminal node (leaf)
     */
    Node<T> getTerminalNode(final Vector v) {
        Node<T> node = root;
        // Terminates because the constructor checked that every internal node has two children.
        while (!node.isLeaf) {
            if (node.goesLeft(v)) {
                // Whether a value equal to the threshold goes left depends on the node type's
                // goesLeft.
                node = node.leftSon; // node less than threshold
            } else {
                node = node.rightSon; // node greater than threshold
            }
        }
        return node;
    }
}
