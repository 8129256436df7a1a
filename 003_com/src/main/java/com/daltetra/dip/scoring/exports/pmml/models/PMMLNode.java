/*
 * Converts a decision tree into nested PMML Node elements by walking it recursively from the root.
 * Each node gets the tree's id and a predicate. The root's predicate is always true, and each
 * child tests its parent's split feature against the parent's threshold. Leaves carry a score: the
 * raw label for regression, or the class name with the highest value for classification. Two
 * parallel recursions handle these two leaf kinds, and both share the same predicate logic.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.util.MathUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class PMMLNode<T> {
	
	/* Attributes */
	@XML.Attribute
	Long id;
	@XML.Attribute
	T score;
	
	/* Children */
	@XML.Element
	Object True;
	@XML.Element
	PMMLSimplePredicate SimplePredicate;
	/**
	 * Internal nodes always have exactly two children here, left then right, and leaves leave this
	 * null.
	 */
	@XML.Element
	List<PMMLNode<T>> Node;
		
	
	public static PMMLNode<Double> fromRegressionTree(DecisionTreeRegressor tree, String[] columns){
		return fromTreeNode(tree.getRoot(), null, columns, null, null);
	}
	

	public static PMMLNode<String> fromClassificationTree(DecisionTreeClassifier tree, String[] columns, String[] classes){
		return fromClassificationNode(tree.getRoot(), null, columns, classes, null, null);
	}	
	
	/**
	 * A null isLeft marks the root; feature and thresh are only read when isLeft is not null.
	 * Recursion depth equals the tree depth.
	 */
	private static <T> PMMLNode<T> fromTreeNode(DecisionTreeModel.Node<T> node, String feature, String[] featureList, Boolean isLeft, Double thresh){
		PMMLNode<T> n = new PMMLNode<>();
		n.id = node.id;
		if (isLeft==null){
			n.True= new Object();
		}else if (isLeft==true) {
			n.SimplePredicate = PMMLSimplePredicate.left(feature, thresh);
		}else{
			n.SimplePredicate = PMMLSimplePredicate.right(feature, thresh);
		}
		if (node.isLeaf){
			n.score = node.label;
			return n;
		}
		// The node's variable index selects the split column name, so featureList must cover every
		// index used by the tree.
		String ft = featureList[node.variable];
		// Both children receive this node's feature and threshold, so the split test is placed on
		// the children and not on the parent.
		PMMLNode<T> left= fromTreeNode(node.leftSon, ft, featureList, true, node.threshold);
		PMMLNode<T> right= fromTreeNode(node.rightSon, ft, featureList, false, node.threshold);
		n.Node = Lists.newArrayList(left, right);
		return n;
	}
	

	private static PMMLNode<String> fromClassificationNode(DecisionTreeModel.Node<double[]> node, String feature, String[] featureList, String[] classes, Boolean isLeft, Double thresh){
		PMMLNode<String> n = new PMMLNode<>();
		n.id = node.id;
		if (isLeft==null){
			n.True= new Object();
		}else if (isLeft==true) {
			n.SimplePredicate = PMMLSimplePredicate.left(feature, thresh);
		}else{
			n.SimplePredicate = PMMLSimplePredicate.right(feature, thresh);
		}
		if (node.isLeaf){
			// The leaf label holds one value per class, and the index of its largest value picks
			// the class name. For example, [0.2, 0.7, 0.1] gives classes[1].
			n.score = classes[MathUtils.argmax(node.label)];
			return n;
		}
		String ft = featureList[node.variable];
		PMMLNode<String> left= fromClassificationNode(node.leftSon, ft, featureList, classes, true, node.threshold);
		PMMLNode<String> right= fromClassificationNode(node.rightSon, ft, featureList, classes, false, node.threshold);
		n.Node = Lists.newArrayList(left, right);
		return n;
	}
	
	public static class PMMLSimplePredicate{
		@XML.Attribute
		String field;
		@XML.Attribute
		String operator;
		@XML.Attribute
		Double value;
		
		public PMMLSimplePredicate(String field, String operator, Double value) {
			this.field = field;
			this.operator = operator;
			this.value = value;
		}
		
		/**
		 * Rows below the threshold go left. For example, threshold 3.5 on age gives age lessThan
		 * 3.5.
		 */
		public static PMMLSimplePredicate left(String ft, double thresh){
			return new PMMLSimplePredicate(ft, "lessThan", thresh);
		}
		
		/**
		 * Rows at or above the threshold go right, so every row matches exactly one child; with
		 * threshold 3.5, age 3.5 goes right.
		 */
		public static PMMLSimplePredicate right(String ft, double thresh){
			return new PMMLSimplePredicate(ft, "greaterOrEqual", thresh);
		}
	}
}
