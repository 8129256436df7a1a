/*
 * Walks a relationship graph and turns each node and edge into SQL that adds feature columns. For
 * a node, EntityQueryGenerator builds the entity-feature query: the root's query becomes
 * selectQuery, while any other node's query is written as a view and registered to that node. A
 * forward edge joins features onto its current node through AutoFeatureJoinQueryGenerator. A
 * backward edge first builds a group-by view over its related node and adds it to the sources and
 * SQL tables, then joins that view onto the current node. Each visit adds the new columns to the
 * graph and the generated views to the shared maps inherited from QueryVisitor.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;

import java.util.List;
import java.util.Map;

public class FeatureQueryVisitor extends QueryVisitor {

    /**
     * Passed only to EntityQueryGenerator, which uses it to cast the root query.
     */
    private final Dataset targetDataset;

    public FeatureQueryVisitor(AutoFeatureGenerationRecipePayloadParams params, SQLDialect dialect, Map<Integer, String> viewNameByDataset,
                               Map<String, Dataset> datasetsMap, Map<String, SQLUtils.SQLTable> sqlTablesMap, Dataset targetDataset) {
        super(params, dialect, viewNameByDataset, datasetsMap, sqlTablesMap);
        this.targetDataset = targetDataset;
    }

    @Override
    public void visit(RelationshipGraph.Node node) {
        List<FeatureContainer> entityFeatures = FeatureUtils.getEntityFeatures(node, params, identifierMaxLength);

        EntityQueryGenerator entityQueryGenerator = new EntityQueryGenerator(this.datasetsMap, this.sqlTablesMap, this.dialect, this.viewNameByDataset, targetDataset);
        String entityFeaturesQuery = entityQueryGenerator.generateQuery(node, entityFeatures);

        // The computed columns are added to the node whether or not it is the root.
        node.addComputedColumns(FeatureUtils.convertToColumns(entityFeatures));
        if (node.isRoot()) {
            // The root's query is not wrapped in a view but kept as the visitor's final select.
            this.selectQuery = entityFeaturesQuery;
        } else {
            // The view name comes from the node's sanitized label with a non-partitioned
            // partition.
            String entityViewName = SQLUtils.generateSqlViewName(node.getDatasetSanitizedLabel(), Partition.newNP(), this.dialect);
            this.generateSqlViewQueries(entityViewName, entityFeaturesQuery);
            this.registerNewSQLView(node, entityViewName);
        }
    }

    @Override
    public void visit(RelationshipGraph.ForwardEdge edge) {
        List<FeatureContainer> forwardFeatures = FeatureUtils.getForwardFeatures(edge, params, identifierMaxLength);

        AutoFeatureJoinQueryGenerator joinQueryGenerator = new AutoFeatureJoinQueryGenerator(datasetsMap, sqlTablesMap, dialect, viewNameByDataset);
        String joinQuery = joinQueryGenerator.generateQuery(edge, forwardFeatures);

        // The join result becomes a new view that is registered to the edge's current node.
        String joinViewName = SQLUtils.generateSqlViewName(edge.getCurrentNodeSanitizedLabel(), Partition.newNP(), this.dialect);
        this.generateSqlViewQueries(joinViewName, joinQuery);

        edge.addColumnsToCurrentNode(FeatureUtils.convertToColumns(forwardFeatures));
        this.registerNewSQLView(edge.getCurrentNode(), joinViewName);
    }

    @Override
    public void visit(RelationshipGraph.BackwardEdge edge) {
        // The related node id is looked up in viewNameByDataset, falling back to the related
        // node's name; the result must be present in datasetsMap, since its schema is read without
        // a null check.
        String groupingDatasetName = viewNameByDataset.getOrDefault(edge.relatedNode, edge.getRelatedNodeName());
        Dataset groupingDataset = datasetsMap.get(groupingDatasetName);
        List<FeatureContainer> backwardFeatures = FeatureUtils.getBackwardFeatures(edge, params, identifierMaxLength, groupingDataset.getSchema());

        AutoFeatureGroupByQueryGenerator groupByQueryGenerator = new AutoFeatureGroupByQueryGenerator(this.datasetsMap, this.sqlTablesMap, this.viewNameByDataset, this.dialect, this.identifierMaxLength);
        // The grouping params are built once and used for both the group-by query and the raw
        // grouping keys of the grouped dataset.
        GroupingRecipePayloadParams groupParams = AutoFeatureGroupByQueryGenerator.generateParams(edge, params);
        String groupQuery = groupByQueryGenerator.generateQuery(edge, groupParams);

        String groupViewName = SQLUtils.generateSqlViewName(edge.getRelatedNodeSanitizedLabel(), Partition.newNP(), this.dialect);
        this.generateSqlViewQueries(groupViewName, groupQuery);
        // The grouped view is added to the sources and SQL tables under groupViewName before the
        // join query is generated with that same name.
        Dataset groupedDataset = AutoFeatureGroupByQueryGenerator.createGroupByDataset(groupParams.getRawGroupingKeys(), backwardFeatures);
        this.addViewToSources(groupViewName, groupedDataset);
        this.addViewToSqlTables(groupViewName);

        AutoFeatureJoinQueryGenerator joinUtils = new AutoFeatureJoinQueryGenerator(datasetsMap, sqlTablesMap, dialect, viewNameByDataset);
        String joinQuery = joinUtils.generateQuery(edge, groupViewName, backwardFeatures);

        String joinViewName = SQLUtils.generateSqlViewName(edge.getCurrentNodeSanitizedLabel(), Partition.newNP(), this.dialect);
        this.generateSqlViewQueries(joinViewName, joinQuery);
        // The backward features become columns of the current node, which is then tied to the new
        // join view.
        edge.addColumnsToCurrentNode(FeatureUtils.convertToColumns(backwardFeatures));
        this.registerNewSQLView(edge.getCurrentNode(), joinViewName);
    }
}
