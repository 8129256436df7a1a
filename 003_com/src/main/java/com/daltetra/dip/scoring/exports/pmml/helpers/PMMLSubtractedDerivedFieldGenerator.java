package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.scoring.models.DecisionTreeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates derivated fields for all nodes of a given tree and returns them.
 *
 * This should be used only for Decision Trees (They work by comparing a value to a threshold).
 *
 * One field is generated per internal (non-leaf) node, visited breadth-first.
 *
 * Derived fields are going to be generated with the formula (original field) - (a constant)
 */
class PMMLSubtractedDerivedFieldGenerator<T> {
    private final DecisionTreeModel<T> tree;
    private final String treeName;
    private final String[] colNames;

    public PMMLSubtractedDerivedFieldGenerator(DecisionTreeModel<T> tree, String treeName, String[] colNames) {
        this.tree = tree;
        this.treeName = treeName;
        this.colNames = colNames;
    }

    /**
     * Walks the tree breadth-first, so the list is in level order with the root first. Leaves add
     * nothing, so a tree that is a single leaf yields an empty list.
     */
    public List<PMMLDerivedField> generateDerivedFields() {

        final List<DecisionTreeModel.Node<T>> nodesToVisit = new ArrayList<>();
        nodesToVisit.add(tree.getRoot());

        final List<PMMLDerivedField> derivedFields = new ArrayList<>();

        while (!nodesToVisit.isEmpty()) {
            // Removing from index 0 makes the list a FIFO queue. That is what gives the
            // breadth-first order.
            final DecisionTreeModel.Node<T> node = nodesToVisit.remove(0);
            if (node.isLeaf) continue;

            final PMMLDerivedField derivedField = generateDerivedField(node);
            derivedFields.add(derivedField);

            nodesToVisit.add(node.leftSon);
            nodesToVisit.add(node.rightSon);
        }

        return derivedFields;

    }

    private PMMLDerivedField generateDerivedField(DecisionTreeModel.Node<T> node) {

        // node.variable indexes colNames and must be within its bounds.
        final String originalFieldName = colNames[node.variable];
        // Names have the form column:tree:nodeId, e.g. "age:t0:7". They are unique only if tree
        // names differ between trees and node ids differ within a tree.
        final String derivedFieldName = String.format("%s:%s:%d", originalFieldName, treeName, node.id);

        final PMMLThresholdFunctions.PMMLApplySubtraction subtraction;
        // Otherwise the threshold is narrowed to float before being written as a double constant,
        // so the written value keeps float precision.
        if (tree.variant.expectsThresholdAsDouble) {
            subtraction = PMMLThresholdFunctions.PMMLApplySubtraction.from(originalFieldName, (double) node.threshold);
        } else {
            subtraction = PMMLThresholdFunctions.PMMLApplySubtraction.from(originalFieldName, (float) node.threshold);
        }

        return new PMMLDerivedField.SubtractedDerivedField(derivedFieldName, subtraction, "double");
    }

}
