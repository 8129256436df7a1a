/*
 * Turns a flow graph of recipes, labeling tasks and computable objects (datasets, managed folders,
 * saved models, evaluation stores, streaming endpoints, retrievable knowledge) into a
 * SerializedGraph of nodes, and into Graphviz "dot" text that is rendered to SVG later. serialize
 * drives the whole run. It records which project objects pass the filter and, when traversal order
 * is requested, creates nodes in that order first. It then serializes each runnable with its
 * inputs and outputs, links implicit recipes, adds leftover and exposed objects, and assembles the
 * dot text from the head, main, sources, sinks and standalone buffers. The node builders share two
 * things: computableNodes, a cache that turns an object reached from several recipes into one
 * node, and labelsRemapping, whose size at append time becomes each node's numeric id or each
 * edge's label. setDisplaySettings must run before serialize, and the returned Callable renders
 * the SVG outside any transaction.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.NodePosition;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.kernel.master.BuildState;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance keeps per-run state in its string buffers, caches and filtered sets, and serialize
 * only ever appends to them. A second serialize call on the same instance therefore builds on
 * whatever the first call left behind. The GRAPH parameter lets subclasses work on specialised
 * FlowGraph types, and the protected hooks (zones, IDs, listings, filter, enrichment) let them
 * change behaviour without touching the node builders.
 */
public class GraphSerializer<GRAPH extends FlowGraph> extends GraphSerializerCommon {
    /**
     * Every short description is cut to this many characters with StringUtils.substring, which
     * keeps shorter strings whole. For example, a 200-character description keeps its first 140
     * characters, and a 30-character one is unchanged. Blank descriptions become null rather than
     * an empty string.
     */
    private static final int SHORT_DESC_MAX_SIZE = 140;

    /**
     * Result container filled by serialize and by serializeFlowRunnable. svg stays at its empty
     * default when SVG computation is turned off, because only the deferred Callable assigns it.
     */
    public static class SerializedGraph {
        public String svg = "";
        /**
         * Holds, for each taggable type, how many distinct full IDs were passed to
         * shouldElementBeOnGraph during the run. serialize copies it from matchingElementsByType
         * just before filling the node maps.
         */
        public Map<ITaggingService.TaggableType, Integer> includedObjectsByType = new HashMap<>();
        /**
         * Holds the full IDs, such as "PROJ.orders", of objects attached to a serialized runnable
         * or implicit recipe. Near the end of serialize, local datasets that pass the filter are
         * removed from it. Nodes whose "projectKey.name" is still listed are flagged
         * keptForConsistency, and setInputAndDraftDatasets also consults it.
         */
        public Set<String> datasetsKeptForRecipe = new HashSet<>();
            /**
             * Keyed by the graph ID from getID. It holds every computable node, plus every
             * runnable node added by serializeFlowRunnable.
             */
            public Map<String, SerializedNode> nodes = new HashMap<>();
        /**
         * The values are the same SerializedNode objects as in nodes, so a change made through one
         * map shows through the other. The two maps differ only when a subclass makes getRealID
         * differ from getID.
         */
        public Map<String, SerializedNode> realNodes = new HashMap<>(); // nodes are keyed by real ID

        /**
         * This class never fills the zone maps and flags. enrichGraph only resets hasProjectZones
         * to false, so only subclasses that override the zone hooks and enrichGraph give these
         * fields content.
         */
        public Map<String, Set<String>> realNodesZones = new HashMap<>();
        public Map<String, Set<String>> zonesUsedByRealId = new HashMap<>();
        public boolean hasZones = false;
        public boolean hasZoneSharedObjects = false;
        public boolean hasProjectZones = false;

        /**
         * These three fields are computed only by setInputAndDraftDatasets and stay at zero or
         * false until it is called.
         */
        public int draftDatasets;
        public int inputDatasets;
        public boolean hasAnyConnectedNode; // Returns true if there is at least 1 node in the graph with a successor or a predecessor
    
        /**
         * Recounts from the current nodes map and resets the counters first, so calling it twice
         * gives the same result. A node counts as an input when it has successors but no
         * predecessors and is a recipe, a managed folder, or an object whose "projectKey.name" is
         * in datasetsKeptForRecipe. A node with no edges counts as draft whatever its type.
         * Example: "P.a" leads to recipe r, which leads to "P.b", and "P.c" stands alone. Then a
         * is an input if "P.a" is kept, c is a draft, and hasAnyConnectedNode is true.
         */
        public void setInputAndDraftDatasets () {
            hasAnyConnectedNode = false;
            draftDatasets = 0;
            inputDatasets = 0;
            for (SerializedNode serializedNode: nodes.values()) {
                // A recipe with outputs but no inputs counts here as well, because recipes pass
                // the type test without the kept-set lookup.
                if (!serializedNode.successors.isEmpty() && serializedNode.predecessors.isEmpty()
                        && (serializedNode.nodeType == NodeType.RECIPE || serializedNode.nodeType == NodeType.FOREIGN_MANAGED_FOLDER || serializedNode.nodeType == NodeType.LOCAL_MANAGED_FOLDER || datasetsKeptForRecipe.contains(serializedNode.projectKey + "." + serializedNode.name))) {
                    inputDatasets++;
                } 
                // The draft test is separate from the input test, so every node falls into exactly
                // one of two groups: isolated (draft) or connected (hasAnyConnectedNode).
                if (serializedNode.successors.isEmpty() && serializedNode.predecessors.isEmpty()) {

                    draftDatasets++;
                } else {
                    hasAnyConnectedNode = true;
                }
            }
        }
    }
    
    /**
     * The builders choose LOCAL_ or FOREIGN_ by comparing the object's project key with the
     * serializer's projectKey. Evaluation stores choose the GENAI variant from their flavor. The
     * node builders in this class never assign ZONE.
     */
    public enum NodeType {
        LOCAL_DATASET, FOREIGN_DATASET,
        LOCAL_SAVEDMODEL, FOREIGN_SAVEDMODEL,
        LOCAL_MODELEVALUATIONSTORE, FOREIGN_MODELEVALUATIONSTORE,
        LOCAL_GENAIEVALUATIONSTORE, FOREIGN_GENAIEVALUATIONSTORE,
        LOCAL_RETRIEVABLE_KNOWLEDGE, FOREIGN_RETRIEVABLE_KNOWLEDGE,
        LOCAL_MANAGED_FOLDER,FOREIGN_MANAGED_FOLDER,
        LOCAL_STREAMING_ENDPOINT, FOREIGN_STREAMING_ENDPOINT,
        RECIPE, LABELING_TASK,
        ZONE
    }

    /**
     * Holds one node per flow object or runnable. Fields that do not apply to a node's type stay
     * null or false; for example, recipeType is set only on recipes and mesType only on evaluation
     * stores and retrievable knowledge.
     */
    @UIModel
    public static class SerializedNode {
        public NodeType nodeType;

        public String id;
        public String name;
        /**
         * For datasets this is the smart name relative to projectKey. For the other computables it
         * is the display name, or the endpoint id, prefixed with "projectKey." when the object is
         * foreign. addConnection also compares it with VE-loop and reference refs.
         */
        public String description;
        public String shortDesc;
        public Set<String> discussionsFullIds;
        public JsonElement customFields;
        public String datasetType;
        public String recipeType;
        public String folderType;
        public String externalSavedModelType;
        public String externalAgentType;
        public String predictionType;
        public String backendType;
        public String taskType;
        public String savedModelType;
        public String mesType;
        public String mesFlavor;
        public String streamingEndpointType;
        public boolean managed;
        public boolean continuous;
        public boolean featureGroup;
        public String projectKey;
        /**
         * Set when an object is shown only because it touches a shown runnable, not because it
         * passed the filter itself. For runnables it means the runnable itself failed the filter
         * but one of its attached datasets matched.
         */
        public boolean keptForConsistency;

        /**
         * Only serializeFlowRunnable and the implicit-recipe loop fill these sets. Objects added
         * later as leftovers or exposed objects keep both sets empty.
         */
        public Set<String> successors = new HashSet<>(); //contain node ID
        public Set<String> predecessors = new HashSet<>();//contain node ID


        public List<String> tags;
        /**
         * Boxed because recipe and labeling task nodes never set it and so leave it null.
         * Retrievable knowledge is always false.
         */
        public Boolean partitioned; // whether the object is partitioned
        public boolean isSource; // whether the node is a source
        public boolean isSink; // whether the node is a sink
        public boolean isHiddenLinkSource; // whether the node is used as source for a tunnelled implicit recipe
        /**
         * Set on the successor of an implicit recipe, to match isHiddenLinkSource on its
         * predecessor.
         */
        public boolean isHiddenLinkTarget;
        public boolean beingBuilt; // whether the node is being built
        public boolean aboutToBeBuilt; //whether the node is about to be built
        public boolean continuousActivityDone;
        public boolean isExposed; // whether the node is exposed in another project
        /**
         * Set on foreign objects (other than streaming endpoints) when getUIProjectCached returns
         * null, meaning the foreign project is missing or the user has no access to it.
         */
        public boolean forbiddenForeignProject;
        public boolean isForbiddenObject; // whether the object is not available in the current project
        public Set<ProjectsService.UIProject> accessibleTargetProjects = new HashSet<>(); // target projects where this node is accessible

        /**
         * Both virtualizable and neverBuilt are only ever set to true by this class, so each of
         * them is either true or null.
         */
        public Boolean virtualizable;
        public Boolean neverBuilt;
        public String veLoopDatasetRef; // ref of the dataset this recipe is VE-looped on
        public String referenceDatasetRef; // ref of the dataset this shaker recipe uses as its "reference" input

        /**
         * These stay null and empty unless a subclass overrides setOwnerZone and addUsedZone.
         */
        public String ownerZone;
        public Set<String> usedByZones = new HashSet<>();


        /**
         * Filled from getRealID, which equals id unless a subclass overrides it. It is the key in
         * SerializedGraph.realNodes.
         */
        public String realId;
        public JsonElement customData;

        // UI-only field, not in graphviz. Not computed by this serializer, so it may be null.
        public NodePosition position;
    }

    /**
     * Needed because the keepRunnable lambda calls shouldElementBeOnGraph and hasMatchingDataset.
     * hasMatchingDataset can throw IOException, which java.util.function.Predicate cannot declare.
     */
    @FunctionalInterface
    private interface PredicateThrowingIOException<T> {
        boolean test(T t) throws IOException;
    }

    /**
     * Computable nodes keyed by graph ID. computeNodeForComputable consults it so that each object
     * is built, and written to the dot buffers, only once. This map is what ends up in
     * SerializedGraph.nodes, together with the runnable nodes, which are not cached here.
     */
    private Map<String, SerializedNode> computableNodes = new HashMap<>();

    /**
     * serialize fills these sets of "projectKey.id" with the project objects accepted by
     * shouldElementBeOnGraph before it creates any node.
     */
    private Set<String> allFilteredDatasets = new HashSet<>();
    private Set<String> allFilteredManagedFolders = new HashSet<>();
    private Set<String> allFilteredSavedModels = new HashSet<>();
    private Set<String> allFilteredModelEvaluationStores = new HashSet<>();
    private Set<String> allFilteredStreamingEndpoint = new HashSet<>();
    private Set<String> allFilteredRetrievableModel = new HashSet<>();


    // Inputs
    protected GRAPH graph;

    //Filter by tag items
    Map<ITaggingService.TaggableType, Set<String>> matchingElementsByType = new HashMap<>();


    // Buffers for graphviz
    protected StringBuilder headSB = new StringBuilder();
    /**
     * Receives the nodes that are neither sources nor sinks, every edge written by addConnection,
     * all cluster text, and leftover computable clusters.
     */
    protected StringBuilder mainSB = new StringBuilder();
    /**
     * sourcesSB and sinksSB receive the node lines picked by sbForNode. How they end up in the dot
     * text depends on anchorSourcesSinks.
     */
    protected StringBuilder sourcesSB = new StringBuilder();
    protected StringBuilder standaloneSB = new StringBuilder();
    protected StringBuilder sinksSB = new StringBuilder();

    // Meta-information
    protected String projectKey;
    /**
     * Loaded in the constructor only for a non-blank projectKey. setDisplaySettings and the
     * exposure loops in computeNodeForComputable read it.
     */
    protected SerializedProject projectSettings;
    /**
     * When true, serializeFlowRunnable opens a dot cluster around each runnable and places the
     * clusters of its outputs inside it. The implicit-recipe loop also closes a cluster after each
     * link.
     */
    private boolean makeClusters;

    // Filter options

    protected boolean anchorSourcesSinks;
    
    /**
     * Must be set through setDisplaySettings before serialize runs, because serialize reads
     * respectTraversalOrder without a null check. addConnection reads it too whenever
     * tailportForce is set.
     */
    protected SerializedProject.FlowDisplaySettings flowDisplaySettings;
    
    /**
     * When false, serialize returns a Callable that neither renders the dot text nor calls
     * enrichGraph.
     */
    protected boolean computeSvg = true;

    /**
     * tailportForce and runnableOutputConnectionWeight are read from project properties in
     * setDisplaySettings. Each stays null when its property is absent, and a null value turns off
     * the matching edge attribute.
     */
    private String tailportForce;
    private String runnableOutputConnectionWeight;

    /**
     * Holds ready-made dot cluster text for each computable, written when its node is first built.
     * A runnable cluster removes a computable's entry once it places the text, and whatever
     * remains is appended to mainSB near the end of serialize.
     */
    private Map<String, String> computableClusters = new HashMap<>();
    /**
     * Names of recipe clusters whose targets are all sinks. A runnable with no targets also
     * qualifies, because the check starts from true.
     */
    private Set<String> sinkClusters = new HashSet<>();

    // Auth context
    protected AuthCtx authCtx;
    /**
     * The constructor's autowire call fills these fields, so they are ready before any other
     * constructor line uses projectsService.
     */
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected ManagedFolderDAO managedFolderDAO;
    @Autowired protected ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired protected SavedModelsDAO savedModelDAO;
    @Autowired protected StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired protected ProjectsService projectsService;
    @Autowired protected NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired protected DiscussionsCacheService discussionsCacheService;
    @Autowired protected PermissionsService permissionsService;

    /**
     * Memoises project summaries, including null for projects that do not exist or that the user
     * cannot access, so each key is resolved at most once per serializer.
     */
    private Map<String, ProjectsService.UIProject> accessibleProjects = new HashMap<>();
    /**
     * Loaded lazily on the first getUIProjectCached call and then reused for every summary
     * request.
     */
    private GeneralSettingsDAO.GeneralSettings cachedGeneralSettings = null;

    /**
     * Optional. When it is null, fillNodeBuildFields leaves aboutToBeBuilt and beingBuilt false,
     * unless continuous activity state sets beingBuilt.
     */
    protected BuildState buildState;
    protected ContinuousActivitiesManager.ContinuousActivitiesCurrentState continuousActivitiesCurrentState;

    /**
     * autowire must run first, because the project lookup that follows needs the injected
     * projectsService. With a blank projectKey, projectSettings stays null.
     */
    public GraphSerializer(GRAPH graph, String projectKey, AuthCtx authCtx) throws IOException {
        SpringUtils.getInstance().autowire(this);
        this.graph = graph;
        this.projectKey = projectKey;
        if (StringUtils.isNotBlank(projectKey)) {
            this.projectSettings = projectsService.getMandatoryUnsafe(projectKey);
        }
        this.authCtx = authCtx;
    }

    @Override
    protected String getCacheKeyPrefix() {
        return projectKey;
    }

    /**
     * Reads both optional project properties again on each call. getParam defaults to null, so a
     * missing property leaves its feature off.
     */
    public void setDisplaySettings(boolean anchor, SerializedProject.FlowDisplaySettings flowDisplaySettings) {
        this.anchorSourcesSinks = anchor;
        this.flowDisplaySettings = flowDisplaySettings;
        this.tailportForce = projectSettings.getDkuPropertiesAsParams(false).getParam("dku.flow.graph.tailportForce", null);
        this.runnableOutputConnectionWeight = projectSettings.getDkuPropertiesAsParams(false).getParam("dku.flow.graph.runnableOutputConnectionWeight", null);
    }

    public void setSvg(boolean s) {
        this.computeSvg = s;
    }

    public void setBuildState(BuildState bs) {
        this.buildState = bs;
    }

    public void setContinuousActivitiesCurrentState(ContinuousActivitiesManager.ContinuousActivitiesCurrentState cs) {
        this.continuousActivitiesCurrentState = cs;
    }

    /**
     * The source test comes before the sink test, so a runnable that passes both goes to
     * sourcesSB. Anything else lands in mainSB.
     */
    private StringBuilder sbForNode(FlowRunnable r) {
        if (FlowGraph.isSource(r)) {
            return sourcesSB;
        } else if (FlowGraph.isSink(r)) {
            return sinksSB;
        }
        return mainSB;
    }

    /**
     * Same routing as the runnable overload, applied to computables. Node lines are written only
     * when a node is first created, so each computable is routed once.
     */
    private StringBuilder sbForNode(FlowComputable d) {
        if (FlowGraph.isSource(d)) {
            return sourcesSB;
        } else if (FlowGraph.isSink(d)) {
            return sinksSB;
        }
        return mainSB;
    }

    /**
     * Caches nulls too. A key for a project that does not exist logs a warning and stores null. An
     * existing project the user has no access to stores null without logging. For example, an
     * exposure rule targeting an inaccessible project caches null, so that project is never added
     * to accessibleTargetProjects.
     */
    private ProjectsService.UIProject getUIProjectCached(String projectKey) throws Exception {
        if (cachedGeneralSettings == null) {
            cachedGeneralSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }
        if (!accessibleProjects.containsKey(projectKey)) {
            ProjectsService.UIProject projectSummary = null;
            if (projectsService.projectExists(projectKey)) {
                if (permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
                    projectSummary = projectsService.getSummary(authCtx, projectKey, false, false, cachedGeneralSettings);
                }
            } else {
                logger.warn("Invalid reference to a non-existing project key: " + projectKey);
            }
            accessibleProjects.put(projectKey, projectSummary);
        }
        return accessibleProjects.get(projectKey);
    }

    /**
     * Builds a SmartObjectRef from the location's project key, the given type and the location's
     * id. Returns true when projectsService reports that the object is not available in
     * contextProjectKey.
     */
    private boolean isForbiddenObject(AnyLoc loc, ITaggingService.TaggableType type, String contextProjectKey) throws IOException {
        return !projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), type, loc.getId()),
                contextProjectKey);
    }

    /**
     * The node's name is the task id, and its description combines both, for example "Review
     * (lt1)". The dot line is a fixed 0.7-inch circle whose id attribute is the index of the
     * remapping entry added just before it.
     */
    private SerializedNode computeNodeForLabelingTask(FlowLabelingTask labelingTask) {
        AnyLoc loc = new AnyLoc(labelingTask.getProjectKey(), labelingTask.getId());
        SerializedNode labelingTaskNode = new SerializedNode();
        labelingTaskNode.id = getID(labelingTask);
        labelingTaskNode.realId = getRealID(labelingTask);
        labelingTaskNode.name = labelingTask.getId();
        labelingTaskNode.description = labelingTask.getName() + " (" + labelingTask.getId() + ")";
        labelingTaskNode.shortDesc = StringUtils.isNotBlank(labelingTask.getLabelingTask().shortDesc) ? StringUtils.substring(labelingTask.getLabelingTask().shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
        labelingTaskNode.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(labelingTask.getLabelingTask()), false);
        labelingTaskNode.customFields = labelingTask.getLabelingTask().customFields;
        labelingTaskNode.projectKey = labelingTask.getProjectKey();
        labelingTaskNode.nodeType = NodeType.LABELING_TASK;
        labelingTaskNode.isSource = FlowGraph.isSource(labelingTask);
        labelingTaskNode.isSink = FlowGraph.isSink(labelingTask);
        labelingTaskNode.tags = labelingTask.getLabelingTask().tags;
        labelingTaskNode.continuous = false;
        setOwnerZone(labelingTaskNode, labelingTask.getLabelingTask());
        // With the default hooks isSameZone is always true, so addUsedZone is skipped here and in
        // every other builder.
        if(!isSameZone(labelingTaskNode)){
            addUsedZone(labelingTaskNode);
        }
        // The build-state lookup uses the task id as the location id in the task's project.
        fillNodeBuildFields(labelingTaskNode, loc);

        // The index is taken before the add, so it equals the new entry's position: the first
        // remapping entry gets "0", the next "1", and so on. Edges share the same counter.
        int idx = labelsRemapping.size();
        NodeRemapping nr = new NodeRemapping();
        nr.id = labelingTaskNode.id;
        nr.name = labelingTaskNode.name;
        nr.label = labelingTaskNode.name;
        nr.description = labelingTaskNode.description;
        nr.type = "" + NodeType.LABELING_TASK;
        labelsRemapping.add(nr);

        String nodeWidth = "0.7";
        String nodeHeight = "0.7";
        // The visible dot label is the graph ID, while the numeric id attribute points into
        // labelsRemapping, where the name, label and description are kept.
        sbForNode(labelingTask).append(String.format("%s [id=\"%d\", shape=circle,fixedsize=true, width=%s,height=%s, label=\"%s\"];\n", labelingTaskNode.id, idx, nodeWidth, nodeHeight, labelingTaskNode.id));
        return labelingTaskNode;
    }

    /**
     * Only recipes and labeling tasks are accepted. Any other runnable, including an implicit
     * recipe, throws NotImplementedException.
     */
    private SerializedNode computeNodeForRunnable(FlowRunnable runnable) {
        if (runnable instanceof FlowRecipe) {
            return computeNodeForRecipe((FlowRecipe) runnable);
        } else if (runnable instanceof FlowLabelingTask) {
            return computeNodeForLabelingTask((FlowLabelingTask) runnable);
        } else {
            throw new NotImplementedException("Unsupported runnable");
        }
    }

    /**
     * Builds a recipe node and writes its dot line the same way the labeling task builder does.
     * Unlike that builder, it is keyed by recipe name, uses the name as description, and adds
     * recipe-specific fields.
     */
    private SerializedNode computeNodeForRecipe(FlowRecipe recipe) {
        SerializedNode recipeNode = new SerializedNode();
        recipeNode.id = getID(recipe);
        recipeNode.realId = getRealID(recipe);
        recipeNode.name = recipe.getName();
        recipeNode.description = recipe.getName();
        recipeNode.shortDesc = StringUtils.isNotBlank(recipe.getModel().shortDesc) ? StringUtils.substring(recipe.getModel().shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
        recipeNode.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(recipe.getProjectKey(), ITaggingService.TaggableType.RECIPE, recipe.getName()), false);
        recipeNode.customFields = recipe.getModel().customFields;
        recipeNode.projectKey = recipe.getProjectKey();
        recipeNode.nodeType = NodeType.RECIPE;
        recipeNode.isSource = FlowGraph.isSource(recipe);
        recipeNode.isSink = FlowGraph.isSink(recipe);
        recipeNode.tags = recipe.getModel().tags;
        recipeNode.recipeType = recipe.getModel().type;
        // A recipe is marked continuous only when RecipeRegistry knows its type and that type's
        // meta reports continuous. Unknown types give false.
        recipeNode.continuous = RecipeRegistry.hasMeta(recipe.getModel()) && RecipeRegistry.getMeta(recipe.getModel()).isContinuous();
        // Only params classes that support variable expansion loops are inspected, and the ref is
        // copied only when the loop is enabled. addConnection later compares this ref with source
        // descriptions to tag edges as "repeated".
        if (recipe.getModel().params instanceof ParamsWithVariablesExpansionLoopConfig) {
            ParamsWithVariablesExpansionLoopConfig params = (ParamsWithVariablesExpansionLoopConfig) recipe.getModel().params;
            VariablesExpansionLoopConfig veLoopConfig = params.getVariablesExpansionLoopConfig();
            if (veLoopConfig.isEnabled()) {
                recipeNode.veLoopDatasetRef = veLoopConfig.datasetRef;
            }
        }
        // Only shaker recipes with at least one "reference" input get a referenceDatasetRef. When
        // there are several, the first one is used.
        if (ShakerRecipeMeta.META.getType().equals(recipe.getModel().type) && recipe.getModel().getInputsForRole("reference").size() > 0) {
            recipeNode.referenceDatasetRef = ((SerializedRecipe.RecipeInput) recipe.getModel().getInputsForRole("reference").get(0)).ref;
        }
        setOwnerZone(recipeNode, recipe.getModel());
        if(!isSameZone(recipeNode)){
            addUsedZone(recipeNode);
        }
        // Recipes are looked up in build state and continuous activities by their name within
        // their own project.
        fillNodeBuildFields(recipeNode, new AnyLoc(recipe.getProjectKey(), recipe.getName()));

        int idx = labelsRemapping.size();
        NodeRemapping nr = new NodeRemapping();
        nr.id = recipeNode.id;
        nr.name = recipeNode.name;
        nr.label = recipeNode.name;
        nr.description = recipeNode.description;
        nr.type = "" + NodeType.RECIPE;
        labelsRemapping.add(nr);

        String nodeWidth = "0.7";
        String nodeHeight = "0.7";
        sbForNode(recipe).append(String.format("%s [id=\"%d\", shape=circle,fixedsize=true, width=%s,height=%s, label=\"%s\"];\n", recipeNode.id, idx, nodeWidth, nodeHeight, recipeNode.id));
        return recipeNode;
    }

    /**
     * Hook for subclasses. The base class leaves ownerZone null.
     */
    protected void setOwnerZone(SerializedNode node, TaggableObjectsService.TaggableObject taggableObject) {
        // no zones by default
    }
    
    /**
     * Returning true makes every builder skip addUsedZone unless a subclass overrides this method.
     */
    protected boolean isSameZone(SerializedNode node) {
        return true;
    }
    
    protected void addUsedZone(SerializedNode node) {
        // no zones by default
    }

    /**
     * Applies build state first, then continuous activity state. An activity whose project key and
     * recipe id match the location overrides beingBuilt. The loop does not stop at the first
     * match, so when several activities match, the last one wins.
     */
    private void fillNodeBuildFields(SerializedNode node, AnyLoc loc) {
        if (buildState != null) {
            BuildState.DatasetBuildState dbs = buildState.getDatasetBuildState(loc.getProjectKey(), loc.getId());
            if (dbs != null) {
                // Flags are set only when build state has an entry for this project and id.
                // Non-empty aboutToBeBuilt or beingBuilt collections mean true.
                node.aboutToBeBuilt = dbs.aboutToBeBuilt.size() > 0;
                node.beingBuilt = dbs.beingBuilt.size() > 0;
            }
        }
        if (continuousActivitiesCurrentState != null) {
            for (ContinuousActivitiesManager.ContinuousActivityCurrentState ps : continuousActivitiesCurrentState.activities) {
                if (ps.projectKey.equals(loc.getProjectKey()) && ps.recipeId.equals(loc.getId())) {
                    // When the main loop has future info, beingBuilt is true only if the desired
                    // state is STARTED, and done additionally requires a result. For example,
                    // STARTED with hasResult gives true and true, while STOPPED gives false and
                    // false.
                    if (ps.mainLoopState != null && ps.mainLoopState.futureInfo != null) {
                        node.beingBuilt = ps.desiredState == ContinuousActivitiesPersistentStateDAO.DesiredState.STARTED;
                        node.continuousActivityDone = node.beingBuilt && ps.mainLoopState.futureInfo.hasResult;
                    } else {
                        // Without loop state or future info, both flags are reset to false, even
                        // if build state had set beingBuilt earlier.
                        node.beingBuilt = false;
                        node.continuousActivityDone = false;
                    }
                }
            }
        }
    }

    /**
     * Each case looks up computableNodes first, so repeated calls for the same object return the
     * same node without writing a second dot line or remapping entry. Edges and predecessor or
     * successor sets can therefore reference one shared node. Types without a case throw
     * NotImplementedException.
     */
    private SerializedNode computeNodeForComputable(FlowComputable computable) throws Exception {
        // The full ID is split into project key and id, and every local-versus-foreign test below
        // uses this location.
        AnyLoc loc = AnyLoc.resolveFull(computable.getFullId());

        switch (computable.getType()) {
            case DATASET:
                FlowDataset flowDataset = (FlowDataset) computable;
                String id = getID(flowDataset);
                SerializedNode datasetNode = computableNodes.get(id);
                if (datasetNode == null) {
                    datasetNode = new SerializedNode();
                    // The serialized dataset is fetched only on a cache miss, so each dataset is
                    // read once per run.
                    SerializedDataset dataset = flowDataset.getSerializedMandatoryUnsafe(datasetsDAO);
                    datasetNode.id = id;
                    datasetNode.realId = getRealID(flowDataset);
                    datasetNode.name = loc.getId();
                    datasetNode.projectKey = loc.getProjectKey();
                    datasetNode.tags = dataset.tags;
                    setOwnerZone(datasetNode, dataset);
                    String nodeWidth = "1";
                    String nodeHeight = "1";
                    if(!isSameZone(datasetNode)){
                        addUsedZone(datasetNode);
                    }

                    // An object is local when its project key equals the serializer's projectKey;
                    // the other branch handles objects shared from other projects.
                    if (loc.getProjectKey().equals(projectKey)) {
                        datasetNode.nodeType = NodeType.LOCAL_DATASET;
                        //Is Exposed ? iterate over projectSettings
                        for (ExposedObject ec : projectSettings.exposedObjects.objects) {
                            if (ec != null && !StringUtils.isBlank(ec.localName)) {
                                if (ec.type == ITaggingService.TaggableType.DATASET && ec.localName.equals(loc.getId())) {
                                    datasetNode.isExposed = true;

                                    if (ec.rules != null) {
                                        for (ExposedObject.Rule r : ec.rules) {
                                            if (r != null && StringUtils.isNotBlank(r.targetProject)) {
                                                ProjectsService.UIProject prj = getUIProjectCached(r.targetProject);
                                                if (prj != null) {
                                                    datasetNode.accessibleTargetProjects.add(prj);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                logger.warn("Invalid element exposed in " + projectKey);
                            }
                        }
                    } else {
                        // For foreign objects, two separate checks follow: whether the whole
                        // source project is out of reach, and whether this object is unavailable
                        // in the current project.
                        datasetNode.nodeType = NodeType.FOREIGN_DATASET;
                        datasetNode.forbiddenForeignProject = getUIProjectCached(loc.getProjectKey()) == null; // Project is forbidden
                        datasetNode.isForbiddenObject = isForbiddenObject(loc, computable.getType().toTaggableType(), projectKey);
                    }
                    datasetNode.description = loc.getSmartName(projectKey);
                    datasetNode.shortDesc = StringUtils.isNotBlank(dataset.shortDesc) ? StringUtils.substring(dataset.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
                    datasetNode.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(dataset), false);
                    datasetNode.customFields = dataset.customFields;
                    datasetNode.datasetType = dataset.type;
                    datasetNode.managed = dataset.managed;
                    datasetNode.partitioned = dataset.isPartitioned();
                    datasetNode.featureGroup = dataset.featureGroup;
                    // Only a true value is copied, so virtualizable stays null for datasets whose
                    // flowOptions say false.
                    if (dataset.flowOptions.virtualizable) {
                        datasetNode.virtualizable = dataset.flowOptions.virtualizable;
                    }
                    // Datasets of type "JobsDB" and "ExperimentsDB" are never flagged neverBuilt,
                    // even when the cache lists them.
                    if (!"JobsDB".equals(dataset.type) && !"ExperimentsDB".equals(dataset.type)
                            && neverBuiltComputablesCacheService.contains(new TaggableObjectsService.TaggableObjectRef(dataset))) {
                        datasetNode.neverBuilt = true;
                    }
                    // Once cached here, any later request for this ID, including those from
                    // serialize, returns this node.
                    computableNodes.put(datasetNode.id, datasetNode);

                    fillNodeBuildFields(datasetNode, loc);

                    int idx = labelsRemapping.size();
                    NodeRemapping nr = new NodeRemapping();
                    nr.id = datasetNode.id;
                    nr.name = datasetNode.name;
                    nr.label = datasetNode.name;
                    nr.type = "" + datasetNode.nodeType;
                    nr.description = datasetNode.description;
                    labelsRemapping.add(nr);

                    // The dotted cluster text is prepared now but written only when a runnable
                    // cluster places it or when serialize flushes the leftovers. Its label carries
                    // the remapping index.
                    computableClusters.put(datasetNode.id, String.format("subgraph cluster_%s { %s; label=\"%s\"; labelloc=\"b\"; style=dotted; fontsize=37.0 }\n", datasetNode.id, datasetNode.id, idx));

                    // Datasets are drawn as 1-inch fixed boxes, routed by sbForNode to the
                    // sources, sinks or main buffer.
                    sbForNode(flowDataset).append(String.format("%s [id=\"%d\", shape=box, margin= \"0.31,0.31\",  fixedsize=true,width=%s,height=%s, label=\"%s\"];\n", datasetNode.id, idx, nodeWidth, nodeHeight, datasetNode.id));
                    datasetNode.isSource = FlowGraph.isSource(computable);
                    datasetNode.isSink = FlowGraph.isSink(computable);
                    // Datasets can also carry their own VE-loop config in their params. A null
                    // config, or one that is not enabled, leaves the ref null.
                    VariablesExpansionLoopConfig veLoopConfig = DatasetUtils.getDatasetVeLoopConfig(dataset.getParams());
                    if (veLoopConfig != null && veLoopConfig.isEnabled()) {
                        datasetNode.veLoopDatasetRef = veLoopConfig.datasetRef;
                    }
                }
                return datasetNode;
            case SAVED_MODEL:
                // Saved model nodes use the model id as name and the display name, prefixed with
                // "projectKey." when foreign, as description. For example, a model "Churn" from
                // project OTHER is described as "OTHER.Churn".
                FlowSavedModel fsm = (FlowSavedModel) computable;
                String nodeId = getID(fsm);
                SerializedNode node = computableNodes.get(nodeId);
                if (node == null) {
                    SavedModel sm =  fsm.getSavedModel();
                    node = new SerializedNode();
                    node.id = nodeId;
                    node.realId = getRealID(fsm);
                    node.name = sm.id;
                    node.description  =  (loc.getProjectKey().equals(projectKey) ?  "" : loc.getProjectKey() + ".")    +  sm.name;
                    node.shortDesc = StringUtils.isNotBlank(sm.shortDesc) ? StringUtils.substring(sm.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
                    node.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.SAVED_MODEL, sm.id), false);

                    node.projectKey = loc.getProjectKey();
                    node.savedModelType = sm.savedModelType.toString();
                    // The external type is "mlflow" for MLflow pyfunc models and the protocol for
                    // proxy models that have a configuration. For external agents it comes from
                    // the active inline version, falling back to the first inline version when
                    // none is active.
                    if (sm.savedModelType == SavedModel.SavedModelType.MLFLOW_PYFUNC) {
                        node.externalSavedModelType = "mlflow";
                    } else if (sm.proxyModelConfiguration != null && sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
                        node.externalSavedModelType = sm.proxyModelConfiguration.protocol;
                    } else if (sm.savedModelType == SavedModel.SavedModelType.EXTERNAL_AGENT) {
                        SavedModel.SavedModelInlineVersion inlineVersion = sm.getActiveSaveModelInlineVersion();
                        if (inlineVersion == null && !sm.inlineVersions.isEmpty()) {
                            inlineVersion = sm.inlineVersions.get(0);
                        }
                        if (inlineVersion != null && inlineVersion.externalAgentSettings != null) {
                            node.externalAgentType = inlineVersion.externalAgentSettings.externalAgentType;
                        }
                    }
                    // For prediction models, miniTask is cast to PredictionMLTask to read the
                    // prediction type, which is copied only when present.
                    if (sm.getType() == MLTask.MLTaskType.PREDICTION){
                        PredictionMLTask.PredictionType predictionType = ((PredictionMLTask)sm.miniTask).predictionType;
                        if (predictionType != null) {
                            node.predictionType = predictionType.toString();
                        }

                    }
                    // backendType and taskType are set only when a mini task is present.
                    if (sm.miniTask != null) {
                        node.backendType = sm.miniTask.backendType.toString();
                        node.taskType = sm.miniTask.taskType.toString();
                    }
                    node.partitioned = sm.isPartitioned();
                    node.tags = sm.tags;

                    setOwnerZone(node, sm);
                    if(!isSameZone(node)){
                        addUsedZone(node);
                    }

                    String nodeWidth = "1";
                    String nodeHeight = "1";

                    if (loc.getProjectKey().equals(projectKey)) {

                        node.nodeType = NodeType.LOCAL_SAVEDMODEL;
                        //Is Exposed ? iterate over projectSettings
                        for (ExposedObject ec : projectSettings.exposedObjects.objects) {
                            if (ec != null && !StringUtils.isBlank(ec.localName)) {
                                if (ec.type == ITaggingService.TaggableType.SAVED_MODEL && ec.localName.equals(loc.getId())) {
                                    node.isExposed = true;
                                    if (ec.rules != null) {
                                        for (ExposedObject.Rule r : ec.rules) {
                                            if (r != null && StringUtils.isNotBlank(r.targetProject)) {
                                                ProjectsService.UIProject prj = getUIProjectCached(r.targetProject);
                                                if (prj != null) {
                                                    node.accessibleTargetProjects.add(prj);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                logger.warn("Invalid element exposed in " + projectKey);
                            }
                        }
                    } else {
                        node.nodeType = NodeType.FOREIGN_SAVEDMODEL;
                        node.forbiddenForeignProject = getUIProjectCached(loc.getProjectKey()) == null; // Project is forbidden
                        node.isForbiddenObject = isForbiddenObject(loc, computable.getType().toTaggableType(), projectKey);
                    }
                    computableNodes.put(node.id, node);

                    fillNodeBuildFields(node, loc);

                    int idx = labelsRemapping.size();
                    NodeRemapping nr = new NodeRemapping();
                    nr.id = node.id;
                    nr.name = node.name;
                    // Unlike datasets, the remapping label uses the display name while name keeps
                    // the id.
                    nr.label = sm.name;
                    nr.type = "" + node.nodeType;
                    nr.description = node.description;
                    labelsRemapping.add(nr);

                    computableClusters.put(node.id, String.format("subgraph cluster_%s { %s; label=\"%s\"; labelloc=\"b\"; style=dotted; fontsize=37.0 }\n", node.id, node.id, idx));
                    // Saved models are drawn as 1-inch diamonds.
                    sbForNode(fsm).append(String.format("%s [id=\"%d\", shape=diamond,  fixedsize=true,width=%s,height=%S, label=\"%s\"];\n", node.id, idx, nodeWidth, nodeHeight, node.id));
                    node.isSource = FlowGraph.isSource(computable);
                    node.isSink = FlowGraph.isSink(computable);
                }
                return node;
            case MODEL_EVALUATION_STORE:
                // Evaluation stores follow the saved model pattern, except that the flavor's
                // isGenAi chooses between the GENAI and MODEL evaluation store node types, both
                // locally and for foreign objects.
                FlowModelEvaluationStore fmes = (FlowModelEvaluationStore) computable;
                String nodeId2 = getID(fmes);
                SerializedNode node2 = computableNodes.get(nodeId2);
                if (node2 == null) {
                    ModelEvaluationStore mes =  fmes.getModelEvaluationStore();
                    node2 = new SerializedNode();
                    node2.id = nodeId2;
                    node2.realId = getRealID(fmes);
                    node2.name = mes.id;
                    node2.description  =  (loc.getProjectKey().equals(projectKey) ?  "" : loc.getProjectKey() + ".")    +  mes.name;
                    node2.shortDesc = StringUtils.isNotBlank(mes.shortDesc) ? StringUtils.substring(mes.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
                    node2.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.MODEL_EVALUATION_STORE, mes.id), false);
                    node2.projectKey = loc.getProjectKey();
                    // The subtype is copied into mesType only when present. The flavor is always
                    // converted with toString.
                    if (mes.getSubtype() != null) {
                        node2.mesType = mes.getSubtype();
                    }
                    node2.partitioned = mes.isPartitioned();
                    node2.tags = mes.tags;
                    node2.mesFlavor = mes.mesFlavor.toString();
                    
                    setOwnerZone(node2, mes);
                    if(!isSameZone(node2)){
                        addUsedZone(node2);
                    }

                    String nodeWidth = "1";
                    String nodeHeight = "1";

                    if  (loc.getProjectKey().equals(projectKey)) {
                        if (mes.mesFlavor.isGenAi()) {
                            node2.nodeType = NodeType.LOCAL_GENAIEVALUATIONSTORE;
                        } else {
                            node2.nodeType = NodeType.LOCAL_MODELEVALUATIONSTORE;
                        }
                        //Is Exposed ? iterate over projectSettings
                        for (ExposedObject ec : projectSettings.exposedObjects.objects) {
                            if (ec != null && !StringUtils.isBlank(ec.localName)) {
                                if (ec.type == ITaggingService.TaggableType.MODEL_EVALUATION_STORE && ec.localName.equals(loc.getId())) {
                                    node2.isExposed = true;
                                    if (ec.rules != null) {
                                        for (ExposedObject.Rule r : ec.rules) {
                                            if (r != null && StringUtils.isNotBlank(r.targetProject)) {
                                                ProjectsService.UIProject prj = getUIProjectCached(r.targetProject);
                                                if (prj != null) {
                                                    node2.accessibleTargetProjects.add(prj);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                logger.warn("Invalid element exposed in " + projectKey);
                            }
                        }
                    } else {
                        if (mes.mesFlavor.isGenAi()) {
                            node2.nodeType = NodeType.FOREIGN_GENAIEVALUATIONSTORE;
                        } else {
                            node2.nodeType = NodeType.FOREIGN_MODELEVALUATIONSTORE;
                        }
                        node2.forbiddenForeignProject = getUIProjectCached(loc.getProjectKey()) == null; // Project is forbidden
                        node2.isForbiddenObject = isForbiddenObject(loc, computable.getType().toTaggableType(), projectKey);
                    }
                    computableNodes.put(node2.id, node2);

                    fillNodeBuildFields(node2, loc);

                    int idx = labelsRemapping.size();
                    NodeRemapping nr = new NodeRemapping();
                    nr.id = node2.id;
                    nr.name = node2.name;
                    nr.label = mes.name;
                    nr.type = "" + node2.nodeType;
                    nr.description = node2.description;
                    labelsRemapping.add(nr);

                    computableClusters.put(node2.id, String.format("subgraph cluster_%s { %s; label=\"%s\"; labelloc=\"b\"; style=dotted; fontsize=37.0 }\n", node2.id, node2.id, idx));
                    // Evaluation stores share the diamond shape of saved models.
                    sbForNode(fmes).append(String.format("%s [id=\"%d\", shape=diamond,  fixedsize=true,width=%s,height=%S, label=\"%s\"];\n", node2.id, idx,  nodeWidth, nodeHeight, node2.id));
                    node2.isSource = FlowGraph.isSource(computable);
                    node2.isSink = FlowGraph.isSink(computable);
                }
                return node2;
            case RETRIEVABLE_KNOWLEDGE:
                // Retrievable knowledge reuses mesType for its subtype and is always marked
                // unpartitioned. Unlike the other non-dataset types, it also checks the
                // never-built cache.
                FlowRetrievableKnowledge frk = (FlowRetrievableKnowledge) computable;
                String nodeId3 = getID(frk);
                SerializedNode node3 = computableNodes.get(nodeId3);
                if (node3 == null) {
                    RetrievableKnowledge rk =  frk.getRetrievableKnowledge();
                    node3 = new SerializedNode();
                    node3.id = nodeId3;
                    node3.realId = getRealID(frk);
                    node3.name = rk.id;
                    node3.description  =  (loc.getProjectKey().equals(projectKey) ?  "" : loc.getProjectKey() + ".")    +  rk.name;
                    node3.shortDesc = StringUtils.isNotBlank(rk.shortDesc) ? StringUtils.substring(rk.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
                    node3.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, rk.id), false);
                    node3.projectKey = loc.getProjectKey();
                    if (rk.getSubtype() != null) {
                        node3.mesType = rk.getSubtype();
                    }
                    node3.partitioned = false;
                    node3.tags = rk.tags;
                    
                    setOwnerZone(node3, rk);
                    if(!isSameZone(node3)){
                        addUsedZone(node3);
                    }

                    String nodeWidth = "1";
                    String nodeHeight = "1";

                    if  (loc.getProjectKey().equals(projectKey)) {
                        node3.nodeType = NodeType.LOCAL_RETRIEVABLE_KNOWLEDGE;
                        //Is Exposed ? iterate over projectSettings
                        for (ExposedObject ec : projectSettings.exposedObjects.objects) {
                            if (ec != null && !StringUtils.isBlank(ec.localName)) {
                                if (ec.type == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE && ec.localName.equals(loc.getId())) {
                                    node3.isExposed = true;
                                    if (ec.rules != null) {
                                        for (ExposedObject.Rule r : ec.rules) {
                                            if (r != null && StringUtils.isNotBlank(r.targetProject)) {
                                                ProjectsService.UIProject prj = getUIProjectCached(r.targetProject);
                                                if (prj != null) {
                                                    node3.accessibleTargetProjects.add(prj);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                logger.warn("Invalid element exposed in " + projectKey);
                            }
                        }
                    } else {
                        node3.nodeType = NodeType.FOREIGN_RETRIEVABLE_KNOWLEDGE;
                        node3.forbiddenForeignProject = getUIProjectCached(loc.getProjectKey()) == null; // Project is forbidden
                        node3.isForbiddenObject = isForbiddenObject(loc, computable.getType().toTaggableType(), projectKey);
                    }
                    if (neverBuiltComputablesCacheService.contains(new TaggableObjectsService.TaggableObjectRef(rk))) {
                        node3.neverBuilt = true;
                    }
                    computableNodes.put(node3.id, node3);

                    fillNodeBuildFields(node3, loc);

                    int idx = labelsRemapping.size();
                    NodeRemapping nr = new NodeRemapping();
                    nr.id = node3.id;
                    nr.name = node3.name;
                    nr.label = rk.name;
                    nr.type = "" + node3.nodeType;
                    nr.description = node3.description;
                    labelsRemapping.add(nr);

                    computableClusters.put(node3.id, String.format("subgraph cluster_%s { %s; label=\"%s\"; labelloc=\"b\"; style=dotted; fontsize=37.0 }\n", node3.id, node3.id, idx));
                    // Retrievable knowledge is drawn as a 1-inch box, like datasets but without
                    // the margin attribute.
                    sbForNode(frk).append(String.format("%s [id=\"%d\", shape=box,  fixedsize=true,width=%s,height=%S, label=\"%s\"];\n", node3.id, idx,  nodeWidth, nodeHeight, node3.id));
                    node3.isSource = FlowGraph.isSource(computable);
                    node3.isSink = FlowGraph.isSink(computable);
                }
                return node3;
            case MANAGED_FOLDER:
                // Managed folders use the location id as name and the folder type as folderType,
                // and are drawn as 0.8-inch boxes.
                FlowManagedFolder fodb = (FlowManagedFolder) computable;
                String nodeId4 = getID(fodb);
                SerializedNode node4 = computableNodes.get(nodeId4);
                if (node4 == null) {
                    ManagedFolder odb =  fodb.getManagedFolder();
                    node4 = new SerializedNode();
                    node4.id = nodeId4;
                    node4.realId = getRealID(fodb);
                    node4.name = loc.getId();
                    node4.folderType = odb.type;
                    node4.description  =  (loc.getProjectKey().equals(projectKey) ?  "" : loc.getProjectKey() + ".")    +  odb.name;
                    node4.shortDesc = StringUtils.isNotBlank(odb.shortDesc) ? StringUtils.substring(odb.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
                    node4.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, loc.getId()), false);
                    node4.projectKey = loc.getProjectKey();
                    node4.tags = odb.tags;

                    setOwnerZone(node4, odb);
                    if(!isSameZone(node4)){
                        addUsedZone(node4);
                    }

                    String nodeWidth = "0.8";
                    String nodeHeight = "0.8";

                    if (loc.getProjectKey().equals(projectKey)) {
                        node4.nodeType = NodeType.LOCAL_MANAGED_FOLDER;
                        //Is Exposed ? iterate over projectSettings
                        for (ExposedObject ec : projectSettings.exposedObjects.objects) {
                            if (ec != null && !StringUtils.isBlank(ec.localName)) {
                                if (ec.type == ITaggingService.TaggableType.MANAGED_FOLDER && ec.localName.equals(loc.getId())) {
                                    node4.isExposed = true;
                                    if (ec.rules != null) {
                                        for (ExposedObject.Rule r : ec.rules) {
                                            if (r != null && StringUtils.isNotBlank(r.targetProject)) {
                                                ProjectsService.UIProject prj = getUIProjectCached(r.targetProject);
                                                if (prj != null) {
                                                    node4.accessibleTargetProjects.add(prj);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                logger.warn("Invalid element exposed in " + projectKey);
                            }
                        }
                    } else {
                        node4.nodeType = NodeType.FOREIGN_MANAGED_FOLDER;
                        node4.forbiddenForeignProject = getUIProjectCached(loc.getProjectKey()) == null; // Project is forbidden
                        node4.isForbiddenObject = isForbiddenObject(loc, computable.getType().toTaggableType(), projectKey);
                    }
                    computableNodes.put(node4.id, node4);

                    fillNodeBuildFields(node4, loc);

                    int idx = labelsRemapping.size();
                    NodeRemapping nr = new NodeRemapping();
                    nr.id = node4.id;
                    nr.name = node4.name;
                    nr.label = odb.name;
                    nr.type = "" + node4.nodeType;
                    nr.description = node4.description;
                    labelsRemapping.add(nr);

                    computableClusters.put(node4.id, String.format("subgraph cluster_%s { %s; label=\"%s\"; labelloc=\"b\"; style=dotted; fontsize=37.0 }\n", node4.id, node4.id, idx));
                    sbForNode(fodb).append(String.format("%s [id=\"%d\", shape=box,  fixedsize=true,width=%s,height=%S, label=\"%s\"];\n", node4.id, idx,  nodeWidth, nodeHeight, node4.id));
                    node4.isSource = FlowGraph.isSource(computable);
                    node4.isSink = FlowGraph.isSink(computable);
                }
                return node4;
            case STREAMING_ENDPOINT:
                // Streaming endpoints have no discussions lookup. Their exposure check only sets
                // isExposed, without collecting target projects, and foreign endpoints get
                // isForbiddenObject but never forbiddenForeignProject.
                FlowStreamingEndpoint fse = (FlowStreamingEndpoint) computable;
                String nodeId5 = getID(fse);
                SerializedNode node5 = computableNodes.get(nodeId5);
                if (node5 == null) {
                    StreamingEndpoint se =  fse.getStreamingEndpoint();
                    node5 = new SerializedNode();
                    node5.id = nodeId5;
                    node5.name = loc.getId();
                    node5.realId = getRealID(fse);
                    // The description uses the endpoint id rather than a display name, with the
                    // same "projectKey." prefix when foreign.
                    node5.description  =  (loc.getProjectKey().equals(projectKey) ?  "" : loc.getProjectKey() + ".")    +  se.id;
                    node5.shortDesc = StringUtils.isNotBlank(se.shortDesc) ? StringUtils.substring(se.shortDesc, 0, SHORT_DESC_MAX_SIZE) : null;
                    node5.projectKey = loc.getProjectKey();
                    node5.streamingEndpointType = se.type;
                    node5.tags = se.tags;

                    setOwnerZone(node5, se);
                    if(!isSameZone(node5)){
                        addUsedZone(node5);
                    }
                    String nodeWidth = "0.8";
                    String nodeHeight = "0.8";

                    if (loc.getProjectKey().equals(projectKey)) {
                        node5.nodeType = NodeType.LOCAL_STREAMING_ENDPOINT;
                        //Is Exposed ? iterate over projectSettings
                        for (ExposedObject ec : projectSettings.exposedObjects.objects) {
                            if (ec != null && !StringUtils.isBlank(ec.localName)) {
                                if (ec.type == ITaggingService.TaggableType.STREAMING_ENDPOINT && ec.localName.equals(loc.getId())) {
                                    node5.isExposed = true;
                                }
                            } else {
                                logger.warn("Invalid element exposed in " + projectKey);
                            }
                        }
                    } else {
                        node5.nodeType = NodeType.FOREIGN_STREAMING_ENDPOINT;
                        node5.isForbiddenObject = isForbiddenObject(loc, computable.getType().toTaggableType(), projectKey);
                    }
                    computableNodes.put(node5.id, node5);

                    fillNodeBuildFields(node5, loc);

                    int idx = labelsRemapping.size();
                    NodeRemapping nr = new NodeRemapping();
                    nr.id = node5.id;
                    nr.name = node5.name;
                    nr.label = se.id;
                    nr.type = "" + node5.nodeType;
                    nr.description = node5.description;
                    labelsRemapping.add(nr);

                    computableClusters.put(node5.id, String.format("subgraph cluster_%s { %s; label=\"%s\"; labelloc=\"b\"; style=dotted; fontsize=37.0 }\n", node5.id, node5.id, idx));
                    sbForNode(fse).append(String.format("%s [id=\"%d\", shape=box,  fixedsize=true,width=%s,height=%S, label=\"%s\"];\n", node5.id, idx,  nodeWidth, nodeHeight, node5.id));
                    node5.isSource = FlowGraph.isSource(computable);
                    node5.isSink = FlowGraph.isSink(computable);
                }
                return node5;
            default:
                throw new NotImplementedException();
        }
    }

    /**
     * Graph ID used as the dot node name and the key in computableNodes and nodes. Subclasses may
     * override it.
     */
    protected String getID(GraphNode node) {
        return node.getGraphId();
    }

    protected String getRealID(GraphNode node) {
        // subclasses may return a different real ID
        return node.getGraphId();
    }

    /**
     * Records an EdgeRemapping whose index becomes the dot edge label, then collects the style
     * attributes in a fixed order: dotted, headport, tailport, the repeated class, then the
     * caller's extras. For example, an edge from dataset "orders" into a recipe whose
     * veLoopDatasetRef is "orders" gets ",headport=w"? No: it gets ",class=\"repeated\"", because
     * headport=w applies only when the target is a dataset. With no attributes at all, the bracket
     * holds only the base arrow settings.
     */
    protected void addConnection(SerializedNode inNode, SerializedNode outNode, String roleName, boolean dottedConnection, String ...extraAttrs) {
        int idx = labelsRemapping.size();
        EdgeRemapping er = new EdgeRemapping();
        er.from = inNode.id;
        er.to = outNode.id;
        labelsRemapping.add(er);

        List<String> extraStyles = new ArrayList<>();

        if (dottedConnection) {
            extraStyles.add("style=dotted");
        }

        // Arrows going into a dataset end on the dataset's left side
        if (outNode.nodeType == NodeType.LOCAL_DATASET || outNode.nodeType == NodeType.FOREIGN_DATASET) {
            extraStyles.add("headport=w");
        }
        
        // Optional project property forcing the tailport of dataset-to-recipe edges
        if (tailportForce != null
                && flowDisplaySettings.respectTraversalOrder
                && (inNode.nodeType == NodeType.LOCAL_DATASET || inNode.nodeType == NodeType.FOREIGN_DATASET)
                && outNode.nodeType == NodeType.RECIPE) {
            extraStyles.add("tailport=" + tailportForce);
        }

        // The match is against the input node's description, so it works only when the recipe's
        // ref is spelled the same way as that description.
        if (Objects.equals(outNode.veLoopDatasetRef, inNode.description) || Objects.equals(outNode.referenceDatasetRef, inNode.description)) {
            // Mark edges coming from the VE-loop or reference dataset
            extraStyles.add("class=\"repeated\"");
        }

        extraStyles.addAll(Arrays.asList(extraAttrs));
        String extraStyle = "";
        if (!extraStyles.isEmpty()) {
            extraStyle += "," + StringUtils.join(extraStyles, ",");
        }
        // Edges always go to mainSB, whichever buffer holds their end nodes. The arrowhead is a
        // small dot.
        mainSB.append(String.format("%s -> %s [arrowhead=dot,arrowsize=0.5,label=\"%d\"%s];\n", inNode.id, outNode.id, idx, extraStyle));
    }

    /**
     * Factory hook so that subclasses can return a subclass of SerializedGraph.
     */
    protected SerializedGraph createSerializedGraph() {
        return new SerializedGraph();
    }

    /**
     * Builds the nodes and dot text right away and defers only the SVG rendering and enrichment to
     * the returned Callable. The steps run in a fixed order: filter pass, optional traversal
     * pre-pass, labeling tasks, recipes, implicit recipes, leftover and exposed objects,
     * keptForConsistency marking, then result maps and dot assembly.
     */
    public Callable<SerializedGraph> serialize() throws Exception {
        // Opens the digraph with left-to-right ranking. The closing brace is added at the very end
        // of assembly.
        headSB.append("digraph g {\n  newrank=true;rankdir = LR; splines = true;\n  node [fillcolor=white];\n");
        SerializedGraph serializedGraph = createSerializedGraph();

        // The project's own objects of each kind come from the overridable listing hooks. Datasets
        // from the graph are added to datasetList later, so getAllDatasets must return a list that
        // can be modified.
        List<SerializedDataset> datasetList = getAllDatasets();
        List<ManagedFolder> managedFolderList = getAllManagedFolders();
        List<ModelEvaluationStore> modelEvaluationStoreList = getAllModelEvaluationStores();
        List<SavedModel> savedModelList = getAllSavedModels();
        List<StreamingEndpoint> streamingEndpointList = getAllStreamingEndpoints();
        List<RetrievableKnowledge> retrievableKnowledgeList = getAllRetrievableKnowledge();

        // Besides filling the filtered sets, each shouldElementBeOnGraph call records the object
        // in matchingElementsByType, which feeds includedObjectsByType.
        for (SerializedDataset sd : datasetList) {
            if (shouldElementBeOnGraph(sd)) {
                allFilteredDatasets.add(sd.getFullId());
            }
        }
        for (ManagedFolder managedFolder : managedFolderList) {
            if (shouldElementBeOnGraph(managedFolder)) {
                allFilteredManagedFolders.add(managedFolder.projectKey + "." + managedFolder.id);
            }
        }
        for (SavedModel savedModel : savedModelList) {
            if (shouldElementBeOnGraph(savedModel)) {
                allFilteredSavedModels.add(savedModel.projectKey + "." + savedModel.id);
            }
        }
        for (ModelEvaluationStore mes : modelEvaluationStoreList) {
            if (shouldElementBeOnGraph(mes)) {
                allFilteredModelEvaluationStores.add(mes.projectKey + "." + mes.id);
            }
        }
        for (StreamingEndpoint streamingEndpoint : streamingEndpointList) {
            if (shouldElementBeOnGraph(streamingEndpoint)) {
                allFilteredStreamingEndpoint.add(streamingEndpoint.projectKey + "." + streamingEndpoint.id);
            }
        }
        for (RetrievableKnowledge retrievableKnowledge : retrievableKnowledgeList) {
            if (shouldElementBeOnGraph(retrievableKnowledge)) {
                allFilteredRetrievableModel.add(retrievableKnowledge.projectKey + "." + retrievableKnowledge.id);
            }
        }

        // When traversal order is requested, nodes are created in that order first, so their dot
        // lines appear in that sequence. The per-runnable passes that follow then find the
        // computables already cached.
        if (flowDisplaySettings.respectTraversalOrder) {
            String algorithmStr = projectSettings.getDkuPropertiesAsParams(false).getParam("dku.flow.graph.traversalOrderAlgorithm");
            // Without the project property the algorithm defaults to FORWARD_ONLY. Any other value
            // must be an exact enum constant name, because valueOf throws otherwise.
            FlowGraph.TraversalOrderAlgorithm algorithm = algorithmStr != null ? FlowGraph.TraversalOrderAlgorithm.valueOf(algorithmStr) : FlowGraph.TraversalOrderAlgorithm.FORWARD_ONLY;
            List<GraphNode> nodesInTraversalOrder = this.graph.getNodesInTraversalOrder(algorithm);

            Set<String> nodesToDraw = new HashSet<>();

            // Mirrors the filter in serializeFlowRunnable. The difference is that implicit recipes
            // never match by themselves and can only be kept through a matching source or target
            // dataset.
            PredicateThrowingIOException<FlowRunnable> keepRunnable = (FlowRunnable runnable) -> {
                boolean recipeMatches;
                if (runnable instanceof FlowRecipe) {
                    recipeMatches = shouldElementBeOnGraph(((FlowRecipe) runnable).getModel());
                } else if (runnable instanceof FlowLabelingTask) {
                    recipeMatches = shouldElementBeOnGraph(((FlowLabelingTask) runnable).getLabelingTask());
                } else if (runnable instanceof FlowImplicitRecipe) {
                    recipeMatches = false;
                } else {
                    throw new NotImplementedException("Unsupported runnable");
                }
                boolean attachedDatasetsMatch = false;
                if (!recipeMatches) {
                    // if no element of the recipe matched any filter before
                    // check the filtered datasets
                    attachedDatasetsMatch = hasMatchingDataset(runnable.getSources());
                    attachedDatasetsMatch |= hasMatchingDataset(runnable.getTargets());
                }

                if (!recipeMatches && !attachedDatasetsMatch) {
                    return false;
                }

                return true;
            };

            // First pass: for every kept runnable, adds its own full ID (except for implicit
            // recipes) and the full IDs of all its predecessors and successors. Computables are
            // never kept unless a kept runnable touches them.
            for (GraphNode node: nodesInTraversalOrder) {
                if (!(node instanceof FlowRunnable)) {
                    continue;
                }

                FlowRunnable runnable = (FlowRunnable)node;
                boolean drawRunnable = keepRunnable.test(runnable);
                if (drawRunnable) {
                    if (!(runnable instanceof FlowImplicitRecipe)) {
                      nodesToDraw.add(runnable.getFullId());
                    }
                    nodesToDraw.addAll(runnable.getPredecessors().stream().map(GraphNode::getFullId).collect(Collectors.toList()));
                    nodesToDraw.addAll(runnable.getSuccessors().stream().map(GraphNode::getFullId).collect(Collectors.toList()));
                }
            }

            // Second pass: builds nodes in traversal order, but only for the IDs collected in the
            // first pass. Nodes of unknown kinds are only logged.
            for (GraphNode node: nodesInTraversalOrder) {
                if (!nodesToDraw.contains(node.getFullId())) {
                  continue;
                }

                if (node instanceof FlowRunnable) {
                    computeNodeForRunnable((FlowRunnable) node);
                } else if (node instanceof FlowComputable) {
                    computeNodeForComputable((FlowComputable) node);
                } else {
                    logger.warn("Unknown type: " + node.getClass());
                }
            }
        }

        // Labeling tasks are serialized before recipes, which gives them the lower remapping
        // indexes and puts their dot lines first.
        for (FlowLabelingTask labelingTask : graph.labelingTasks) {
            serializeFlowRunnable(serializedGraph, labelingTask);
        }

        for (FlowRecipe recipe : this.graph.recipes) {
            serializeFlowRunnable(serializedGraph, recipe);
        }

        logger.trace(() -> "Graph has " + this.graph.implicitRecipes.size() + " implicit recipes");
        // Each implicit recipe becomes a direct dotted edge from its predecessor to its successor,
        // with no recipe node of its own. It is kept when its successor is a non-dataset or a
        // dataset that passes the filter.
        for (FlowImplicitRecipe recipe: this.graph.implicitRecipes) {
            // if one element is matched, all the targets and sources should be added to the graph
            boolean attachedDatasetsMatch = false;
            // A successor dataset that cannot be loaded leaves the match false, so the link is
            // skipped. A successor that is not a dataset always matches.
            if (recipe.getSuccessor().getType() == FlowComputable.FCType.DATASET) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(recipe.getSuccessor().getFullId());
                SerializedDataset sds = this.datasetsDAO.getOrNullUnsafe(loc);
                if (sds != null) {
                    attachedDatasetsMatch |= shouldElementBeOnGraph(sds);
                }
            } else {
                // non-dataset successors always match
                attachedDatasetsMatch = true;
            }
            // if one element is matched, all the targets and sources should be added to the graph
            if (recipe.getSuccessor().getType() == FlowComputable.FCType.DATASET) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(recipe.getSuccessor().getFullId());
                SerializedDataset sds = this.datasetsDAO.getOrNullUnsafe(loc);
                if (sds != null) {
                    attachedDatasetsMatch |= shouldElementBeOnGraph(sds);
                }
            } else {
                // non-dataset successors always match
                attachedDatasetsMatch = true;
            }

            logger.trace(() -> "Process implicit recipe predecessor="+recipe.getPredecessor().getFullId() + " ("+recipe.getPredecessor().getType()+") successor="+recipe.getSuccessor().getFullId() + " ("+recipe.getSuccessor().getType()+")");
            if (!attachedDatasetsMatch) {
                logger.trace("Cancelled, does not match");
                continue;
            }

            // Builds every target node and computes whether all of them are sinks. An empty target
            // list leaves isSinkCluster true.
            boolean isSinkCluster = true;
            for (FlowComputable target: recipe.getTargets()){
                SerializedNode datasetNode = computeNodeForComputable(target);
                isSinkCluster = isSinkCluster && datasetNode.isSink;
            }
            FlowComputable target = recipe.getSuccessor();
            FlowComputable source = recipe.getPredecessor();
            SerializedNode targetNode = computeNodeForComputable(target);
            SerializedNode sourceNode = computeNodeForComputable(source);
            String id = targetNode.id;
            logger.debugV("Implicit recipe has source=%s target=%s tid=%s", source.getFullId(), target.getFullId(), id);

            // These flags mark both ends of the hidden link on the nodes themselves.
            sourceNode.isHiddenLinkSource = true;
            targetNode.isHiddenLinkTarget = true;

            // The edge is always dotted, and the role name is passed through to addConnection.
            addConnection(sourceNode, targetNode, recipe.roleName, true);

            targetNode.predecessors.add(sourceNode.id);
            sourceNode.successors.add(targetNode.id);
            
            // Both ends count as attached objects, so they are flagged keptForConsistency unless
            // the later local-dataset filter pass removes them.
            serializedGraph.datasetsKeptForRecipe.add(target.getFullId());
            serializedGraph.datasetsKeptForRecipe.add(source.getFullId());


            // With clusters on, the successor's cluster text is placed once, in sinksSB when every
            // target is a sink, and then removed so the final flush does not repeat it.
            if (makeClusters && computableClusters.containsKey(id)) {
                StringBuilder sbForCluster = isSinkCluster ? sinksSB : mainSB ;
                sbForCluster.append(computableClusters.get(id));
                computableClusters.remove(id);
            }

            if (makeClusters) {
                StringBuilder sbForCluster = mainSB ;
                sbForCluster.append("    style=filled; fillcolor=yellow;\n");
                sbForCluster.append("}\n");
            }
        }

        // Adds every dataset known to the graph, including foreign ones, so that those without a
        // node yet are picked up as leftovers below.
        for (FlowDataset dataset: this.graph.datasets.values()) {
            datasetList.add(dataset.getSerializedMandatoryUnsafe(datasetsDAO));
        }
        FlowExposedObjects flowExposedObjects = getAllExposedObjects();

        // Collects datasets that still have no node, both listed ones and exposed ones, then sorts
        // them by name ignoring case. For example, "beta", "Alpha" and "gamma" are created in the
        // order Alpha, beta, gamma. A dataset listed twice is harmless, because the second
        // computeNodeForComputable call returns the cached node.
        List<SerializedDataset> datasetsToAdd = new ArrayList<>();
        for  (SerializedDataset sd: datasetList) {
            if (!computableNodes.containsKey(GraphIds.forDataset(sd.projectKey, sd.name))) {
                datasetsToAdd.add(sd);
            }
        }
        for (AnyLoc locToAdd:  flowExposedObjects.allExposedDatasets) {
            SerializedDataset sd = datasetsDAO.getOrNullUnsafe(locToAdd);
            if (sd != null) {
                if (!computableNodes.containsKey(GraphIds.forDataset(sd.projectKey, sd.name))) {
                    datasetsToAdd.add(sd);
                }
            }
        }
        Collections.sort(datasetsToAdd, new Comparator<SerializedDataset>() {
            @Override
            public int compare(SerializedDataset o1, SerializedDataset o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        for (SerializedDataset sd: datasetsToAdd){
            if (shouldElementBeOnGraph(sd)) {
                // Wraps the serialized dataset in a FlowDataset under the full ID
                // "projectKey.name", so it goes through the same builder as graph datasets. These
                // nodes get no edges.
                SerializedNode node = computeNodeForComputable(new FlowDataset(Dataset.fromSerializedUnsafe(sd.projectKey + "." + sd.name, sd)));
                computableNodes.put(node.id, node);
            }
        }

        // The same leftover pattern repeats for managed folders, evaluation stores, saved models,
        // streaming endpoints and retrievable knowledge: listed objects without a node, plus
        // exposed ones that resolve. Unlike datasets, these lists are not sorted.
        List<ManagedFolder> managedFolderToAdd = new ArrayList<>();
        for  (ManagedFolder odb: managedFolderList) {
            if (!computableNodes.containsKey(GraphIds.forManagedFolder(odb.projectKey, odb.id))) {
                managedFolderToAdd.add(odb);
            }
        }
        for (AnyLoc locToAdd:  flowExposedObjects.allExposedManagedFolders) {
            ManagedFolder odb  = managedFolderDAO.getOrNullUnsafe(locToAdd.getProjectKey(),locToAdd.getId());
            if (odb != null) {
                if (!computableNodes.containsKey(GraphIds.forManagedFolder(odb.projectKey, odb.id))) {
                    managedFolderToAdd.add(odb);
                }
            }
        }
        for (ManagedFolder odb: managedFolderToAdd) {
            if (shouldElementBeOnGraph(odb)) {
                SerializedNode node = computeNodeForComputable(new FlowManagedFolder(odb));
                computableNodes.put(node.id, node);
            }
        }

        List<ModelEvaluationStore> modelEvaluationStoreToAdd = new ArrayList<>();
        for  (ModelEvaluationStore mes: modelEvaluationStoreList) {
            if (!computableNodes.containsKey(GraphIds.forModelEvaluationStore(mes.projectKey, mes.id))) {
                modelEvaluationStoreToAdd.add(mes);
            }
        }
        for (AnyLoc locToAdd:  flowExposedObjects.allExposedModelEvaluationStores) {
            ModelEvaluationStore mes  = modelEvaluationStoresCRUDService.getOrNullUnsafe(locToAdd.getProjectKey(),locToAdd.getId());
            if (mes != null) {
                if (!computableNodes.containsKey(GraphIds.forModelEvaluationStore(mes.projectKey, mes.id))) {
                    modelEvaluationStoreToAdd.add(mes);
                }
            }
        }
        for (ModelEvaluationStore mes: modelEvaluationStoreToAdd) {
            if (shouldElementBeOnGraph(mes)) {
                SerializedNode node = computeNodeForComputable(new FlowModelEvaluationStore(mes));
                computableNodes.put(node.id, node);
            }
        }

        List<SavedModel> savedModelsToAdd = new ArrayList<>();
        for  (SavedModel sm: savedModelList) {
            if (!computableNodes.containsKey(GraphIds.forSavedModel(sm.projectKey, sm.id))) {
                savedModelsToAdd.add(sm);
            }
        }
        for (AnyLoc locToAdd:  flowExposedObjects.allExposedSavedModels) {
            SavedModel sm  = savedModelDAO.getOrNullUnsafe(locToAdd.getProjectKey(),locToAdd.getId());
            if (sm != null) {
                if (!computableNodes.containsKey(GraphIds.forSavedModel(sm.projectKey, sm.id))) {
                    savedModelsToAdd.add(sm);
                }
            }
        }
        for (SavedModel sm: savedModelsToAdd) {
            if (shouldElementBeOnGraph(sm)) {
                SerializedNode node = computeNodeForComputable(new FlowSavedModel(sm));
                computableNodes.put(node.id, node);
            }
        }

        List<StreamingEndpoint> streamingEndpointsToAdd = new ArrayList<>();
        for  (StreamingEndpoint se: streamingEndpointList) {
            if (!computableNodes.containsKey(GraphIds.forStreamingEndpoint(se.projectKey, se.id))) {
                streamingEndpointsToAdd.add(se);
            }
        }
        for (AnyLoc locToAdd:  flowExposedObjects.allExposedStreamingEndpoints) {
            StreamingEndpoint se = streamingEndpointsDAO.getOrNullUnsafe(locToAdd.getProjectKey(),locToAdd.getId());
            if (se != null) {
                if (!computableNodes.containsKey(GraphIds.forStreamingEndpoint(se.projectKey, se.id))) {
                    streamingEndpointsToAdd.add(se);
                }
            }
        }
        for (StreamingEndpoint se: streamingEndpointsToAdd) {
            if (shouldElementBeOnGraph(se)) {
                SerializedNode node = computeNodeForComputable(new FlowStreamingEndpoint(se));
                computableNodes.put(node.id, node);
            }
        }

        List<RetrievableKnowledge> retrievableKnowledgeToAdd = new ArrayList<>();
        for  (RetrievableKnowledge se: retrievableKnowledgeList) {
            if (!computableNodes.containsKey(GraphIds.forRetrievableKnowledge(se.projectKey, se.id))) {
                retrievableKnowledgeToAdd.add(se);
            }
        }
        for (AnyLoc locToAdd:  flowExposedObjects.allExposedRetrievableKnowledge) {
            RetrievableKnowledge se = retrievableKnowledgeDAO.getOrNullUnsafe(locToAdd.getProjectKey(),locToAdd.getId());
            if (se != null) {
                if (!computableNodes.containsKey(GraphIds.forRetrievableKnowledge(se.projectKey, se.id))) {
                    retrievableKnowledgeToAdd.add(se);
                }
            }
        }
        for (RetrievableKnowledge rk: retrievableKnowledgeToAdd) {
            if (shouldElementBeOnGraph(rk)) {
                SerializedNode node = computeNodeForComputable(new FlowRetrievableKnowledge(rk));
                computableNodes.put(node.id, node);
            }
        }

        // Flushes the cluster text of every computable that no runnable cluster claimed, so with
        // clusters off every computable's cluster ends up in mainSB.
        for (String remainingComputableSubgraph: computableClusters.values()) {
            mainSB.append(remainingComputableSubgraph);
        }

        // Local datasets that pass the filter are removed from the kept set, so that only objects
        // shown solely because of their neighbours stay flagged. The base filter accepts
        // everything, so with it every local dataset is removed.
        for (SerializedNode computableNode: computableNodes.values()) {
            if (computableNode.nodeType == NodeType.LOCAL_DATASET) {
                SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(computableNode.projectKey, computableNode.name);
                if (shouldElementBeOnGraph(dataset)) {
                    serializedGraph.datasetsKeptForRecipe.remove(computableNode.projectKey + "." + computableNode.name);
                }
            }
        }
        // Matches by "projectKey.name". For non-dataset nodes the name holds the object's id,
        // which is what their full IDs use.
        for (SerializedNode datasetNode: computableNodes.values()) {
            if (serializedGraph.datasetsKeptForRecipe.contains(datasetNode.projectKey + "." + datasetNode.name)) {
                datasetNode.keptForConsistency = true;
            }
        }
        for (Map.Entry<ITaggingService.TaggableType, Set<String>> includedEntry:  matchingElementsByType.entrySet()) {
            serializedGraph.includedObjectsByType.put(includedEntry.getKey(), includedEntry.getValue().size());
        }
        // The runnable nodes are already in the maps from serializeFlowRunnable, and here every
        // computable node is added alongside them under its graph ID and its real ID.
        serializedGraph.nodes.putAll(computableNodes);
        for (SerializedNode serializedNode: computableNodes.values()) {
            serializedGraph.realNodes.put(serializedNode.realId, serializedNode);
        }

        // Without SVG, the Callable returns the graph as it is now: svg stays empty and
        // enrichGraph is never called.
        if (!computeSvg) {
            return new Callable<SerializedGraph>() {
                @Override
                public SerializedGraph call() throws Exception {
                    return serializedGraph;
                }
            };
        }

        // The dot text starts with the head and main buffers. How sources, sinks and standalone
        // nodes follow depends on the anchoring and clustering settings.
        String graphviz =  headSB.toString() + "\n" +  mainSB.toString() + "\n";

        // Without anchoring, the three buffers are simply appended. With clusters on, a
        // rank=source group listing every source node id is added as well.
        if ((!anchorSourcesSinks) && (!makeClusters)) {
            graphviz += sourcesSB.toString() + "\n" + sinksSB.toString() + "\n" + standaloneSB.toString() + "\n";
        } else if ((!anchorSourcesSinks) && makeClusters) {
            graphviz += sourcesSB.toString() + "\n" + sinksSB.toString() + "\n" + standaloneSB.toString() + "\n";
            graphviz += "{rank=source; ";
            for (SerializedNode node: serializedGraph.nodes.values()) {
                if (node.isSource) {
                    graphviz += "  " + node.id;
                }
            }
            graphviz += "}\n";
        } else if (anchorSourcesSinks) {
            // With anchoring, sources and sinks are wrapped in rank=source and rank=sink
            // subgraphs, pinning them to the left and right ends of the left-to-right layout.
            graphviz += "subgraph sources {\n  rank=source;\n" + sourcesSB.toString() + "}\n" +
                        "subgraph sinks {\n  rank=sink;\n" + sinksSB.toString() + "}\n" +
                        "subgraph standalone {\n" + standaloneSB.toString() + "}\n";
        }
        graphviz += "}";

        // For an empty graph the newrank setting is removed from the head text.
        if(serializedGraph.nodes.size() == 0) {
            graphviz = graphviz.replace("newrank=true;", "");
        }

        final String finalGraphviz = graphviz;

        if (logger.isTraceEnabled()) {
            logger.trace("Output graphviz:\n" + graphviz);
        }

        // Rendering is deferred. The Callable first asserts that no transaction is attached to the
        // calling thread, then renders the final text with the "dot" layout through cleanSVGCache,
        // and finally lets enrichGraph add its data.
        return new Callable<SerializedGraph>() {
            @Override
            public SerializedGraph call() throws Exception {
                TransactionContext.assertNoAttachedTransaction();
                serializedGraph.svg = cleanSVGCache(finalGraphviz, "dot", true, true);
                enrichGraph(serializedGraph);
                return serializedGraph;
            }
        };
    }

    /**
     * Serializes one recipe or labeling task when it, or one of its source or target datasets,
     * passes the filter. Building the runnable's node writes its dot line, then input edges are
     * added, then output nodes are linked. With clusters on, the runnable and its outputs'
     * clusters are wrapped in a yellow cluster.
     */
    private void serializeFlowRunnable(SerializedGraph serializedGraph, FlowRunnable runnable) throws Exception {
        boolean recipeMatches;
        if (runnable instanceof FlowRecipe) {
            recipeMatches = shouldElementBeOnGraph(((FlowRecipe) runnable).getModel());
        } else if (runnable instanceof FlowLabelingTask) {
            recipeMatches = shouldElementBeOnGraph(((FlowLabelingTask) runnable).getLabelingTask());
        } else {
            throw new NotImplementedException("Unsupported runnable");
        }
        boolean attachedDatasetsMatch = false;
        // Datasets are checked only when the runnable itself fails the filter, and checking
        // sources first can return early without ever loading the targets.
        if (!recipeMatches) {
            // if no element of the recipe matched any filter before
            // check the filtered datasets
            attachedDatasetsMatch = hasMatchingDataset(runnable.getSources());
            attachedDatasetsMatch |= hasMatchingDataset(runnable.getTargets());
        }

        if (!recipeMatches && !attachedDatasetsMatch) {
            return;
        }

        SerializedNode recipeNode = computeNodeForRunnable(runnable);
        // Example: a recipe that fails the filter but reads a matching dataset is shown and
        // flagged keptForConsistency. A recipe that passes the filter is never flagged.
        recipeNode.keptForConsistency = !recipeMatches && attachedDatasetsMatch;
        // Each source gets a solid edge into the runnable, both adjacency sets are updated, and
        // its full ID is recorded as kept.
        for (FlowComputable.FlowComputableWithRole src : runnable.getSourcesWithRoles()) {
                SerializedNode datasetNode = computeNodeForComputable(src.computable);
                datasetNode.successors.add(recipeNode.id);
                recipeNode.predecessors.add(datasetNode.id);
                serializedGraph.datasetsKeptForRecipe.add(src.computable.getFullId());

                addConnection(datasetNode, recipeNode, src.role, false);
        };

        // Target nodes are built and linked in the adjacency sets here, but their edges are drawn
        // in the later loop, after the cluster is opened.
        boolean isSinkCluster = true;
        for (FlowComputable targetComputable : runnable.getTargets()) {
            SerializedNode datasetNode = computeNodeForComputable(targetComputable);
            isSinkCluster = isSinkCluster && datasetNode.isSink;
            datasetNode.predecessors.add(recipeNode.id);
            recipeNode.successors.add(datasetNode.id);
            serializedGraph.datasetsKeptForRecipe.add(targetComputable.getFullId());
        }
        serializedGraph.nodes.put(recipeNode.id, recipeNode);
        serializedGraph.realNodes.put(recipeNode.realId, recipeNode);

        // Opens the cluster and names the runnable inside it. The matching close is written after
        // the output edges.
        if (makeClusters) {
            StringBuilder sbForCluster = mainSB ;
            sbForCluster.append("subgraph cluster_recipe_").append(recipeNode.id).append("{" + "\n");
            sbForCluster.append("  ").append(recipeNode.id).append(";" + "\n");
        }
        if (isSinkCluster) {
            sinkClusters.add("cluster_recipe_" + recipeNode.id);
        }

        // Output edges are dotted for labeling tasks and solid for recipes. The optional weight
        // attribute from the project properties is passed as an extra.
        for (FlowComputable.FlowComputableWithRole targetDS: runnable.getTargetsWithRoles()) {
            SerializedNode datasetNode = computeNodeForComputable(targetDS.computable);
            String id = datasetNode.id;
            if (runnableOutputConnectionWeight != null) {
                addConnection(recipeNode, datasetNode, targetDS.role, runnable instanceof FlowLabelingTask, "weight=" + runnableOutputConnectionWeight);
            } else {
                addConnection(recipeNode, datasetNode, targetDS.role, runnable instanceof FlowLabelingTask);
            }

            // With clusters on, each output's cluster text is placed at most once, in sinksSB when
            // every target is a sink. Removing it keeps the final flush from duplicating it.
            if (makeClusters && computableClusters.containsKey(id)) {
                StringBuilder sbForCluster = isSinkCluster ? sinksSB : mainSB ;
                sbForCluster.append(computableClusters.get(id));
                computableClusters.remove(id);
            }
        };

        if (makeClusters) {
            StringBuilder sbForCluster = mainSB ;
            sbForCluster.append("    style=filled; fillcolor=yellow;\n");
            sbForCluster.append("}\n");
        }
    }

    /**
     * Each listing hook returns only the objects of projectKey. Subclasses may override them to
     * widen or narrow what appears as leftovers.
     */
    protected List<StreamingEndpoint> getAllStreamingEndpoints() throws IOException {
        return streamingEndpointsDAO.listUnsafe(projectKey);
    }

    protected List<RetrievableKnowledge> getAllRetrievableKnowledge() throws IOException {
        return retrievableKnowledgeDAO.listUnsafe(projectKey);
    }

    protected List<SavedModel> getAllSavedModels() throws IOException {
        return savedModelDAO.listUnsafe(projectKey);
    }

    protected List<ModelEvaluationStore> getAllModelEvaluationStores() throws IOException {
        return modelEvaluationStoresCRUDService.listUnsafe(projectKey);
    }

    protected List<ManagedFolder> getAllManagedFolders() throws IOException {
        return managedFolderDAO.listUnsafe(projectKey);
    }

    protected List<SerializedDataset> getAllDatasets() throws IOException {
        return datasetsDAO.listUnsafe(projectKey);
    }

    /**
     * Wraps the project's exposed objects in a FlowExposedObjects, whose per-kind location lists
     * serialize uses to add exposed objects.
     */
    protected FlowExposedObjects getAllExposedObjects() throws IOException {
        return new FlowExposedObjects(projectsService.getAllExposedObjects(projectKey));
    }

    /**
     * The base class only clears hasProjectZones. Subclasses override this to add zone data after
     * rendering.
     */
    protected void enrichGraph(SerializedGraph serializedGraph) {
        serializedGraph.hasProjectZones = false;
    }

    /**
     * Records the object's full ID under its taggable type and always returns true in this class,
     * so the base serializer shows everything. Because each type maps to a set, repeated calls for
     * the same object are counted once. For example, three calls for two datasets give DATASET a
     * count of 2.
     */
    protected boolean shouldElementBeOnGraph(TaggableObjectsService.TaggableObject taggableObject) {
        ITaggingService.TaggableType type = taggableObject.getTaggableType();
        if (!matchingElementsByType.containsKey(type)) {
            matchingElementsByType.put(type, new HashSet<>());
        }
        matchingElementsByType.get(type).add(taggableObject.getFullId());

        return true;
    }

    /**
     * Returns true at the first source that is a loadable dataset passing the filter. Non-datasets
     * and datasets that cannot be loaded never match, and an empty list gives false. Each dataset
     * it checks is also recorded by shouldElementBeOnGraph.
     */
    private boolean hasMatchingDataset(List <FlowComputable> datasets) throws IOException {
        for (FlowComputable src: datasets) {
            boolean matches = false;
            if (src.getType() == FlowComputable.FCType.DATASET) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(src.getFullId());
                SerializedDataset sds = this.datasetsDAO.getOrNullUnsafe(loc);
                if (sds != null) {
                    matches = shouldElementBeOnGraph(sds);
                }
            }

            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by all instances. Trace output includes the full dot text, so it is built only when
     * trace logging is enabled.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.graph");
}
