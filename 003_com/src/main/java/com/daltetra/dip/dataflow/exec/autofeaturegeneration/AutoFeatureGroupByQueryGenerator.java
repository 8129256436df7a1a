/*
 * Builds the SQL for the group-by step of automatic feature generation on a backward relationship
 * edge, and a schema-only dataset that describes what that step outputs. generateParams turns the
 * edge's columns to aggregate and the features chosen per variable type into grouping parameters.
 * generateQuery then resolves the related node to a view or a dataset name and hands those
 * parameters to GroupingQueryGenerator. The instance fields are only read by generateQuery; the
 * two static methods need no instance.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.server.recipes.GroupingQueryGenerator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;

import java.util.List;
import java.util.Map;

public class AutoFeatureGroupByQueryGenerator {

    private final Map<String, Dataset> datasetsMap;
    private final Map<String, SQLUtils.SQLTable> sqlTablesMap;
    /**
     * Keyed by graph node id; when a node has an entry here, its view name is used instead of the
     * node's own dataset name.
     */
    private final Map<Integer, String> viewNameByDataset;
    private final SQLDialect dialect;
    private final Integer identifierMaxLength;

    public AutoFeatureGroupByQueryGenerator(Map<String, Dataset> datasetsMap, Map<String, SQLUtils.SQLTable> sqlTablesMap, Map<Integer, String> viewNameByDataset, SQLDialect dialect, Integer identifierMaxLength) {
        this.datasetsMap = datasetsMap;
        this.sqlTablesMap = sqlTablesMap;
        this.viewNameByDataset = viewNameByDataset;
        this.dialect = dialect;
        this.identifierMaxLength = identifierMaxLength;
    }

    /**
     * Feature columns come first, then the grouping keys. Each feature column is named by
     * groupByColumnName when set, else by inputColumn, which is the same rule the join generator
     * uses to pick the column from the group-by view. Only the schema is filled in; the dataset
     * has no other settings.
     */
    public static Dataset createGroupByDataset(List<GroupingRecipePayloadParams.GroupingKey> groupingKeys, List<FeatureContainer> outputColumnsFromGroupBy) {
        Schema backwardDatasetSchema = new Schema();
        Dataset groupingDataset = new Dataset();
        for (FeatureContainer featureContainer : outputColumnsFromGroupBy) {
            String columnName = featureContainer.groupByColumnName != null ? featureContainer.groupByColumnName : featureContainer.inputColumn;
            backwardDatasetSchema.addColumn(columnName, featureContainer.schemaType);
        }
        for (GroupingRecipePayloadParams.GroupingKey groupKey : groupingKeys) {
            backwardDatasetSchema.addColumn(groupKey.column, groupKey.type);
        }
        groupingDataset.setSchema(backwardDatasetSchema);
        return groupingDataset;
    }


    /**
     * Adds one GroupingValue per column to aggregate, in edge order. Which aggregations apply
     * depends on that column's variable type.
     */
    public static GroupingRecipePayloadParams generateParams(RelationshipGraph.BackwardEdge edge, AutoFeatureGenerationRecipePayloadParams params) {
        GroupingRecipePayloadParams groupParams = new GroupingRecipePayloadParams();
        groupParams.setGroupingKeys(edge.getGroupingKeys());
        for (ColumnForComputation column : edge.getColumnsToAggregate()) {
            List<AutoFeatureGenerationRecipePayloadParams.Feature> features = params.getRelationalFeaturesForType(column.variableType);
            groupParams.values.add(initGroupValues(column, features));
        }
        // A global row count is requested once for the whole group, not per column, whenever COUNT
        // is among the configured features.
        groupParams.globalCount = params.features.stream().anyMatch(f -> f.equals(AutoFeatureGenerationRecipePayloadParams.Feature.COUNT));
        return groupParams;
    }


    /**
     * Precondition: the resolved name must be a key of datasetsMap, or getParams() throws a
     * NullPointerException. The SQL table is looked up under the same name.
     */
    public String generateQuery(RelationshipGraph.BackwardEdge edge, GroupingRecipePayloadParams groupParams) {
        String groupingDatasetName;
        if (viewNameByDataset.containsKey(edge.relatedNode)) {
            groupingDatasetName = viewNameByDataset.get(edge.relatedNode);
        } else {
            groupingDatasetName = edge.getRelatedNodeName();
        }

        Dataset groupingDataset = datasetsMap.get(groupingDatasetName);
        GroupingQueryGenerator groupingQueryGenerator = new GroupingQueryGenerator(groupParams, groupingDataset, groupingDataset.getParams(), sqlTablesMap.get(groupingDatasetName), null);
        return groupingQueryGenerator.generateQuery(dialect, identifierMaxLength, true).toSQL(dialect);
    }

    /**
     * Each aggregation flag is true only if its feature is listed. For example, [MIN, SUM] sets
     * min and sum and leaves max, avg and countDistinct false. DISTINCT maps to countDistinct.
     */
    private static GroupingRecipePayloadParams.GroupingValue initGroupValues(ColumnForComputation column, List<AutoFeatureGenerationRecipePayloadParams.Feature> relationalFeatures) {
        GroupingRecipePayloadParams.GroupingValue groupingValue = new GroupingRecipePayloadParams.GroupingValue();
        groupingValue.column = column.name;

        groupingValue.min = relationalFeatures.contains(AutoFeatureGenerationRecipePayloadParams.Feature.MIN);
        groupingValue.max = relationalFeatures.contains(AutoFeatureGenerationRecipePayloadParams.Feature.MAX);
        groupingValue.sum = relationalFeatures.contains(AutoFeatureGenerationRecipePayloadParams.Feature.SUM);
        groupingValue.avg = relationalFeatures.contains(AutoFeatureGenerationRecipePayloadParams.Feature.AVG);
        groupingValue.countDistinct = relationalFeatures.contains(AutoFeatureGenerationRecipePayloadParams.Feature.DISTINCT);
        return groupingValue;
    }
}
