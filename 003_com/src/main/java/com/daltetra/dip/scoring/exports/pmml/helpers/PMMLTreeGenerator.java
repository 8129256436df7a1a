/*
 * Converts a DecisionTreeModel into a PMMLNode tree by recursing from the root. Each split becomes
 * two child nodes whose SimplePredicates test a derived field, named after the split feature, tree
 * and parent, against zero. Leaves are filled by the setLeafAttributes hook. The regression
 * subclass copies the leaf label as the score. The classification subclass picks the argmax class
 * and lists a score distribution.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.util.MathUtils;

import java.util.Arrays;

public abstract class PMMLTreeGenerator<T, R> {

    private final DecisionTreeModel<T> tree;
    private final String treeName;
    private final String[] colNames;

    public PMMLTreeGenerator(DecisionTreeModel<T> tree, String treeName, String[] colNames) {
        this.tree = tree;
        this.treeName = treeName;
        this.colNames = colNames;
    }

    protected abstract void setLeafAttributes(PMMLNode<R> pmmlNode, DecisionTreeModel.Node<T> node);

    public PMMLNode<R> generateTree() {
        // The root has no parent split, so feature and isLeft are null and the parentId of 0 is
        // never used.
        return generateNode(tree.getRoot(), null, null, 0l);
    }

    /**
     * feature and parentId describe the parent's split. isLeft says which side this node is on,
     * and null marks the root.
     */
    private PMMLNode<R> generateNode(DecisionTreeModel.Node<T> node, String feature, Boolean isLeft, long parentId) {

        PMMLNode<R> pmmlNode = new PMMLNode<>();

        pmmlNode.id = node.id;

        if (isLeft == null) {
            pmmlNode.True = new Object();
        } else {
            // Predicates compare the parent's subtracted derived field against zero
            String operator;
            // With strict comparison, a value of exactly 0 goes right (lessThan / greaterOrEqual).
            // Otherwise it goes left (lessOrEqual / greaterThan). The two operators of a pair
            // always cover every value without overlap.
            if (tree.variant.expectsStrictComparison){
                operator = isLeft ? "lessThan" : "greaterOrEqual";
            } else {
                operator = isLeft? "lessOrEqual":"greaterThan";
            }
            // For example, feature "age", tree "1:3" and parent id 7 give "age:1:3:7". Both
            // children of a parent share this name and differ only in operator.
            String fieldName = String.format("%s:%s:%d", feature, treeName, parentId);
            pmmlNode.SimplePredicate = new PMMLNode.PMMLSimplePredicate(fieldName, operator, 0.);
        }

        if (node.isLeaf) {
            setLeafAttributes(pmmlNode, node);
        } else {
            // node.variable indexes colNames, so it must lie within the array. The left child is
            // built first, so the Node list is ordered left then right.
            String nodeFeature = colNames[node.variable];
            PMMLNode<R> leftSon = generateNode(node.leftSon, nodeFeature, true, node.id);
            PMMLNode<R> rightSon = generateNode(node.rightSon, nodeFeature, false, node.id);
            pmmlNode.Node = Arrays.asList(leftSon,rightSon);
        }

        return pmmlNode;

    }

    public static class PMMLRegressionTreeGenerator extends PMMLTreeGenerator<Double, Double> {

        public PMMLRegressionTreeGenerator(DecisionTreeModel<Double> tree, String treeName, String[] colNames) {
            super(tree, treeName, colNames);
        }

        @Override
        protected void setLeafAttributes(PMMLNode<Double> pmmlNode, DecisionTreeModel.Node<Double> node) {
            pmmlNode.score = node.label;
        }
    }

    public static class PMMLClassificationTreeGenerator extends PMMLTreeGenerator<double[], String> {

        private final String[] classes;

        public PMMLClassificationTreeGenerator(DecisionTreeModel<double[]> tree, String treeName, String[] colNames, String[] classes) {
            super(tree, treeName, colNames);
            this.classes = classes;
        }

        @Override
        protected void setLeafAttributes(PMMLNode<String> pmmlNode, DecisionTreeModel.Node<double[]> node) {
            // For example, label {0.2, 0.8} with classes {"a","b"} gives score "b" and two
            // entries. Each label value is used as both recordCount and probability. classes needs
            // at least as many entries as the label.
            pmmlNode.score = classes[MathUtils.argmax(node.label)];
            for (int i=0; i<node.label.length;i++){
                PMMLNode.PMMLScoreDistribution distribution = new PMMLNode.PMMLScoreDistribution(classes[i],node.label[i],node.label[i]);
                pmmlNode.ScoreDistribution.add(distribution);
            }
        }
    }
}
