/*
 * Rebuilds a decision tree with the same shape, copying ids, split variables, thresholds and
 * missing-value directions of internal nodes, while each leaf label x becomes baseline + shrinkage
 * * x.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.scoring.models.DecisionTreeModel.Node;

/**
 * Rescales leaf values of a tree to baseline + shrinkage * label, keeping its structure.
 */
public class NodeRescaler {

    private final double baseline;
    private final double shrinkage;

    public NodeRescaler(double baseline, double shrinkage) {
        this.baseline = baseline;
        this.shrinkage = shrinkage;
    }

    public Node<Double> rescale(Node<Double> root) {
        return rescaleNode(root);
    }


    private Node<Double> rescaleNode(Node<Double> node) {
        if (node.isLeaf) {
            // With baseline 0.5 and shrinkage 0.1, a leaf label 2.0 becomes 0.5 + 0.1 * 2.0 = 0.7.
            final double rescaledLabel = baseline + shrinkage * node.label;
            return Node.leaf(node.id, rescaledLabel);
        }
        // Both subtrees are rebuilt before the parent, so recursion depth equals the tree depth.
        return Node.node(node.id, node.variable, node.threshold, rescaleNode(node.leftSon), rescaleNode(node.rightSon), node.missingGoesLeft);
    }
}
