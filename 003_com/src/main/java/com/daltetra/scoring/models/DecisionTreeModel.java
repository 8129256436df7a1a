/*
 * Binary decision tree over feature vectors whose leaves hold labels of type T. The constructor
 * checks the whole node graph recursively before accepting it. getTerminalNode walks from the root
 * to a leaf, choosing a side at each split with a comparison whose float or double precision and
 * strictness come from the TreeVariant.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

public class DecisionTreeModel<T> implements Serializable {

	private static final long serialVersionUID = 0;

	private final Node<T> root;

	public final TreeVariant variant;

	public DecisionTreeModel(Node<T> root, TreeVariant variant) {
		// A malformed tree is rejected here with an IllegalArgumentException, so traversal never
		// meets a null child or label later.
		if (!validateNode(root)) {
			throw new IllegalArgumentException("Nodes for decision tree model are incorrectly specified, tree is not binary or labels missing.");
		}
		this.root = root;
		this.variant = variant;
	}

	public Node<T> getRoot() {
		return root;
	}

	/**
	 * Recurses through every node, so stack depth grows with tree depth. A leaf is valid only with
	 * a non-null label; a split needs both children and a threshold other than NaN.
	 */
	private static <T> boolean validateNode(Node<T> node) {
		if (node.isLeaf) {
			return node.label != null;
		} else {
			if (node.leftSon == null || node.rightSon == null || Double.isNaN(node.threshold)) {
				return false;
			}
			return (validateNode(node.leftSon) && validateNode(node.rightSon));
		}
	}

	/**
	 * The loop ends only at a leaf, and validation guarantees every split has two children, so it
	 * cannot step onto null.
	 */
	Node<T> getTerminalNode(final Vector v) {
		Node<T> current = root;
		while (!current.isLeaf) {
			if (goesLeft(current, v)) {
				current = current.leftSon;
			} else {
				current = current.rightSon;
			}
		}
		return current;
	}

	/**
	 * Casting to float before comparing changes results near the threshold. For a value 0.1 and
	 * threshold 0.1, SKLEARN compares (float)0.1, which is slightly above 0.1, with <= against the
	 * double and goes right, while LIGHTGBM compares 0.1 <= 0.1 and goes left.
	 */
	private boolean goesLeft(Node<T> node, Vector v) {
		double variable = v.get(node.variable);
		double threshold = node.threshold;
		if (variant.expectsStrictComparison) {
			if (variant.expectsProcessedFeatureAsDouble) {
				if (variant.expectsThresholdAsDouble) {
					return variable < threshold;
				} else {
					return variable < (float) threshold;
				}
			} else {
				if (variant.expectsThresholdAsDouble) {
					return (float) variable < threshold;
				} else {
					return (float) variable < (float) threshold;
				}
			}
		} else {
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

	public static class Node<T> implements Serializable {

		private static final long serialVersionUID = 0;

		public final boolean isLeaf;

		public final T label;

		// Split information
		public final int variable;
		public final double threshold;
		public final Node<T> leftSon, rightSon;

		/**
		 * Identifier of the node
		 */
		public final long id;

		/**
		 * Private, so nodes are made only through leaf and node, which keep the leaf and split
		 * fields consistent.
		 */
		private Node(long id, int variable, double threshold, Node<T> leftSon, Node<T> rightSon, boolean isLeaf, T label) {
			this.id = id;
			this.variable = variable;
			this.threshold = threshold;
			this.leftSon = leftSon;
			this.rightSon = rightSon;
			this.isLeaf = isLeaf;
			this.label = label;
		}

		public static <T> Node<T> leaf(long leafId, T label) {
			// A leaf has no split, so it uses feature index -1 and a NaN threshold.
			return new Node<T>(leafId, -1, Double.NaN, null, null, true, label);
		}

		public static <T> Node<T> node(long nodeId, int feature, double threshold, Node<T> leftSon, Node<T> rightSon) {
			return new Node<T>(nodeId, feature, threshold, leftSon, rightSon, false, null);
		}

	}

	public static enum TreeVariant {
		SKLEARN(false, true, false),    // f32 features and f64 thresholds, <=
		XGBOOST(false, false, true),    // f32 features and f32 thresholds, <
		LIGHTGBM(true, true, false);    // f64 features and f64 thresholds, <=

		/**
		 * These three flags drive goesLeft: they choose float or double for each operand, and < or
		 * <=.
		 */
		public final boolean expectsProcessedFeatureAsDouble;
		public final boolean expectsThresholdAsDouble;
		public final boolean expectsStrictComparison;

		private TreeVariant(boolean expectsProcessedFeatureAsDouble, boolean expectsThresholdAsDouble, boolean expectsStrictComparison) {
			this.expectsProcessedFeatureAsDouble = expectsProcessedFeatureAsDouble;
			this.expectsThresholdAsDouble = expectsThresholdAsDouble;
			this.expectsStrictComparison = expectsStrictComparison;
		}
	}

}
