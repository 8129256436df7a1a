/*
 * Builds a column-level data lineage graph around one dataset column, as Graphviz dot source and a
 * node/relation model for the UI. serialize_NT asks DataLineageService for the datasets, recipes
 * and column relations in scope, turns datasets into HTML-table nodes rendered from a FreeMarker
 * template and recipes into small circles, then adds recipe edges and column-to-column edges.
 * Every node and edge appends an entry to the inherited labelsRemapping list and writes that
 * entry's index as its dot id, which the cleanup overrides later use to find the entry again from
 * the SVG element's id. The returned Callable renders the SVG separately, and the dot body builder
 * is never cleared, so one instance serves one serialization.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datalineage.ColumnRelation;
import com.daltetra.dip.datalineage.LineageState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2ts.annotations.UIModel;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.fishtank.css.selectors.NodeSelectorException;
import se.fishtank.css.selectors.dom.DOMNodeSelector;

public class DataLineageSerializer extends GraphSerializerCommon {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DataLineageService dataLineageService;

    /**
     * Short descriptions of recipes and datasets are cut to this many characters before being
     * sent.
     */
    private static final int SHORT_DESC_MAX_SIZE = 140;

    /**
     * Result sent to the UI; svg stays empty until the Callable from serialize_NT runs.
     */
    @UIModel
    public static class SerializedGraph {
        public String svg = "";

        public Map<String, SerializedNode> nodes = new HashMap<>();
        public Set<SerializedColumnRelation> columnRelations = new HashSet<>();
        /**
         * Number of datasets the service returned, counted before any is dropped for a missing DAO
         * entry.
         */
        public int nbDatasets;
        public int maxNbDatasets;
    }

    public enum NodeType {
        DATASET,
        RECIPE
    }

    /**
     * Column data handed to the dataset node template; the name is escaped for Graphviz on read,
     * the type is passed unchanged.
     */
    public static class Column {
        private final String columnName;
        private final String columnType;

        private Column(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }

        public String getColumnName() {
            return graphVizEscape(columnName);
        }

        public String getColumnType() {
            return columnType;
        }
    }

    /**
     * Node sent to the UI, for either a dataset or a recipe; fields that don't apply to the node's
     * type stay null.
     */
    public static class SerializedNode {
        public NodeType nodeType; // RECIPE | DATASET
        public String id;
        public String projectKey;
        public String flowZoneId;
        public String flowZoneName;
        public String flowZoneColor;
        public String name;
        public String smartName;
        public String description;
        public String shortDesc;
        public String datasetType;
        public String recipeType;

        public boolean isExposed = false;
        public LineageState lineageState;

        public int nTotalColumns = 0;
        public List<String> selectedColumns = new ArrayList<>();

        /**
         * Graph ids of neighbouring nodes, filled by computeNodeForDataset or
         * computeNodeForRecipe.
         */
        Set<String> predecessors = new HashSet<>();
        Set<String> successors = new HashSet<>();
    }

    public static class SerializedColumnRelation {
        public String inNodeId;
        public String inputColumnName;
        public String outNodeId;
        public String outputColumnName;
    }

    /**
     * Remapping entry for an edge; type is "column-relation" and the column fields are set only
     * for column edges, while recipe edges leave all three null.
     */
    protected static class DataLineageEdgeRemapping extends EdgeRemapping {
        String type;
        String fromColumn;
        String toColumn;
    }

    private final String contextProjectKey;
    private final String projectKey;
    private final String datasetName;
    private final String column;
    private final boolean useHardMax;
    private final AuthCtx authCtx;

    private final Template datasetNodeTemplate;

    /**
     * Dot statements for all nodes and edges, appended in the order serialize_NT creates them and
     * wrapped in the digraph header at the end.
     */
    private final StringBuilder graphvizBodyStringBuilder = new StringBuilder();

    public DataLineageSerializer(String contextProjectKey, DatasetLocUtils.DatasetLoc datasetLoc, String column, boolean useHardMax, AuthCtx authCtx) throws IOException {
        // Autowiring runs first so the injected services are set before any method of this
        // instance uses them.
        SpringUtils.getInstance().autowire(this);
        this.contextProjectKey = contextProjectKey;
        this.projectKey = datasetLoc.getProjectKey();
        this.datasetName = datasetLoc.getName();
        this.column = column;
        this.useHardMax = useHardMax;
        this.authCtx = authCtx;

        // The template file is read and compiled on each construction and reused for every dataset
        // node of this serialization.
        Configuration freemarkerConfig = new Configuration(Configuration.VERSION_2_3_30);
        File datasetNodeTemplateFile = DKUApp.getResourceFile("data-lineage", "dataset-graphviz-node.ftl");
        String datasetNodeTemplateContent = FileUtils.readFileToString(datasetNodeTemplateFile, StandardCharsets.UTF_8);
        datasetNodeTemplate = new Template("datasetGraphvizNode", new StringReader(datasetNodeTemplateContent), freemarkerConfig);
    }

    @Override
    protected String getCacheKeyPrefix() {
        // String concatenation writes a null column as "null", so a request with no column still
        // gets a distinct prefix.
        return contextProjectKey + "_" + projectKey + "_" + datasetName + "_" + column;
    }

    @Override
    protected void cleanupEdge(Node edgeNode) {
        // Only element nodes carry the attributes read and written below; anything else is left as
        // it is.
        if (!(edgeNode instanceof Element edgeNodeElement)) {
            return;
        }

        String nodeId = edgeNodeElement.getAttribute("id");
        if (nodeId.isEmpty()) {
            return;
        }

        // The id attribute is the index stored when addRecipeConnection or addColumnConnection
        // appended this edge, so parsing it finds that edge's remapping entry; the cast relies on
        // edge ids pointing only at DataLineageEdgeRemapping entries.
        DataLineageEdgeRemapping edgeRemapping = (DataLineageEdgeRemapping) labelsRemapping.get(Integer.parseInt(nodeId));
        edgeNodeElement.setAttribute("data-from", edgeRemapping.from);
        edgeNodeElement.setAttribute("data-to", edgeRemapping.to);
        edgeNodeElement.setAttribute("data-from-column", edgeRemapping.fromColumn);
        edgeNodeElement.setAttribute("data-to-column", edgeRemapping.toColumn);
        // data-type is written only for column edges, so the UI can tell them from recipe edges by
        // whether it is present.
        if (StringUtils.isNotEmpty(edgeRemapping.type)) {
            edgeNodeElement.setAttribute("data-type", edgeRemapping.type);
        }
    }

    @Override
    protected void cleanupEdgePath(Node edgeNodePath) {
        // Rewrites the edge path as one cubic curve between its endpoints, with both control
        // points on the vertical line halfway between them, giving a horizontal S shape.
        if (!(edgeNodePath instanceof Element pathNodeElement)) {
            return;
        }

        String previousPath = pathNodeElement.getAttribute("d");
        // The path is expected as "Mx,yC..." with space-separated points after C; dropping the
        // leading M and splitting on C leaves the start point in part 0 and the first C segment in
        // part 1.
        String[] pathParts = previousPath.substring(1).split("C");
        String[] mPartCoords = pathParts[0].split(",");

        Double x1 = Double.parseDouble(mPartCoords[0]);
        Double y1 = Double.parseDouble(mPartCoords[1]);

        String[] cPartPoints = pathParts[1].split(" ");
        // The last point of the first C segment is the end point; earlier control points are
        // dropped.
        String[] cLastPointCoords = cPartPoints[cPartPoints.length - 1].split(",");

        Double x2 = Double.parseDouble(cLastPointCoords[0]);
        Double y2 = Double.parseDouble(cLastPointCoords[1]);

        Double xMiddle = (x1 + x2) / 2;

        // Example: start 10,20 and end 110,80 give "M10.0,20.0C60.0,20.0 60.0,80.0 110.0,80.0",
        // since %s prints each Double with its decimal part.
        String newPath = String.format("M%s,%sC%s,%s %s,%s %s,%s", x1, y1, xMiddle, y1, xMiddle, y2, x2, y2);
        pathNodeElement.setAttribute("d", newPath);
    }

    @Override
    protected void cleanupNodeText(Node nodeTextNode, String id, boolean replaceTextContent) throws NodeSelectorException {
        // After the base cleanup, every text element under the parent of this text node is
        // unescaped, so labels built from graphVizEscape output read as the plain names.
        super.cleanupNodeText(nodeTextNode, id, replaceTextContent);

        DOMNodeSelector selector = new DOMNodeSelector(nodeTextNode.getParentNode());
        for (Node childNode : selector.querySelectorAll("text")) {
            childNode.setTextContent(graphVizUnescape(childNode.getTextContent()));
        }
    }

    public Callable<SerializedGraph> serialize_NT() throws Exception {
        // Data loading must start outside any transaction because this method opens its own read
        // transaction below.
        TransactionContext.assertNoAttachedTransaction();

        SerializedGraph serializedGraph = new SerializedGraph();

        // The hard or soft dataset limit is passed to the service, which reports the limit it
        // applied in maxNbDatasets.
        int maxDatasetCount = useHardMax ? DataLineageService.getNbDatasetsHardMax() : DataLineageService.getNbDatasetsSoftMax();
        DataLineageService.GraphNodes graphNodes = dataLineageService.getGraphNodes_NT(authCtx, contextProjectKey, projectKey, datasetName, column, maxDatasetCount);

        serializedGraph.maxNbDatasets = graphNodes.maxNbDatasets;
        serializedGraph.nbDatasets = graphNodes.flowDatasetsByFullId.size();

        Set<String> flowDatasetsFullIds = new HashSet<>();
        List<FlowDataset> flowDatasets = new ArrayList<>();
        List<FlowRecipe> flowRecipes = new ArrayList<>();

        // Recipes are processed in full-id order, and the in-scope targets of each recipe are
        // queued first, so dataset dot nodes are emitted in an order that follows recipe outputs;
        // with ordering=in this keeps the layout stable between calls.
        graphNodes.flowRecipeByFullId.values()
            .stream()
            .map(nodeWithZone -> (FlowRecipe) nodeWithZone.node)
            .sorted(Comparator.comparing(GraphNode::getFullId))
            .forEach(flowRecipe -> {
                flowRecipes.add(flowRecipe);
                List<FlowComputable> targets = flowRecipe.getTargets()
                    .stream()
                    .filter(FlowDataset.class::isInstance)
                    .toList();
                for (FlowComputable target : targets) {
                    FlowDataset targetFlowDataset = (FlowDataset) target;
                    String targetFullId = targetFlowDataset.getFullId();
                    // Targets outside the lineage scope returned by the service are skipped.
                    if (graphNodes.flowDatasetsByFullId.containsKey(targetFullId)) {
                        flowDatasets.add(targetFlowDataset);
                        flowDatasetsFullIds.add(targetFullId);
                    }
                }
            });

        // Datasets that are not an in-scope target of any recipe, such as the sources, follow in
        // full-id order; flowDatasetsFullIds keeps those already queued from being added here.
        graphNodes.flowDatasetsByFullId.entrySet()
            .stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                String fullId = entry.getKey();
                FlowDataset flowDataset = entry.getValue().node;
                if (flowDatasetsFullIds.contains(fullId)) {
                    return;
                }
                flowDatasets.add(flowDataset);
            });

        // Dataset nodes read the DAO and project service inside one read transaction; a dataset
        // the DAO no longer has returns null and is left out of the nodes map.
        try (Transaction t = transactionService.beginRead()) {
            for (FlowDataset flowDataset : flowDatasets) {
                SerializedNode datasetNode = computeNodeForDataset(flowDataset, graphNodes);
                if (datasetNode != null) {
                    serializedGraph.nodes.put(datasetNode.id, datasetNode);
                }
            }
        }

        // Recipes come after datasets because computeNodeForRecipe keeps only neighbours already
        // in serializedGraph.nodes.
        for (FlowRecipe flowRecipe : flowRecipes) {
            serializeFlowRecipe(serializedGraph, flowRecipe, graphNodes.lineageStateByRecipeFullId);
        }

        // Column relations go last since they are kept only when both dataset nodes exist.
        serializeColumnRelations(serializedGraph, graphNodes);

        // Left-to-right ranks with straight splines; edges are drawn before nodes so node tables
        // cover edge ends.
        String graphviz = "digraph g {\n" +
            "    rankdir=LR;" +
            "    splines=line;" +
            "    nodesep=.9;" +
            "    ranksep=1.5;" +
            "    outputorder=edgesfirst;" +
            "    ordering=in;" +
            "\n\n" + graphvizBodyStringBuilder + "\n" +
            "}\n";

        // SVG rendering is deferred to the caller's Callable, which checks again that no
        // transaction is attached when it runs.
        return () -> {
            TransactionContext.assertNoAttachedTransaction();
            serializedGraph.svg = cleanSVGCache(graphviz, "dot", false, true);

            return serializedGraph;
        };
    }

    /**
     * A recipe is added only when it has at least one serialized input and one serialized output;
     * otherwise it gets no node, edges or map entry.
     */
    private void serializeFlowRecipe(SerializedGraph serializedGraph, FlowRecipe flowRecipe, Map<String, LineageState> lineageStateByRecipeFullId) {
        SerializedNode recipeNode = computeNodeForRecipe(flowRecipe, lineageStateByRecipeFullId, serializedGraph.nodes.keySet());
        if (recipeNode.predecessors.isEmpty() || recipeNode.successors.isEmpty()) {
            return;
        }

        // Example: a recipe reading A and writing B yields edges A to recipe and recipe to B, each
        // with its own remapping index.
        for (String srcId : recipeNode.predecessors) {
            SerializedNode datasetNode = serializedGraph.nodes.get(srcId);
            addRecipeConnection(datasetNode, recipeNode);
        }

        for (String targetId : recipeNode.successors) {
            SerializedNode datasetNode = serializedGraph.nodes.get(targetId);
            addRecipeConnection(recipeNode, datasetNode);
        }
        serializedGraph.nodes.put(recipeNode.id, recipeNode);
    }

    private SerializedNode computeNodeForRecipe(FlowRecipe recipe, Map<String, LineageState> lineageStateByRecipeFullId, Set<String> serializedNodeIds) {
        // The full id is resolved only to get a smart name relative to the context project.
        AnyLoc loc = AnyLoc.resolveFull(recipe.getFullId());

        SerializedNode recipeNode = new SerializedNode();
        recipeNode.nodeType = NodeType.RECIPE;
        recipeNode.id = recipeGraphId(recipe);
        recipeNode.projectKey = recipe.getProjectKey();
        recipeNode.name = recipe.getName();
        recipeNode.smartName = loc.getSmartName(contextProjectKey);
        recipeNode.description = recipe.getName();
        recipeNode.shortDesc = StringUtils.isNotBlank(recipe.getModel().shortDesc) ? StringUtils.substring(recipe.getModel().shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
        recipeNode.recipeType = recipe.getModel().type;

        // Only dataset neighbours that already have a node are kept, so recipes never point at
        // missing or out-of-scope datasets.
        recipeNode.predecessors.addAll(
            recipe.getPredecessors()
                  .stream()
                  .filter(FlowDataset.class::isInstance)
                  .map(node -> datasetGraphId((FlowDataset) node))
                  .filter(serializedNodeIds::contains)
                  .collect(Collectors.toSet()));
        recipeNode.successors.addAll(
            recipe.getSuccessors()
                  .stream()
                  .filter(FlowDataset.class::isInstance)
                  .map(node -> datasetGraphId((FlowDataset) node))
                  .filter(serializedNodeIds::contains)
                  .collect(Collectors.toSet()));

        // Recipes without a state from the service are marked UNCERTAIN.
        recipeNode.lineageState = lineageStateByRecipeFullId.getOrDefault(recipe.getFullId(), LineageState.UNCERTAIN);

        // A recipe missing a serialized input or output is dropped by the caller, so it gets no
        // remapping entry and no dot node.
        if (recipeNode.predecessors.isEmpty() || recipeNode.successors.isEmpty()) {
            return recipeNode;
        }

        // The index must be taken before the add, since it becomes this node's dot id and the
        // position of nr in labelsRemapping.
        int idx = labelsRemapping.size();
        NodeRemapping nr = new NodeRemapping();
        nr.id = recipeNode.id;
        nr.name = recipeNode.name;
        nr.label = recipeNode.name;
        nr.description = recipeNode.description;
        nr.type = "RECIPE";
        labelsRemapping.add(nr);

        String nodeWidth = "0.7";
        String nodeHeight = "0.7";

        // Recipes are fixed-size circles labelled with their graph id, so recipe names never
        // change the layout.
        graphvizBodyStringBuilder.append(String.format("%s [id=\"%d\", shape=circle, fixedsize=true, width=%s, height=%s, label=\"%s\"];%n",
            recipeNode.id, idx, nodeWidth, nodeHeight, recipeNode.id));

        return recipeNode;
    }

    private SerializedNode computeNodeForDataset(FlowDataset flowDataset, DataLineageService.GraphNodes graphNodes) throws IOException, TemplateException {
        // A dataset missing from the DAO yields null, and the caller leaves it out.
        SerializedDataset serializedDataset = datasetsDAO.getOrNullUnsafe(AnyLoc.resolveFull(flowDataset.getFullId()));
        if (serializedDataset == null) {
            return null;
        }

        String fullId = serializedDataset.getFullId();
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(fullId);

        SerializedNode datasetNode = new SerializedNode();

        String datasetProjectKey = loc.getProjectKey();
        // Fails through getMandatoryUnsafe if the dataset's project can't be loaded; the project
        // name is shown in the node header.
        String datasetProjectName = projectsService.getMandatoryUnsafe(datasetProjectKey).name;

        datasetNode.nodeType = NodeType.DATASET;
        datasetNode.id = datasetGraphId(fullId);
        datasetNode.projectKey = datasetProjectKey;
        datasetNode.name = serializedDataset.name;
        datasetNode.smartName = loc.getSmartName(contextProjectKey);

        // The entry is looked up with the DAO's full id, which is expected to match the key the
        // service used.
        DataLineageService.EnrichedGraphNode<FlowDataset> datasetWithZoneAndExposed = graphNodes.flowDatasetsByFullId.get(fullId);
        Zone zone = datasetWithZoneAndExposed.zone;
        if (zone != null) {
            datasetNode.flowZoneId = zone.getId();
            datasetNode.flowZoneName = zone.getName();
            datasetNode.flowZoneColor = zone.getColor();
        }
        datasetNode.isExposed = datasetWithZoneAndExposed.isExposed;

        // Recipes writing this dataset are its predecessors and recipes reading it are its
        // successors, judged by the target and source maps' keys.
        List<FlowRecipe> predecessorFlowRecipes = graphNodes.flowRecipeByFullId.values()
            .stream()
            .map(nodeWithZone -> (FlowRecipe) nodeWithZone.node)
            .filter(flowRecipe -> flowRecipe.getTargetsMap().containsKey(fullId))
            .toList();
        List<FlowRecipe> successorFlowRecipes = graphNodes.flowRecipeByFullId.values()
            .stream()
            .map(nodeWithZone -> (FlowRecipe) nodeWithZone.node)
            .filter(flowRecipe -> flowRecipe.getSourcesMap().containsKey(fullId))
            .toList();

        datasetNode.predecessors.addAll(predecessorFlowRecipes.stream().map(DataLineageSerializer::recipeGraphId).collect(Collectors.toSet()));
        datasetNode.successors.addAll(successorFlowRecipes.stream().map(DataLineageSerializer::recipeGraphId).collect(Collectors.toSet()));

        // Also link the datasets on the other side of the neighbouring recipes
        datasetNode.predecessors.addAll(predecessorFlowRecipes.stream()
            .map(GraphNode::getPredecessors)
            .flatMap(Collection::stream)
            .filter(FlowDataset.class::isInstance)
            .map(node -> datasetGraphId((FlowDataset) node))
            .collect(Collectors.toSet()));
        datasetNode.successors.addAll(successorFlowRecipes.stream()
            .map(GraphNode::getSuccessors)
            .flatMap(Collection::stream)
            .filter(FlowDataset.class::isInstance)
            .map(node -> datasetGraphId((FlowDataset) node))
            .collect(Collectors.toSet()));

        // A column is highlighted when any column relation uses it as output column of this
        // dataset or as input column of this dataset; outputs are checked first for each relation.
        Set<String> highlightedColumns = graphNodes.columnRelations.stream()
            .flatMap(columnRelation -> {
                if (columnRelation.outputDataset.equals(fullId)) {
                    return Stream.of(columnRelation.outputColumn);
                }
                if (columnRelation.inputDataset.equals(fullId)) {
                    return Stream.of(columnRelation.inputColumn);
                }
                return Stream.empty();
            })
            .collect(Collectors.toSet());

        Schema schema = serializedDataset.getSchema();
        datasetNode.nTotalColumns = schema.columns.size();

        // Selected columns keep schema order; the requested column of the base dataset is kept
        // even when no relation touches it.
        datasetNode.selectedColumns.addAll(schema.columns
            .stream()
            .map(SchemaColumn::getName)
            .filter(schemaColumn -> {
                boolean isBaseDataset = projectKey.equals(datasetNode.projectKey) && datasetName.equals(datasetNode.name);
                return highlightedColumns.contains(schemaColumn) || (isBaseDataset && column.equals(schemaColumn));
            })
            .toList());

        datasetNode.description = loc.getSmartName(datasetProjectKey);
        datasetNode.shortDesc = StringUtils.isNotBlank(serializedDataset.shortDesc) ? StringUtils.substring(serializedDataset.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
        datasetNode.datasetType = serializedDataset.type;

        // As for recipes, the index read before the add is both the dot id and the position of
        // this entry.
        int idx = labelsRemapping.size();
        NodeRemapping nr = new NodeRemapping();
        nr.id = datasetNode.id;
        nr.name = datasetNode.name;
        nr.label = datasetNode.name;
        nr.type = "" + datasetNode.nodeType;
        nr.description = datasetNode.description;
        labelsRemapping.add(nr);

        // Only the selected columns appear in the table, while nColumns below reports the full
        // schema size.
        List<Column> datasetColumns = datasetNode.selectedColumns
            .stream()
            .map(schema::getColumn)
            .map(schemaColumn -> new Column(schemaColumn.getName(), schemaColumn.getType().getName()))
            .toList();

        Map<String, Object> templateVariables = new HashMap<>();
        templateVariables.put("datasetProjectName", graphVizEscape(datasetProjectName));
        if (StringUtils.isNotBlank(datasetNode.flowZoneName)) {
            templateVariables.put("datasetFlowZoneName", graphVizEscape(datasetNode.flowZoneName));
        }
        String escapedDatasetName = graphVizEscape(datasetNode.name);
        templateVariables.put("datasetName", escapedDatasetName);
        // Names over 37 escaped characters get a 60-high header instead of 40, giving room for a
        // second line.
        templateVariables.put("datasetNameHeaderHeight", escapedDatasetName.length() > 37 ? 60 : 40);
        templateVariables.put("nColumns", schema.getColumns().size());
        templateVariables.put("columns", datasetColumns);

        StringWriter swr = new StringWriter();
        datasetNodeTemplate.process(templateVariables, swr);
        String graphvizDatasetLabel = swr.toString();

        // The template output is used as an HTML-like label; the header and column ports used by
        // the edge methods are expected to be defined in it.
        graphvizBodyStringBuilder.append(String.format("%s [id=\"%d\", shape=none, label=<%s>];%n", datasetNode.id, idx, graphvizDatasetLabel));

        return datasetNode;
    }

    /**
     * Turns each service column relation into a UI relation and a column edge, skipping relations
     * whose input or output dataset has no node.
     */
    private void serializeColumnRelations(SerializedGraph serializedGraph, DataLineageService.GraphNodes graphNodes) {
        for (ColumnRelation columnRelation : graphNodes.columnRelations) {
            String inputColumnName = columnRelation.inputColumn;
            String inputDataset = datasetGraphId(columnRelation.inputDataset);
            String outputColumnName = columnRelation.outputColumn;
            String outputDataset = datasetGraphId(columnRelation.outputDataset);

            SerializedColumnRelation serializedColumnRelation = new SerializedColumnRelation();
            if (serializedGraph.nodes.containsKey(inputDataset) && serializedGraph.nodes.containsKey(outputDataset)) {
                serializedColumnRelation.inNodeId = serializedGraph.nodes.get(inputDataset).id;
                serializedColumnRelation.inputColumnName = inputColumnName;
                serializedColumnRelation.outNodeId = serializedGraph.nodes.get(outputDataset).id;
                serializedColumnRelation.outputColumnName = outputColumnName;

                serializedGraph.columnRelations.add(serializedColumnRelation);
                addColumnConnection(serializedColumnRelation);
            }
        }
    }

    /**
     * Adds a recipe edge; the ports join a dataset's header cell on its east or west side to the
     * recipe circle, so the edge meets the header rather than a column row.
     */
    private void addRecipeConnection(SerializedNode inNode, SerializedNode outNode) {
        int idx = labelsRemapping.size();
        DataLineageEdgeRemapping er = new DataLineageEdgeRemapping();
        er.from = inNode.id;
        er.to = outNode.id;
        labelsRemapping.add(er);

        String inputConnectionPort;
        String outputConnectionPort;
        // Recipe to dataset goes from the recipe's east side to the dataset header's west side;
        // dataset to recipe goes from the header's east side to the recipe's west side.
        if (NodeType.RECIPE.equals(inNode.nodeType)) {
            inputConnectionPort = String.format("%s:e", inNode.id);
            outputConnectionPort = String.format("%s:header:w", outNode.id);
        } else {
            inputConnectionPort = String.format("%s:header:e", inNode.id);
            outputConnectionPort = String.format("%s:w", outNode.id);
        }

        // weight=1 lets recipe edges shape the ranking, unlike column edges, which use weight=0.
        graphvizBodyStringBuilder.append(String.format("%s -> %s [arrowhead=dot, arrowsize=0.5, id=\"%s\", weight=1];%n", inputConnectionPort, outputConnectionPort, idx));
    }

    private void addColumnConnection(SerializedColumnRelation serializedColumnRelation) {
        String inNodeId = serializedColumnRelation.inNodeId;
        String outNodeId = serializedColumnRelation.outNodeId;

        // Escaped names build the port ids, while the remapping keeps the raw names for the
        // data-from-column and data-to-column attributes.
        String inColumnName = graphVizEscape(serializedColumnRelation.inputColumnName);
        String outColumnName = graphVizEscape(serializedColumnRelation.outputColumnName);

        int idx = labelsRemapping.size();
        DataLineageEdgeRemapping er = new DataLineageEdgeRemapping();
        er.from = inNodeId;
        er.to = outNodeId;
        er.fromColumn = serializedColumnRelation.inputColumnName;
        er.toColumn = serializedColumnRelation.outputColumnName;
        er.type = "column-relation";
        labelsRemapping.add(er);

        // Example: column "id" from node A to node B gives "A:portidOut:e -> B:portidIn:w",
        // leaving the right of the source row and entering the left of the target row.
        String inputConnectionPort = String.format("%s:port%sOut:e", inNodeId, inColumnName);
        String outputConnectionPort = String.format("%s:port%sIn:w", outNodeId, outColumnName);

        graphvizBodyStringBuilder.append(String.format("%s -> %s [arrowhead=none, arrowsize=0.5, id=\"%s\", weight=0];%n", inputConnectionPort, outputConnectionPort, idx));
    }

    /**
     * Built from the full name, while dataset nodes take their ids from the DAO full id; both must
     * produce the same id for neighbours to match.
     */
    private static String datasetGraphId(FlowDataset node) {
        return datasetGraphId(node.getFullName());
    }

    private static String datasetGraphId(String fullName) {
        return GraphIds.forDataset(fullName);
    }

    private static String recipeGraphId(FlowRecipe recipe) {
        // Recipe ids combine project key and recipe name with a dot before passing them to
        // GraphIds.
        return GraphIds.forRecipe(recipe.getProjectKey() + "." + recipe.getName());
    }
}
