/*
 * Builds the SQL joins between the two nodes of a relationship-graph edge for automatic feature
 * generation. There are three cases: forward features pulled from a related node, backward
 * features read from a group-by view, and a cutoff-time join that copies the related node's rows
 * against the current node's cutoff column. Each case fills a JoinRecipePayloadParams in which
 * input 0 is the current node and input 1 is the related node or view. It also adds selected
 * columns and a single join, and generateSqlQuery renders it with JoinQueryGenerator. Nodes listed
 * in viewNameByDataset are read from that view instead of their dataset.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.join.JoinQueryGenerator;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

 public class AutoFeatureJoinQueryGenerator {

     private final Map<String, Dataset> datasetsMap;
     private final Map<String, SQLUtils.SQLTable> sqlTablesMap;
     /**
      * Keyed by node id. A present entry replaces an input's name and origin label, but not its
      * alias.
      */
     private final Map<Integer,String> viewNameByDataset;
     private final SQLDialect dialect;

     public AutoFeatureJoinQueryGenerator(Map<String, Dataset> datasetsMap, Map<String, SQLUtils.SQLTable> sqlTablesMap, SQLDialect dialect, Map<Integer, String> viewNameByDataset) {
         this.datasetsMap = datasetsMap;
         this.sqlTablesMap = sqlTablesMap;
         this.viewNameByDataset = viewNameByDataset;
         this.dialect = dialect;
     }

     /**
      * Left join of the current node with the related node. It keeps all current-node columns plus
      * the given features, each renamed to its alias.
      */
     public String generateQuery(RelationshipGraph.ForwardEdge edge, List<FeatureContainer> forwardFeatures) {
         JoinRecipePayloadParams joinParams = generateParams(edge, forwardFeatures);
         return generateSqlQuery(joinParams, false);
     }

     /**
      * Left join of the current node with a group-by view. groupByViewName serves as the view's
      * name, origin label and alias, so it must also be a key of datasetsMap for
      * resolveSelectedColumns.
      */
     public String generateQuery(RelationshipGraph.BackwardEdge edge, String groupByViewName, List<FeatureContainer> backwardFeatures) {
         JoinRecipePayloadParams joinParams = generateParams(edge, groupByViewName, backwardFeatures);
         return generateSqlQuery(joinParams, false);
     }

     /**
      * Inner join used to attach the current node's cutoff time to related-node rows. withDistinct
      * removes duplicate output rows.
      */
     public String generateQuery(RelationshipGraph.Edge edge, String cutoffTimeColumnName, boolean withDistinct) {
         JoinRecipePayloadParams joinParams = generateParams(edge, cutoffTimeColumnName);
         return generateSqlQuery(joinParams, withDistinct);
     }

     /**
      * The output dataset has an empty schema. Table aliases are made unique after the generator
      * is built but before generateQuery runs.
      */
     private String generateSqlQuery(JoinRecipePayloadParams joinParams, boolean withDistinct) {
         // Compute Join
         Schema schema = new Schema();
         JoinQueryGenerator joinQueryGenerator = new JoinQueryGenerator(joinParams, datasetsMap, sqlTablesMap, new Dataset().withSchema(schema), JoinOutputRole.MAIN);
         JoinRecipeHelper.unicizeTableAliases(joinParams);
         SelectQueryBuilder joinQuery = joinQueryGenerator.generateQuery(dialect);
         // With distinct, the join becomes a subquery aliased __dku_afg_join_query under SELECT
         // DISTINCT. This collapses rows repeated when several current-node rows match the same
         // related row.
         if (withDistinct) {
             SelectQueryBuilder joinWithDistinctQuery = new SelectQueryBuilder();
             joinWithDistinctQuery.selectDistinct();
             joinWithDistinctQuery.from(joinQuery, "__dku_afg_join_query");
             return joinWithDistinctQuery.toSQL(dialect);
         } else {
             return joinQuery.toSQL(dialect);
         }
     }

     /**
      * Selected columns are set before the inputs are added. resolveSelectedColumns runs last
      * because it needs both inputs present.
      */
     private JoinRecipePayloadParams generateParams(RelationshipGraph.ForwardEdge edge, List<FeatureContainer> features) {
         JoinRecipePayloadParams joinParams = initializeJoinParamsForFeatureComputation(edge, features);
         JoinRecipePayloadParams.InputDesc joinInput1 = generateJoinInput(edge.getCurrentNode(), 0, viewNameByDataset);
         joinParams.addVirtualInput(joinInput1);

         JoinRecipePayloadParams.InputDesc joinInput2 = generateJoinInput(edge.getRelatedNode(), 1, viewNameByDataset);
         joinParams.addVirtualInput(joinInput2);

         joinParams.resolveSelectedColumns(datasetsMap, false);
         return joinParams;
     }

     private JoinRecipePayloadParams generateParams(RelationshipGraph.BackwardEdge edge, String groupByViewName, List<FeatureContainer> features) {
         JoinRecipePayloadParams joinParams = initializeJoinParamsForFeatureComputation(edge, features);

         JoinRecipePayloadParams.InputDesc joinInput1 = generateJoinInput(edge.getCurrentNode(), 0, viewNameByDataset);
         joinParams.addVirtualInput(joinInput1);

         // The view is not a graph node and has no dataset descriptor, so its input is built
         // directly from the view name.
         JoinRecipePayloadParams.InputDesc joinInput2 = new JoinRecipePayloadParams.InputDesc();
         joinInput2.index = 1;
         joinInput2.name = groupByViewName;
         joinInput2.originLabel = groupByViewName;
         joinInput2.alias = groupByViewName;
         joinParams.addVirtualInput(joinInput2);

         joinParams.resolveSelectedColumns(datasetsMap, false);
         return joinParams;
     }


     /**
      * Adds the left join built from the edge and the selected columns. Inputs are not added here;
      * each caller adds them afterwards.
      */
     private static JoinRecipePayloadParams initializeJoinParamsForFeatureComputation(RelationshipGraph.Edge edge, List<FeatureContainer> features) {
         JoinRecipePayloadParams joinParams = new JoinRecipePayloadParams();
         JoinRecipePayloadParams.JoinDesc joinDesc = generateJoinDesc(edge);
         joinParams.joins.add(joinDesc);

         List<ColumnDesc> selectedColumns = getAllSelectedColumnsForJoin(edge.getCurrentNode().getSchemaColumnNames(), features);
         joinParams.setSelectedColumns(selectedColumns); // needed for following getSelected columns
         return joinParams;
     }


     /**
      * Selects every related-node column under its own name, plus the current node's cutoff column
      * renamed to cutoffTimeColumnName. The join is INNER, so current-node rows with no match are
      * dropped. Unlike the left-join path, no cutoff equality condition is added, only an optional
      * time condition.
      */
     private JoinRecipePayloadParams generateParams(RelationshipGraph.Edge edge, String cutoffTimeColumnName) {
         JoinRecipePayloadParams joinParams = new JoinRecipePayloadParams();

         RelationshipGraph.Node currentNode = edge.getCurrentNode();
         RelationshipGraph.Node relatedNode = edge.getRelatedNode();

         // inputs
         joinParams.addVirtualInput(generateJoinInput(edge.getCurrentNode(), 0, viewNameByDataset));
         joinParams.addVirtualInput(generateJoinInput(edge.getRelatedNode(), 1, viewNameByDataset));

         // selected columns
         List<ColumnDesc> selectedColumns = new ArrayList<>();
         for (String relatedNodeColumName : relatedNode.getSchemaColumnNames()) {
             ColumnDesc column = new ColumnDesc(1, relatedNodeColumName, relatedNodeColumName);
             selectedColumns.add(column);
         }

         // add cutoff time column of the current node
         selectedColumns.add(new ColumnDesc(0, currentNode.getCutoffTimeColumn(), cutoffTimeColumnName));
         joinParams.setSelectedColumns(selectedColumns);
         joinParams.resolveSelectedColumns(datasetsMap, false); // add role to columns

         // build join desc
         List<JoinRecipePayloadParams.MatchingCondition> matchingConditions = new ArrayList<>(edge.matchingConditions);
         if (relatedNode.hasTimeIndexColumn()) {
             matchingConditions.add(getTimeCondition(currentNode, relatedNode));
         }
         JoinRecipePayloadParams.JoinDesc joinDesc = generateJoinDesc(JoinType.INNER, matchingConditions);
         joinParams.joins.add(joinDesc);

         return joinParams;
     }

     /**
      * With time windows, only the first window is used, as a WITHIN_WINDOW_OF condition carrying
      * its from, to and unit; for example, a unit enum named day becomes "DAY". Without windows,
      * the condition is GT between the current node's cutoff column and the related node's time
      * index.
      */
     private static JoinRecipePayloadParams.MatchingCondition getTimeCondition(RelationshipGraph.Node currentNode, RelationshipGraph.Node relatedNode) {
         JoinRecipePayloadParams.MatchingCondition timeCondition = new JoinRecipePayloadParams.MatchingCondition();
         timeCondition.column1 = new ColumnDesc(0, currentNode.getCutoffTimeColumn());
         timeCondition.column2 = new ColumnDesc(1, relatedNode.getTimeIndexColumn());
         if (!relatedNode.getTimeWindows().isEmpty()) {
             TimeWindow timeWindow = (TimeWindow) relatedNode.getTimeWindows().get(0);
             timeCondition.type = JoinRecipePayloadParams.MatchingType.WITHIN_WINDOW_OF;
             timeCondition.windowFrom = timeWindow.from;
             timeCondition.windowTo = timeWindow.to;
             timeCondition.dateDiffUnit = timeWindow.windowUnit.name().toUpperCase();
         } else {
             timeCondition.type = JoinRecipePayloadParams.MatchingType.GT;
         }
         return timeCondition;
     }

     /**
      * Always a LEFT join. A cutoff-column equality is added only when both nodes have a non-blank
      * cutoff column; null, empty and whitespace-only names all count as blank.
      */
     private static JoinRecipePayloadParams.JoinDesc generateJoinDesc(RelationshipGraph.Edge edge) {
         List<JoinRecipePayloadParams.MatchingCondition> matchingConditions = new ArrayList<>(edge.matchingConditions);
         RelationshipGraph.Node currentNode = edge.getCurrentNode();
         RelationshipGraph.Node relatedNode = edge.getRelatedNode();
         // For all join, we add a condition on the cutoff time column if it is not empty:
         if (StringUtils.isNotBlank(currentNode.getCutoffTimeColumn()) && StringUtils.isNotBlank(relatedNode.getCutoffTimeColumn())) {
             JoinRecipePayloadParams.MatchingCondition cutoffCondition = new JoinRecipePayloadParams.MatchingCondition();
             cutoffCondition.column1 = new ColumnDesc(0, currentNode.getCutoffTimeColumn());
             cutoffCondition.column2 = new ColumnDesc(1, relatedNode.getCutoffTimeColumn());
             cutoffCondition.type = JoinRecipePayloadParams.MatchingType.EQ;
             matchingConditions.add(cutoffCondition);
         }
         return generateJoinDesc(JoinType.LEFT, matchingConditions);    }

     /**
      * Table 0 is always joined to table 1. Each condition is rebuilt so that column1 refers to
      * table 0 and column2 to table 1 by column name alone, whatever table indexes the source
      * condition carried. Type, window bounds and unit are copied unchanged.
      */
     private static JoinRecipePayloadParams.JoinDesc generateJoinDesc(JoinType joinType, List<JoinRecipePayloadParams.MatchingCondition> matchingConditions) {
         JoinRecipePayloadParams.JoinDesc joinDesc = new JoinRecipePayloadParams.JoinDesc();
         joinDesc.table1 = 0;
         joinDesc.table2 = 1;
         joinDesc.type = joinType;
         for (JoinRecipePayloadParams.MatchingCondition relationshipCondition : matchingConditions) {
             JoinRecipePayloadParams.MatchingCondition joinCondition = new JoinRecipePayloadParams.MatchingCondition();
             joinCondition.column1 = new ColumnDesc(0, relationshipCondition.column1.name);
             joinCondition.column2 = new ColumnDesc(1, relationshipCondition.column2.name);
             joinCondition.type = relationshipCondition.type;
             joinCondition.windowTo = relationshipCondition.windowTo;
             joinCondition.windowFrom = relationshipCondition.windowFrom;
             joinCondition.dateDiffUnit = relationshipCondition.dateDiffUnit;
             joinDesc.on.add(joinCondition);
         }
         return joinDesc;
     }

     /**
      * The view name, when present, replaces both the name and the origin label. Otherwise the
      * node's dataset values are used.
      */
     private static JoinRecipePayloadParams.InputDesc generateJoinInput(RelationshipGraph.Node node, int index, Map<Integer, String> viewNameByDataset) {
         JoinRecipePayloadParams.InputDesc joinInput = new JoinRecipePayloadParams.InputDesc();
         AutoFeatureGenerationRecipePayloadParams.InputDesc initialInput = node.getDataset();
         joinInput.index = index;
         joinInput.name = viewNameByDataset.getOrDefault(node.getId(), initialInput.name);
         joinInput.originLabel = viewNameByDataset.getOrDefault(node.getId(), initialInput.originLabel);
         joinInput.alias = initialInput.alias;
         return joinInput;
     }

     /**
      * Current-node columns come first, from table 0 under unchanged names. Each feature then
      * reads from table 1, using groupByColumnName when non-null or else inputColumn, and is
      * output under feature.alias. For example, groupByColumnName "amount_sum" with alias
      * "orders_amount_sum" yields ColumnDesc(1, "amount_sum", "orders_amount_sum").
      */
     public static List<ColumnDesc> getAllSelectedColumnsForJoin(List<String> currentNodeColumnNames, List<FeatureContainer> relatedNodesColumns) {
         List<ColumnDesc> selectedColumns = new ArrayList<>();
         for (String currentNodeColumName : currentNodeColumnNames) {
             ColumnDesc column = new ColumnDesc(0, currentNodeColumName, currentNodeColumName);
             selectedColumns.add(column);
         }
         for (FeatureContainer feature : relatedNodesColumns) {
             String inputColumnName = feature.groupByColumnName != null ? feature.groupByColumnName : feature.inputColumn;
             ColumnDesc column = new ColumnDesc(1, inputColumnName, feature.alias);
             selectedColumns.add(column);
         }
         return selectedColumns;
     }


 }
