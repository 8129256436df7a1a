/*
 * Copies a decision tree recursively, keeping ids, split variables and thresholds but mapping each
 * leaf label x to baseline + shrinkage * x.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.scoring.models.DecisionTreeModel;

public class TreeUtils {
    
    public static DecisionTreeModel.Node<Double> rescale(DecisionTreeModel.Node<Double> n, double baseline, double shrinkage) {
        // For example, baseline 0.0 and shrinkage 0.5 turn leaf label 4.0 into 2.0.
        if (n.isLeaf) {
            return DecisionTreeModel.SKLearnNode.leaf(n.id, baseline + shrinkage * n.label);
        } else {
            DecisionTreeModel.SKLearnNode node = DecisionTreeModel.SKLearnNode.internal(n.id, n.variable, n.threshold,
                                rescale(n.leftSon, baseline, shrinkage),
                                rescale(n.rightSon, baseline, shrinkage));
            return node;
    	}
    }
}
