package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.Column;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.InputDesc;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.RelationshipDesc;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.MatchingCondition;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Graph of the recipe inputs. Each dataset is a node and each typed relationship gives two edges,
 * one per direction. It is fully built in the constructor, and the root always has id 0.
 */
public class RelationshipGraph {
    AutoFeatureGenerationRecipePayloadParams params;

    // contains each input dataset to be aggregated, with origin names and eligible columns
    public static class Node implements Visitable {
        private final InputDesc dataset;
        // the set of all columns that are to be computed when encountered
        private final List<ColumnForComputation> columnsForComputations;
        // a copy of the initial selected columns of this dataset
        private final List<ColumnForComputation> columnsForEntityComputation;
        // there is only one root dataset, the "primary" one
        private final boolean isRoot;
        // the index is used as a unique id
        private final int id;
        // the list of time windows that we want to aggregate over
        private final List<TimeWindow> timeWindows;
        /**
         * Not final: set on the root from its time index column, then on each related node as the
         * time window joins reach it.
         */
        private String cutoffTimeColumn;
        private final Schema schema;

        public Node(InputDesc inputDataset, boolean isRoot, int nodeId, Map<String, Dataset> datasetMap) {
            this.dataset = inputDataset;
            // Throws IllegalArgumentException if the dataset or a selected column is not in
            // datasetMap, so a node never holds an unknown column.
            this.columnsForComputations = getInitialColumnsForComputation(datasetMap);
            // Copied before addComputedColumns appends to columnsForComputations, so this keeps
            // only the initially selected columns.
            this.columnsForEntityComputation = new ArrayList<>(this.columnsForComputations);
            this.isRoot = isRoot;
            this.id = nodeId;
            this.timeWindows = new ArrayList<>(inputDataset.timeWindows);
            this.schema = new Schema();
            // The schema starts with the selected columns only. Join and cutoff columns are added
            // to it later but never to columnsForComputations.
            columnsForComputations.forEach(column -> schema.addColumn(column.name, column.schemaType));
        }

        /**
         * Find the schemaColumn in the datasetMap and raise an IllegalArgumentException if it's not present
         * @return the SchemaColumn if present in the schema of the node's dataset in the datasetMap
         */
        private SchemaColumn findSchemaColumnInDatasetMap(String columnName, Map<String, Dataset> datasetMap){
            if (!datasetMap.containsKey(dataset.name))
                throw ErrorContext.iae("Dataset " + dataset.name + " is not part of the input datasets");
            SchemaColumn schemaColumn = datasetMap.get(dataset.name).getSchema().getColumn(columnName);
            // This should not happen, either the column does not exist in the dataset
            // or the schema from the relationship table is wrong
            if (schemaColumn == null)
                throw ErrorContext.iae("The column '" + columnName + "' does not belong to the dataset '"
                                        + this.dataset.name + "'");
            return schemaColumn;
        }

        private List<ColumnForComputation> getInitialColumnsForComputation(Map<String, Dataset> datasetMap) {
            List<ColumnForComputation> columnsForComputations = new ArrayList<>();
            for (Column selectedColumn : dataset.getSelectedColumns()) {
                SchemaColumn schemaColumn = findSchemaColumnInDatasetMap(selectedColumn.name, datasetMap);
                columnsForComputations.add(new ColumnForComputation(selectedColumn.name, selectedColumn.variableType, schemaColumn.getType(), null));
            }
            return columnsForComputations;
        }

        public int getId() {
            return id;
        }

        public InputDesc getDataset() {
            return dataset;
        }

        public boolean isRoot() {
            return isRoot;
        }

        public String getDatasetName() {
            return dataset.name;
        }

        public String getDatasetLabel() {
            return this.dataset.originLabel;
        }

        public String getDatasetSanitizedLabel() {
            // Only dots are replaced, e.g. "db.orders" gives "db_orders". The result is used to
            // build SQL view names.
            return this.dataset.originLabel.replace(".", "_");
        }

        public List<ColumnForComputation> getColumnsForComputation() {
            return columnsForComputations;
        }

        /**
         * Add the new computed columns to the node's schema
         */
        public void addComputedColumns(List<ColumnForComputation> newColumns) {
            // Columns go to both the computation list and the schema, so computed columns of a
            // related node are seen by the edges that read it. No duplicate check is made here.
            this.columnsForComputations.addAll(newColumns);
            newColumns.forEach(columnForComputation -> {
                SchemaColumn newSchemaColumn = new SchemaColumn(columnForComputation.name, columnForComputation.schemaType);
                // A blank description adds no comment to the schema column.
                if (StringUtils.isNotBlank(columnForComputation.description)) {
                    newSchemaColumn.withComment(columnForComputation.description);
                }
                this.schema.addColumn(newSchemaColumn);
            });
        }

        @SuppressWarnings("unused")
        public List<ColumnForComputation> getColumnsForEntityComputation() {
            return columnsForEntityComputation;
        }

        public Schema getSchema() {
            return schema;
        }

        public List<String> getSchemaColumnNames() {
            return schema.getColumns().stream().map(SchemaColumn::getName).collect(Collectors.toList());
        }

        public SchemaColumn getSchemaColumn(String columnName) {
            return this.schema.getColumn(columnName);
        }

        /**
         * Add the column to the schema of the node if it's not already there
         */
        public void addJoinColumnToSchema(String name, Map<String, Dataset> datasetsMap) {
            // A column that is both selected and a join key stays once in the schema. Join-only
            // columns stay out of columnsForComputations, so getRootSchema leaves them out.
            if (!this.schema.hasColumn(name))
                this.schema.addColumn(findSchemaColumnInDatasetMap(name, datasetsMap));
        }

        /**
         * Set the cutoff time column of the node and add it to the schema if it's not already there
         * @param cutoffTimeColumn new cutoff time column
         */
        @SuppressWarnings("unused")
        public void setCutoffTimeColumn(SchemaColumn cutoffTimeColumn) {
            // The name is always replaced, but a column already in the schema keeps its existing
            // type.
            this.cutoffTimeColumn = cutoffTimeColumn.getName();
            if (!this.schema.hasColumn(cutoffTimeColumn.getName())) {
                this.schema.addColumn(cutoffTimeColumn.getName(), cutoffTimeColumn.getType());
            }
        }

        @SuppressWarnings("unused")
        public String getCutoffTimeColumn() {
            return cutoffTimeColumn;
        }

        @SuppressWarnings("unused")
        public boolean hasTimeIndexColumn() {
            return StringUtils.isNotBlank(dataset.timeIndexColumn);
        }

        @SuppressWarnings("unused")
        public String getTimeIndexColumn() {
            return dataset.timeIndexColumn;
        }

        @SuppressWarnings("unused")
        public List<TimeWindow> getTimeWindows() {
            return timeWindows;
        }

        /**
         * Only the first window's suffix is used. With no window the suffix is empty.
         */
        public String getSingleTimeWindowSuffix() {
            if (timeWindows == null || timeWindows.isEmpty()) {
                return "";
            } else {
                return timeWindows.get(0).getSuffix();
            }
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }


    /**
     * An edge between two nodes.
     * Each edge is between a parent and a child. We can think of an edge as
     * a way to go from one node to another, and a relationship can be therefore be viewed as having two
     * edges, depending on which node is the parent and which one is the child.
     *
     * There are intuitively two type of edges between nodes: direct edges, in which case we will perform a 1-1
     * join between the two nodes to derive features for the parent node, or reverse edges, in which case the child
     * node's features will be aggregated since one entity from the parent node may correspond to multiple
     * entities from the child node. ForwardEdge are used for direct edges and BackwardEdges are used for reverse
     * edges.
     */
    public abstract class Edge implements Visitable {
        /** the node we're come from */
        public final int currentNode;
        /** the other end of the edge */
        public final int relatedNode;
        /** the set of join keys that will be used to merge a row of the relatedNode to a row onf the currentNode */
        public final List<MatchingCondition> matchingConditions;

        private Edge(int currentNode, int relatedNode, List<MatchingCondition> matchingConditions){
            this.currentNode = currentNode;
            this.relatedNode = relatedNode;
            this.matchingConditions = matchingConditions;
        }

        public String getCurrentNodeName() {
            return getNode(currentNode).getDatasetName();
        }

        public String getCurrentNodeSanitizedLabel() {
            return getNode(currentNode).getDatasetSanitizedLabel();
        }

        public String getRelatedNodeName() {
            return getNode(relatedNode).getDatasetName();
        }

        public String getRelatedNodeLabel() {
            return getNode(relatedNode).getDatasetLabel();
        }

        public String getRelatedNodeSanitizedLabel() {
            return getNode(relatedNode).getDatasetSanitizedLabel();
        }

        public List<ColumnForComputation> getColumnsForComputationFromRelatedNode() {
            return getColumnsForComputation(this.relatedNode);
        }

        public Schema getSchemaFromCurrentNode() {
            return getCurrentNode().getSchema();
        }

        public Node getCurrentNode() {
            return getNode(currentNode);
        }

        public Node getRelatedNode() {
            return getNode(this.relatedNode);
        }

        /**
         * Edge is an inner class so it can read the graph's nodes. An id that is not in the graph
         * raises IllegalArgumentException.
         */
        public Node getNode(int nodeId) {
            if (!nodes.containsKey(nodeId)) {
                throw ErrorContext.iae("The requested node is not part of the graph");
            }
            return nodes.get(nodeId);
        }

        /**
         * Add the new computed columns to the node's schema
         */
        public void addColumnsToCurrentNode(List<ColumnForComputation> computedColumns){
            getNode(this.currentNode).addComputedColumns(computedColumns);
        }

        /**
         * This reads the node's working schema, not the dataset's. Join columns added in build
         * therefore resolve here even when they were not selected.
         */
        public Type getColumnSchemaTypeFromRelatedNode(String columnName) {
            Node node = getNode(this.relatedNode);
            SchemaColumn schemaColumn = node.getSchemaColumn(columnName);
            // This should not happen, either the column does not exist in the dataset
            // or the schema from the relationship table is wrong
            if (schemaColumn == null)
                throw ErrorContext.iae("The column '" + columnName + "' does not belong to the columns of the dataset '"
                                        + node.getDatasetName() + "'");
            return schemaColumn.getType();
        }

        /**
         * Only numeric and categorical columns are aggregated across the many side. Other variable
         * types are never grouped.
         */
        protected final List<VariableType> TYPES_TO_AGGREGATE = Arrays.asList(VariableType.NUMERIC, VariableType.CATEGORY);

        protected List<ColumnForComputation> getColumnsForComputation(int node) {
            return getNode(node).getColumnsForComputation();
        }

        /**
         * Keeps the node's column order and returns a new list, so the caller may change it.
         */
        protected List<ColumnForComputation> filterColumnsForComputationFromNode(List<VariableType> typesToKeep, int node) {
            List<ColumnForComputation> columns = new ArrayList<>();
            for (ColumnForComputation column: getColumnsForComputation(node)) {
                if (typesToKeep.contains(column.variableType)) {
                    columns.add(column);
                }
            }
            return columns;
        }

        protected List<ColumnForComputation> filterColumnsForComputationFromRelatedNode(List<VariableType> typesToKeep) {
            return filterColumnsForComputationFromNode(typesToKeep, relatedNode);
        }

        public String getSingleTimeWindowSuffix() {
            return getRelatedNode().getSingleTimeWindowSuffix();
        }

    }


    /**
     * 1-1 join: one related row per current row, so related columns are joined without
     * aggregation.
     */
    public class ForwardEdge extends Edge {
        public ForwardEdge(int source, int destination, List<MatchingCondition> matchingConditions){
            super(source, destination, matchingConditions);
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * One current row matches many related rows, so the related node's columns are aggregated in a
     * group by.
     */
    public class BackwardEdge extends Edge {
        public BackwardEdge(int node1, int node2, List<MatchingCondition> matchingConditions){
            super(node1, node2, matchingConditions);
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }

        /**
         * For a BackwardEdge, a group by query will be performed between the currentNode and the relatedNode.
         * Since that edge links more than one row from the relatedNode to every row of the currentNode,
         * the columns of the relatedNode have to be aggregated.
         * @return the numeric and categorical columns of the relatedNode, which get aggregated
         */
        public List<ColumnForComputation> getColumnsToAggregate() {
            return filterColumnsForComputationFromRelatedNode(TYPES_TO_AGGREGATE);
        }

        /**
         * For a BackwardEdge, a group by query will be performed between the currentNode and the relatedNode.
         * We collect the set of key the have to be grouped by: those are columns from the relatedNode
         * that are matched against a column on the currentNode. We also add the cutoff time column, if present
         * @return list of keys to group by
         */
        public ArrayList<GroupingKey> getGroupingKeys() {
            // column2 is the related node's side of each condition. A column matched twice becomes
            // one key, e.g. conditions a=x and b=x give the single key x, in first-seen order.
            ArrayList<GroupingKey> keys = new ArrayList<>();
            for (MatchingCondition condition: matchingConditions) {
                String relatedGroupColumn = condition.column2.name;
                if (keys.stream().anyMatch(key -> key.column.equals(relatedGroupColumn))) continue;

                GroupingKey groupKey = new GroupingKey(relatedGroupColumn);
                groupKey.type = getColumnSchemaTypeFromRelatedNode(relatedGroupColumn);
                keys.add(groupKey);
            }
            // Only present once the time window join reached the related node. Its type comes from
            // the graph's cutoffColumn, the root's time index column, not from the related node's
            // schema.
            String cutoffTimeColumn = getRelatedNode().getCutoffTimeColumn();
            if (StringUtils.isNotBlank(cutoffTimeColumn)
                 && keys.stream().noneMatch(key -> key.column.equals(cutoffTimeColumn))){
                GroupingKey groupKey = new GroupingKey(cutoffTimeColumn);
                groupKey.type = cutoffColumn.getType();
                keys.add(groupKey);
            }
            return keys;
        }
    }


    /** A map that associate the unique node id with a unique node */
    HashMap<Integer, Node> nodes = new HashMap<>();
    /** A map that associate the unique node id with its adjacent edges */
    Map<Integer, List<Edge>> adjacentEdges = new HashMap<>();

    /**
     * Stays null when the root has no time index column.
     */
    SchemaColumn cutoffColumn;

    /**
     * Building in the constructor means a graph either fails or is complete. A null params or
     * inputs list throws NullPointerException with the given message.
     */
    public RelationshipGraph(AutoFeatureGenerationRecipePayloadParams params, Map<String, Dataset> datasetMap){
        this.params = params;
        Preconditions.checkNotNull(params, "No params");
        Preconditions.checkNotNull(params.virtualInputs, "No inputs");
        build(datasetMap);
    }

    private void build(Map<String, Dataset> datasetsMap) {
        addRoot(params.getPrimaryDataset(), datasetsMap);
        // Ids are positional: root 0, secondaries 1..n in list order. relationship.table1 and
        // table2 must use these ids.
        int virtualInputIndex = 1; // root has index 0 so start from 1
        for (InputDesc input : params.getSecondaryDatasets()) {
            addNode(input, false, virtualInputIndex, datasetsMap);
            virtualInputIndex++;
        }
        // Add all the tagged relationship
        for (RelationshipDesc relationship : params.relationships) {
            // An untyped relationship is skipped entirely: it adds no edge and no join columns.
            // The null check in addEdge therefore never fires from here.
            if (relationship.type != null) {
                addEdge(relationship);
                // For each matching condition, add the join columns to the respective schemas
                for (MatchingCondition matchingCondition : relationship.on) {
                    // In relationship.on, column1 belongs to table1 and column2 to table2.
                    nodes.get(relationship.table1).addJoinColumnToSchema(matchingCondition.column1.name, datasetsMap);
                    nodes.get(relationship.table2).addJoinColumnToSchema(matchingCondition.column2.name, datasetsMap);
                }
            }
        }
    }

    public Node getRoot() {
        return nodes.get(0);
    }

    /**
     * Make time filter joins
     * The call to accept with a TimeWindowQueryVisitor will recursively add joins to provide
     * a cutoff time to the child nodes. Only a single visit per node to add a "__dku_cutoff_time" column.
     */
    public void makeTimeWindowFilterJoins(TimeWindowQueryVisitor visitor) {
        Set<Integer> seenInputs = new HashSet<>();
        makeTimeWindowFilterJoinsRecursive(visitor, getRoot(), seenInputs);
    }

    public void makeTimeWindowFilterJoinsRecursive(TimeWindowQueryVisitor visitor, Node current, Set<Integer> seenInputs) {
        int currentId = current.getId();
        seenInputs.add(currentId);

        // Each node is entered once, so the traversal follows a spanning tree from the root. The
        // edge back to the node we came from is always skipped.
        for (Edge edge : adjacentEdges.get(currentId)) {
            // Don't visit a backward edge that links to a previous node
            // Example: A->B B->C C->A
            // if currentNode = A, relatedNodes = B
            // then currentNode = B relatedNode = [A, C], seenInputs = [A, B]
            // then C has not been seen yet, so currentNode = C and relatedNodes = A but A has been seen
            if (seenInputs.contains(edge.relatedNode)) continue;

            logger.infoV("Joining %s to %s for potential time window filtering", edge.getCurrentNodeName(), edge.getRelatedNodeName());
            // The edge is visited before recursing. The visitor sets the related node's cutoff
            // column, which that node's own outgoing edges need when they are visited next.
            edge.accept(visitor);
            makeTimeWindowFilterJoinsRecursive(visitor, nodes.get(edge.relatedNode), seenInputs);
        }
    }

    /**
     * Depth-first navigation of the features graph: the related nodes are visited before the edges
     * leading to them, and each node is visited after all its edges.
     * @param visitor the visitor containing the default, empty query
     */
    public void makeFeatures(Visitor visitor) {
        Set<Integer> seenInputs = new HashSet<>();
        makeFeaturesRecursive(visitor, getRoot(), seenInputs);
    }

    private void makeFeaturesRecursive(Visitor visitor, Node input, Set<Integer> seenInputs){
        int inputId = input.getId();
        seenInputs.add(inputId);

        for (Edge edge : adjacentEdges.get(inputId)) {
            // Don't visit a backward edge that links to a previous node
            // Example: A->B B->C C->A
            // if currentNode = A, relatedNodes = B
            // then currentNode = B relatedNode = [A, C], seenInputs = [A, B]
            // then C has not been seen yet, so currentNode = C and relatedNodes = A but A has been seen
            if (seenInputs.contains(edge.relatedNode)) continue;

            // Children are finished first, so the related node already holds its computed columns
            // when the edge reads them.
            makeFeaturesRecursive(visitor, nodes.get(edge.relatedNode), seenInputs);
            edge.accept(visitor);
        }
        // The node comes last, after each of its edges has added columns to it.
        input.accept(visitor);
    }

    /**
     * The final output schema are the features generated, ie for the root node the columns added to the input
     * Other columns (mostly joining keys) are not included in the final output.
     * @return the outSchema
     */
    public Schema getRootSchema() {
        // Keeps the root schema's column order but only the selected and computed columns. Join
        // keys and the cutoff column are dropped unless they were also selected.
        List<String> computedColumnNames =
                getRoot().getColumnsForComputation().stream().map(rootColumn -> rootColumn.name)
                        .collect(Collectors.toList());
        Schema finalSchema = new Schema();
        for (SchemaColumn column: getRoot().getSchema().getColumns()) {
            if (computedColumnNames.contains(column.getName())) {
                finalSchema.addColumn(column);
            }
        }
        return finalSchema;
    }

    private void addNode(InputDesc inputDataset, boolean isRoot, int nodeId, Map<String, Dataset> datasetMap) {
        nodes.put(nodeId, new Node(inputDataset, isRoot, nodeId, datasetMap));
        adjacentEdges.put(nodeId, new ArrayList<>());
    }

    private void addRoot(InputDesc inputDataset, Map<String, Dataset> datasetMap) {
        addNode(inputDataset, true, 0, datasetMap);
        Node root = getRoot();
        if (root.hasTimeIndexColumn()) {
            cutoffColumn = root.findSchemaColumnInDatasetMap(root.getTimeIndexColumn(), datasetMap);
            root.setCutoffTimeColumn(cutoffColumn);
        }
    }

    private void addEdge(RelationshipDesc relationship) {
        int node1 = relationship.table1;
        int node2 = relationship.table2;
        Edge edgeFromNode1 = null;
        Edge edgeFromNode2 = null;
        List<MatchingCondition> reversedConditions = relationship.reverseConditions();

        if (relationship.type == null){
            throw ErrorContext.iae("The relationship type is missing");
        }

        // MANY_TO_ONE: node1 joins one node2 row, and node2 aggregates many node1 rows.
        // ONE_TO_MANY is the mirror case. The edge leaving node1 keeps relationship.on as given,
        // and the edge leaving node2 gets the reversed conditions.
        switch (relationship.type){
            case MANY_TO_ONE:
                edgeFromNode1 = new ForwardEdge(node1, node2, relationship.on);
                edgeFromNode2 = new BackwardEdge(node2, node1, reversedConditions);
                break;
            case ONE_TO_ONE:
                // Both directions are plain 1-1 joins, nothing is aggregated
                edgeFromNode1 = new ForwardEdge(node1, node2, relationship.on);
                edgeFromNode2 = new ForwardEdge(node2, node1, reversedConditions);
                break;
            case ONE_TO_MANY:
                edgeFromNode1 = new BackwardEdge(node1, node2, relationship.on);
                edgeFromNode2 = new ForwardEdge(node2, node1, reversedConditions);
                break;
        }

        adjacentEdges.get(node1).add(edgeFromNode1);
        adjacentEdges.get(node2).add(edgeFromNode2);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.autofeaturegeneration.relationshipgraph");
}
