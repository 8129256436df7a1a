package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

/**
 * Adds to the nodes the same feature columns as FeatureQueryVisitor, but builds no query, so that
 * the root node ends with the output schema of the recipe.
 */
public class SchemaVisitor implements Visitor {
    private final AutoFeatureGenerationRecipePayloadParams params;
    private final Integer identifierMaxLength;

    public SchemaVisitor(AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength) {
        this.params = params;
        this.identifierMaxLength = identifierMaxLength;
    }

    @Override
    public void visit(RelationshipGraph.Node node) {
        node.addComputedColumns(FeatureUtils.convertToColumns(FeatureUtils.getEntityFeatures(node, params, identifierMaxLength)));
    }

    @Override
    public void visit(RelationshipGraph.ForwardEdge edge) {
        edge.addColumnsToCurrentNode(FeatureUtils.convertToColumns(FeatureUtils.getForwardFeatures(edge, params, identifierMaxLength)));
    }

    @Override
    public void visit(RelationshipGraph.BackwardEdge edge) {
        // The related node is visited before the edge, so its schema already holds its features:
        // the rows are grouped from it.
        edge.addColumnsToCurrentNode(FeatureUtils.convertToColumns(
                FeatureUtils.getBackwardFeatures(edge, params, identifierMaxLength, edge.getRelatedNode().getSchema())));
    }
}
