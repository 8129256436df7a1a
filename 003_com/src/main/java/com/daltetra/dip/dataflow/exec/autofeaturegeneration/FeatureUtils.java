/*
 * Builds the derived feature columns for automatic feature generation. There are three kinds:
 * per-column transforms of a node's own columns (entity features), columns carried across a
 * forward edge, and aggregations plus an optional row count across a backward edge. Each
 * get*Features method walks the relevant columns and forms an alias from a feature short name, the
 * upper-cased related label, the edge's single time-window suffix and the column name. It passes
 * that alias through a per-call suffixer and a transmogrifier seeded with the current node's
 * schema, then formats a readable description from the templates. The *Columns methods flatten the
 * resulting FeatureContainer lists into ColumnForComputation objects, and getIdentifierMaxLength
 * supplies the length limit that all naming shares.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.CutoffTime;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.Feature;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.datasets.SchemaUtils.SafeColumnIdentifierSuffixer;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FeatureUtils {

    public static final String ENTITY_FEATURE_DESCRIPTION_TEMPLATE = "%s of %s";

    /**
     * Filled with the related column's description or name, the join key names, the cutoff-time
     * text (possibly empty) and the related node label, e.g. "amount for each customer_id in
     * orders".
     */
    public static final String FORWARD_FEATURE_DESCRIPTION_TEMPLATE = "%s for each %s%s in %s";

    /**
     * Same shape as the forward template with the aggregation's description in front, e.g.
     * "<feature description> of amount for each customer_id (prior to the cutoff time) in orders".
     */
    public static final String BACKWARD_FEATURE_DESCRIPTION_TEMPLATE = "%s of %s for each %s%s in %s";

    public static final String GLOBAL_FEATURE_DESCRIPTION_TEMPLATE = "%s of %s"; //{count} of {table}

    /**
     * Starts with a space so it can sit directly after the join keys; when a window exists, the
     * time-window text is inserted before "prior", so from 1 to 3 with unit MONTH yields " (in the
     * 1 to 3 months prior to the cutoff time)".
     */
    public static final String CUTOFF_TIME_DESCRIPTION_TEMPLATE = " (%sprior to the cutoff time)";

    public static final String TIME_WINDOW_DESCRIPTION_TEMPLATE = "in the %s to %s %s ";

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.autofeaturegeneration");

    public static List<ColumnForComputation> getEntityFeatureColumns(RelationshipGraph.Node node, AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength) {
        List<FeatureContainer> entityFeatures = getEntityFeatures(node, params, identifierMaxLength);
        return convertToColumns(entityFeatures);
    }

    public static List<ColumnForComputation> getForwardFeatureColumns(RelationshipGraph.ForwardEdge forwardEdge, AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength) {
        List<FeatureContainer> forwardFeatures = getForwardFeatures(forwardEdge, params, identifierMaxLength);
        return convertToColumns(forwardFeatures);
    }

    /**
     * An empty schema is passed as the source schema, so the grouping-query suffixer is given no
     * source column names here.
     */
    public static List<ColumnForComputation> getBackwardFeatureColumns(RelationshipGraph.BackwardEdge backwardEdge, AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength) {
        List<FeatureContainer> backwardFeatures = getBackwardFeatures(backwardEdge, params, identifierMaxLength, new Schema());
        return convertToColumns(backwardFeatures);
    }

    /**
     * Produces one container per pair of entity-eligible column and feature allowed for its
     * variable type, skipping hour-of-day on DATEONLY columns. One suffixer and one transmogrifier
     * are reused for the whole loop, so every alias in this call goes through the same instances.
     */
    public static List<FeatureContainer> getEntityFeatures(RelationshipGraph.Node node, AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength) {
        List<FeatureContainer> features = new ArrayList<>();

        // The suffixer gets an empty schema; only the transmogrifier is told about the node's
        // existing columns.
        SafeColumnIdentifierSuffixer suffixer = new SafeColumnIdentifierSuffixer(identifierMaxLength, new Schema());
        StringTransmogrifier transmogrifier = initializeTransmogrifier(node.getSchema(), identifierMaxLength);

        for (ColumnForComputation column : node.getColumnsForEntityComputation()) {
            for (Feature feature: params.getEntityFeaturesForType(column.variableType)) {
                // DATEONLY columns carry no time of day, so no hour-of-day feature is generated for them
                if (column.schemaType == Type.DATEONLY && feature == Feature.HOUR_OF_DAY) {
                    continue;
                }
                String alias = generateNameForEntityFeature(feature, column.name, suffixer, transmogrifier);
                String description = generateEntityFeatureDescriptionForColumn(feature, column.name, column.description);
                FeatureContainer featureContainer = new FeatureContainer(column, feature, alias, description);
                features.add(featureContainer);
            }

        }
        return features;
    }

    /**
     * Each related-node column yields exactly one container with no Feature. With label "orders",
     * an empty time-window suffix and column "amount", the alias starts as "ORDERS_amount" before
     * deduplication. The description is null when the edge has no matching conditions.
     */
    public static List<FeatureContainer> getForwardFeatures(RelationshipGraph.ForwardEdge forwardEdge, AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength) {
        List<FeatureContainer> forwardFeatures = new ArrayList<>();
        String relatedDatasetSanitizedLabel = forwardEdge.getRelatedNodeSanitizedLabel();
        String timeWindowSuffix = forwardEdge.getSingleTimeWindowSuffix();

        SafeColumnIdentifierSuffixer suffixer = new SafeColumnIdentifierSuffixer(identifierMaxLength, new Schema());
        // Suffixers and transmogrifiers are used in order to avoid duplication between the generated columns and the original columns
        StringTransmogrifier transmogrifier = initializeTransmogrifier(forwardEdge.getSchemaFromCurrentNode(), identifierMaxLength);

        for (ColumnForComputation column : forwardEdge.getColumnsForComputationFromRelatedNode()) {
            String alias = generateNameForForwardFeature(relatedDatasetSanitizedLabel, column.name, timeWindowSuffix, suffixer, transmogrifier);
            String description = generateForwardFeatureDescriptionForColumn(column.name, column.description, params, forwardEdge);
            FeatureContainer featureContainer = new FeatureContainer(column, alias, description);
            forwardFeatures.add(featureContainer);
        }
        return forwardFeatures;
    }

    /**
     * Each column to aggregate gets two names for each relational feature allowed for its type:
     * the alias seen in the output, and a grouping-query name used inside the GROUP BY query. A
     * COUNT container with a null column is appended last when COUNT is among the requested
     * features.
     */
    public static List<FeatureContainer> getBackwardFeatures(RelationshipGraph.BackwardEdge backwardEdge, AutoFeatureGenerationRecipePayloadParams params, Integer identifierMaxLength, Schema sourceSchema) {
        List<FeatureContainer> features = new ArrayList<>();
        String relatedNodeSanitizedLabel = backwardEdge.getRelatedNodeSanitizedLabel();
        String timeWindowSuffix = backwardEdge.getSingleTimeWindowSuffix();

        SafeColumnIdentifierSuffixer suffixer = new SafeColumnIdentifierSuffixer(identifierMaxLength, new Schema());
        // Suffixers and transmogrifiers are used in order to avoid duplication between the generated columns and the original columns
        StringTransmogrifier transmogrifier = initializeTransmogrifier(backwardEdge.getSchemaFromCurrentNode(), identifierMaxLength);

        // A suffixer has to be used for the backward features because there could be a conflict between
        // the aggregated columns and the columns of the GROUP BY clause,
        // e.g. when a column is both a grouping key and aggregated
        SafeColumnIdentifierSuffixer groupBySuffixer = new SafeColumnIdentifierSuffixer(identifierMaxLength, sourceSchema);
        StringTransmogrifier groupByTransmogrifier = initializeGroupingTransmogrifier(backwardEdge);
        for (ColumnForComputation column : backwardEdge.getColumnsToAggregate()) {
            for (Feature feature : params.getRelationalFeaturesForType(column.variableType)) {
                String alias = generateNameForBackwardFeature(feature, relatedNodeSanitizedLabel, column.name, timeWindowSuffix, suffixer, transmogrifier);
                // A second naming is generated for that column in order not to conflict between the group by columns and the rule aggregations
                String groupingQueryColumnName = getGroupingQueryColumnName(column.name, feature, groupBySuffixer, groupByTransmogrifier);

                String description = generateBackwardFeatureDescriptionForColumn(feature, column.name, column.description, params, backwardEdge);
                FeatureContainer featureContainer = new FeatureContainer(column, groupingQueryColumnName, feature, alias, description);
                features.add(featureContainer);
            }
        }
        // Generate the "count" feature, the reason it is treated differently is it does not depend on a column and does not have the same options of aggregation
        if (params.features.stream().anyMatch(feature -> Objects.equals(feature, Feature.COUNT))) {
            String alias = generateNameForGlobalFeature(Feature.COUNT, relatedNodeSanitizedLabel, timeWindowSuffix, suffixer, transmogrifier);
            String description = generateGlobalFeatureDescriptionForColumn(Feature.COUNT, backwardEdge.getRelatedNodeLabel());
            // groupByTransmogrifier is used here only after every aggregated grouping-query name
            // has been registered on it, so "count" is resolved against those names and the
            // grouping keys.
            FeatureContainer countFeatureContainer = new FeatureContainer(null, groupByTransmogrifier.transmogrify("count"), Feature.COUNT, alias, description);
            features.add(countFeatureContainer);
        }
        return features;
    }

    // Transmogrifiers are used in order to avoid duplication between the generated columns and the original columns
    private static StringTransmogrifier initializeTransmogrifier(Schema existingSchema, Integer identifierMaxLength) {
        // Existing names are registered with duplicates tolerated, since a schema may repeat a
        // name. The same identifier max length used by the suffixers bounds the transmogrified
        // names.
        StringTransmogrifier transmogrifier = new StringTransmogrifier("_", 0, identifierMaxLength);
        for (SchemaColumn column : existingSchema.getColumns()) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(column.getName());
        }
        return transmogrifier;
    }

    /**
     * Seeds a transmogrifier with the edge's grouping key columns. Unlike
     * initializeTransmogrifier, it uses the no-argument constructor, so no identifier max length
     * is given to it.
     */
    private static StringTransmogrifier initializeGroupingTransmogrifier(RelationshipGraph.BackwardEdge backwardEdge) {
        StringTransmogrifier transmogrifier = new StringTransmogrifier();
        for (GroupingKey key : backwardEdge.getGroupingKeys()) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(key.column);
        }
        return transmogrifier;
    }

    /**
     * MIN, MAX, DISTINCT, AVG and SUM get a fixed suffix through the source-schema suffixer, e.g.
     * "amount" with MIN becomes "amount_min"; any other feature keeps the input name unchanged.
     * The result is registered on st as-is rather than transmogrified, so later names drawn from
     * st, such as the count column, are kept apart from it.
     */
    private static String getGroupingQueryColumnName(String inputColumnName, Feature feature, SafeColumnIdentifierSuffixer suffixer, StringTransmogrifier st) {
        String outputColumnName = inputColumnName;
        switch (feature) {
            case MIN:
                outputColumnName = suffixer.addSuffix(inputColumnName, "_min");
                break;
            case MAX:
                outputColumnName = suffixer.addSuffix(inputColumnName, "_max");
                break;
            case DISTINCT:
                outputColumnName = suffixer.addSuffix(inputColumnName, "_distinct");
                break;
            case AVG:
                outputColumnName = suffixer.addSuffix(inputColumnName, "_avg");
                break;
            case SUM:
                outputColumnName = suffixer.addSuffix(inputColumnName, "_sum");
            default:
                break;
        }
        st.addAlreadyTransmogrified(outputColumnName);
        return outputColumnName;
    }

    /**
     * Keeps order and size: one column per container, in input order, via
     * FeatureContainer.convertToColumn.
     */
    public static List<ColumnForComputation> convertToColumns(List<FeatureContainer> featureContainer) {
        List<ColumnForComputation> columns = new ArrayList<>();
        for (FeatureContainer feature : featureContainer) {
            columns.add(feature.convertToColumn());
        }
        return columns;
    }

    // The column names go through a suffixer and a transmogrifier in order to avoid conflicts with existing columns
    private static String generateNameForEntityFeature(Feature feature, String inputColumnName, 
            SafeColumnIdentifierSuffixer suffixer, StringTransmogrifier transmogrifier) {
        // With a feature whose shortName is "sn" and column "created" this gives "sn_created". The
        // empty suffix still routes the name through the suffixer before the transmogrifier.
        String fullColumnName = feature.shortName + "_" + inputColumnName;
        return transmogrifier.transmogrify(suffixer.addSuffix(fullColumnName, ""));
    }

    private static String generateEntityFeatureDescriptionForColumn(Feature feature, String inputColumnName,
            String inputColumnDescription) {
        // Prefers the column description when it is not blank and falls back to the column name,
        // e.g. "<feature description> of created".
        return String.format(ENTITY_FEATURE_DESCRIPTION_TEMPLATE, feature.description,
                StringUtils.isNotBlank(inputColumnDescription) ? inputColumnDescription : inputColumnName);
    }

    private static String generateNameForForwardFeature(String relatedDatasetLabel, String columnName,
            String timeWindowSuffix, SafeColumnIdentifierSuffixer suffixer, StringTransmogrifier transmogrifier) {
        String fullColumnName = relatedDatasetLabel.toUpperCase() + timeWindowSuffix + "_" + columnName;
        return transmogrifier.transmogrify(suffixer.addSuffix(fullColumnName, ""));
    }

    private static String generateForwardFeatureDescriptionForColumn(String relatedColumName, String relatedColumnDescription,
                                                                     AutoFeatureGenerationRecipePayloadParams params, RelationshipGraph.ForwardEdge forwardEdge) {
        // Without matching conditions there are no join keys to name, so the description is null
        // rather than a partial sentence.
        if(forwardEdge.matchingConditions.isEmpty()) {
            logger.warn("Matching conditions are empty, unable to create column description");
            return null;
        }
        // Join keys come from column1 of each condition, joined with ", "; the backward variant
        // takes column2 instead.
        String joinKeys = forwardEdge.matchingConditions.stream()
                .map(matchingCondition -> matchingCondition.column1.name)
                .collect(Collectors.joining(", "));
        String timeWindowDescription = getTimeSettingsDescription(params, forwardEdge);
        return String.format(FORWARD_FEATURE_DESCRIPTION_TEMPLATE,
                StringUtils.isNotBlank(relatedColumnDescription)? relatedColumnDescription: relatedColumName,
                joinKeys, timeWindowDescription, forwardEdge.getRelatedNodeLabel());
    }

    private static String generateNameForBackwardFeature(Feature feature, String relatedDatasetLabel, String columnName, String timeWindowSuffix, SafeColumnIdentifierSuffixer suffixer, StringTransmogrifier st) {
        // E.g. shortName "sn", label "orders", suffix "" and column "amount" give
        // "sn_ORDERS_amount" before deduplication.
        String fullColumnName = feature.shortName + "_" + relatedDatasetLabel.toUpperCase() + timeWindowSuffix + "_" + columnName;
        return st.transmogrify(suffixer.addSuffix(fullColumnName, ""));
    }

    private static String generateBackwardFeatureDescriptionForColumn(Feature feature, String relatedColumnName, String relatedColumnDescription, AutoFeatureGenerationRecipePayloadParams params, RelationshipGraph.BackwardEdge backwardEdge) {
        if(backwardEdge.matchingConditions.isEmpty()) {
            logger.warn("Matching conditions are empty, unable to create column description");
            return null;
        }
        String joinKeys = backwardEdge.matchingConditions.stream()
                .map(matchingCondition -> matchingCondition.column2.name)
                .collect(Collectors.joining(", "));
        String timeWindowDescription = getTimeSettingsDescription(params, backwardEdge);
        return String.format(BACKWARD_FEATURE_DESCRIPTION_TEMPLATE, feature.description,
                StringUtils.isNotBlank(relatedColumnDescription)? relatedColumnDescription: relatedColumnName,
                joinKeys, timeWindowDescription, backwardEdge.getRelatedNodeLabel());
    }

    private static String generateNameForGlobalFeature(Feature feature, String relatedDatasetLabel, String timeWindowSuffix, SafeColumnIdentifierSuffixer suffixer, StringTransmogrifier st) {
        // Has no column part: COUNT over label "orders" with an empty suffix becomes its shortName
        // followed by "_ORDERS".
        String fullColumnName = feature.shortName + "_" + relatedDatasetLabel.toUpperCase() + timeWindowSuffix;
        return st.transmogrify(suffixer.addSuffix(fullColumnName, ""));
    }

    private static String generateGlobalFeatureDescriptionForColumn(Feature feature, String datasetName) {
        return String.format(GLOBAL_FEATURE_DESCRIPTION_TEMPLATE, feature.description, datasetName);
    }

    /**
     * Returns null when there is no dialect, and that null is what the suffixers and
     * transmogrifiers then receive as the max length. Otherwise it returns the dialect limit,
     * reduced by 5 on Snowflake, so a limit of 255 becomes 250.
     */
    public static Integer getIdentifierMaxLength(SQLDialect dialect) {
        if (dialect == null) {
            return null;
        }
        int maxLength = dialect.getIdentifiersMaxLength();

        if (dialect instanceof SnowflakeSQLDialect) {
            maxLength -= 5; // keep a 5 character margin on Snowflake identifiers
        }
        return maxLength;
    }

    private static String getTimeSettingsDescription(AutoFeatureGenerationRecipePayloadParams params, RelationshipGraph.Edge edge) {
        // Cutoff wording only appears in COLUMN mode and when the related node has a time index
        // column; otherwise the template slot receives an empty string.
        if(params.cutoffTime.mode != CutoffTime.CutoffTimeMode.COLUMN) {
            return "";
        }
        RelationshipGraph.Node relatedNode = edge.getRelatedNode();
        if(!relatedNode.hasTimeIndexColumn()) {
            return "";
        }

        // Only the first time window, if any, is described
        List<TimeWindow> timeWindows = relatedNode.getTimeWindows();
        String timeWindowDescription = "";
        // A null or empty list leaves the window part empty.
        if(timeWindows != null && !timeWindows.isEmpty()) {
            TimeWindow timeWindow = timeWindows.get(0);
            // Unit names are lower-cased and pluralised with "s", so a unit named DAY gives
            // "days".
            timeWindowDescription = String.format(TIME_WINDOW_DESCRIPTION_TEMPLATE, timeWindow.from,
                    timeWindow.to, timeWindow.windowUnit.name().toLowerCase() + "s");
        }
        // Without a window this gives " (prior to the cutoff time)".
        return String.format(CUTOFF_TIME_DESCRIPTION_TEMPLATE, timeWindowDescription);
    }
}
