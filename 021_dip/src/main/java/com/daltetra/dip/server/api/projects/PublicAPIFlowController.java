/*
 * Exposes a project's flow over REST: flow tools can be started, updated, queried, acted on and
 * stopped, schema changes can be propagated from a dataset, and the whole flow graph can be read
 * back as plain objects. Every endpoint first resolves the caller's auth context and checks
 * READ_CONF on the project inside a short read transaction, then closes that transaction before
 * calling the tool or graph services. Tool endpoints are tied together by the tool id that
 * startTool returns, which later calls pass back as a path variable to reach the same handler. The
 * graph endpoint copies the project graph into SerializedFlowGraph and SerializedFlowGraphNode,
 * which hold references as strings.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.AutoSchemaPropagation;
import com.daltetra.dip.dataflow.graphtools.PropagateSchemaTool;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.FlowToolsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/flow/")
public class PublicAPIFlowController extends PublicAPIControllerBase {
    private static DKULogger logger = DKULogger.getLogger("dku.api.projects.flow");

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FlowToolsService flowToolsService;

    @Autowired
    private FlowGraphService flowGraphService;

    @AuditedCall({"msgType", "project-flow-tool-start"})
    @RequestMapping(value="/tools/", method = RequestMethod.POST)
    @ResponseBody
    public String startTool(
            HttpServletRequest req, @PathVariable String projectKey,
            @RequestParam String type, @RequestBody JsonObject obj
    ) throws Exception {
        AuthCtx authCtx;
        // The transaction only covers authentication and the permission check; it is closed before
        // the tool starts, so tool work does not run inside it.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.startTool(authCtx, projectKey, type, obj);
        return ret.currentId;
    }

    @AuditedCall({"msgType", "project-flow-tool-update"})
    @RequestMapping(value="/tools/{toolId}/update", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AbstractFlowTool.FlowState> updateTool(
            HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String toolId, @RequestBody JsonObject options
    ) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Class.cast throws ClassCastException when the handler for this id is not a FlowTool, so
        // only FlowTool handlers can be updated through this endpoint.
        AbstractFlowTool.FlowTool th = AbstractFlowTool.FlowTool.class.cast(flowToolsService.getHandler(authCtx, projectKey, toolId));
        // Returns the handler's update future as is; the call does not wait for the update to
        // finish.
        return th.getUpdateFuture(authCtx, options);
    }

    @AuditedCall({"msgType", "project-flow-tool-get"})
    @RequestMapping(value="/tools/{toolId}/state", method = RequestMethod.GET)
    @ResponseBody
    public AbstractFlowTool.FlowState getToolState(
            HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String toolId, @RequestBody JsonObject options
    ) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool th = flowToolsService.getHandler(authCtx, projectKey, toolId);
        // Any handler type is accepted here, since getFlowState is called on the AbstractFlowTool
        // base type.
        return th.getFlowState(options);
    }

    @AuditedCall({"msgType", "project-flow-tool-stop"})
    @RequestMapping(value="/tools/{toolId}/stop", method = RequestMethod.POST)
    @ResponseBody
    public String stopTool(
            HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String toolId
    ) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The reply is the fixed text "stopped" once stopTool returns; an exception from stopTool
        // propagates instead.
        flowToolsService.stopTool(authCtx, projectKey, toolId);
        return "stopped";
    }

    /**
     * The two kinds of manual step a client can apply to a running schema propagation tool through
     * doAction.
     */
    public static enum PropagateSchemaToolActionType {
        MARK_RECIPE_AS_OK,
        MARK_DATASET_AS_REBUILT
    }

    /**
     * Body of a doAction request; name is the recipe or dataset the action targets, and updated
     * only matters for MARK_RECIPE_AS_OK.
     */
    public static class PropagateSchemaToolAction {
        public PropagateSchemaToolActionType type;
        public String name;
        public boolean updated;
    }

    @AuditedCall({"msgType", "project-flow-tool-action"})
    @RequestMapping(value="/tools/{toolId}/action", method = RequestMethod.PUT)
    @ResponseBody
    public AbstractFlowTool.FlowState doAction(
            HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String toolId, @RequestBody JsonObject actionObj
    ) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool th = flowToolsService.getHandler(authCtx, projectKey, toolId);
        if(th instanceof PropagateSchemaTool) {
            PropagateSchemaTool tool = (PropagateSchemaTool) th;
            PropagateSchemaToolAction action = JSON.parse(actionObj, PropagateSchemaToolAction.class);
            // An absent or unparsed type leaves the field null, and switching on a null enum would
            // throw NullPointerException, so it is rejected with a clear message first.
            if(action.type == null) {
                throw new IllegalArgumentException("Propagate schema action type not specified");
            }
            switch(action.type) {
                case MARK_DATASET_AS_REBUILT:
                    tool.markDatasetAsBeingRebuilt(action.name);
                    break;
                case MARK_RECIPE_AS_OK:
                    // With updated true the recipe is marked OK as having been updated; with false
                    // it is forced OK, passing false as the second argument.
                    if(action.updated) {
                        tool.markRecipeAsOKAfterUpdate(action.name);
                    } else {
                        tool.forceMarkRecipeOK(action.name, false);
                    }
                    break;
            }
            // The state is read with an empty options object, so the client gets the default view
            // after the action.
            return th.getFlowState(new JsonObject());
        } else {
            throw new IllegalArgumentException("No action possible on tool of type " + th.getClass().getSimpleName());
        }
    }

    /**
     * Request body for propagateAutomatically; each collection starts empty and autoRebuild starts
     * false, so a body that leaves a field out gets these defaults when the object is built
     * through its no-arg constructor.
     */
    public static class PropagateSchemaAutomaticallyOptions {
        public JsonObject recipeUpdateOptions = new JsonObject();
        public Map<String,String> defaultPartitionValuesByDimension = new HashMap<>();
        public Map<String,String> partitionsByComputable = new HashMap<>();
        public Set<String> excludedRecipes = Sets.newHashSet();
        public Set<String> markAsOkRecipes = Sets.newHashSet();
        public boolean autoRebuild;
    }

    @AuditedCall({"msgType", "project-flow-tool-propagate-schema"})
    @RequestMapping(value="/tools/propagate-schema/{datasetName}", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> propagateAutomatically(
            HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String datasetName, @RequestBody PropagateSchemaAutomaticallyOptions options
    ) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The start point is a one-element list holding this project's dataset named in the path;
        // exclusions, partition choices and recipes to mark OK are passed through from the body
        // unchanged.
        AutoSchemaPropagation propagation = new AutoSchemaPropagation(
                authCtx, projectKey, List.of(new AnyLoc(projectKey, datasetName)), options.recipeUpdateOptions,
                options.excludedRecipes, options.defaultPartitionValuesByDimension,
                options.partitionsByComputable, options.markAsOkRecipes
        );
        // Starts the propagation asynchronously and returns its future of info messages, with
        // autoRebuild passed through.
        return propagation.propagateAsync(options.autoRebuild);
    }

    /**
     * Node kinds used in the serialized graph: recipes are runnable, the other kinds are
     * computables.
     */
    public static enum SerializedFlowGraphNodeType {
        RUNNABLE_RECIPE,
        RUNNABLE_IMPLICIT_RECIPE,
        COMPUTABLE_DATASET,
        COMPUTABLE_SAVED_MODEL,
        COMPUTABLE_MODEL_EVALUATION_STORE,
        COMPUTABLE_FOLDER,
        COMPUTABLE_STREAMING_ENDPOINT;

        /**
         * Both recipe kinds map to RECIPE and the other listed constants map to their tagging
         * type; a constant with no case here, such as COMPUTABLE_MODEL_EVALUATION_STORE, falls
         * through to null, so callers must handle null.
         */
        public ITaggingService.TaggableType toTaggableType() {
            switch(this) {
                case RUNNABLE_RECIPE:
                case RUNNABLE_IMPLICIT_RECIPE:
                    return ITaggingService.TaggableType.RECIPE;
                case COMPUTABLE_DATASET:
                    return ITaggingService.TaggableType.DATASET;
                case COMPUTABLE_SAVED_MODEL:
                    return ITaggingService.TaggableType.SAVED_MODEL;
                case COMPUTABLE_FOLDER:
                    return ITaggingService.TaggableType.MANAGED_FOLDER;
                case COMPUTABLE_STREAMING_ENDPOINT:
                    return ITaggingService.TaggableType.STREAMING_ENDPOINT;
            }
            return null;
        };
    }

    /**
     * Flat copy of a FlowGraph: one set of references per node kind plus a nodes map from
     * reference to node. T lets a subclass produce a richer node type through get, and FG is the
     * graph type passed to it.
     */
    public static class SerializedFlowGraph<T extends SerializedFlowGraphNode, FG extends FlowGraph> {
        public Set<String> recipes = new HashSet<>();
        public Set<String> implicitRecipes = new HashSet<>();
        public Map<String,T> nodes = new HashMap<>();
        public Set<String> datasets = new HashSet<>();
        public Set<String> folders = new HashSet<>();
        public Set<String> models = new HashSet<>();
        public Set<String> stores = new HashSet<>();
        public Set<String> evaluationStores = new HashSet<>();
        public Set<String> streamingEndpoints = new HashSet<>();

        /**
         * Package-private no-arg constructor that leaves every set and the map empty.
         */
        SerializedFlowGraph() {}

        /**
         * Walks the graph's collections in a fixed order: recipes, implicit recipes, datasets,
         * saved models, evaluation stores, folders, streaming endpoints. Each node's getRef is
         * added to its kind's set and used as its key in nodes; if two nodes share a reference,
         * the one put later replaces the earlier one in nodes, while both sets keep the entry.
         */
        public SerializedFlowGraph(FG graph, String projectKey) {
            for (FlowRecipe recipe : graph.recipes) {
                recipes.add(recipe.getRef(projectKey));
                nodes.put(recipe.getRef(projectKey), this.get(recipe, projectKey, SerializedFlowGraphNodeType.RUNNABLE_RECIPE, graph));
            }
            for (FlowImplicitRecipe irecipe : graph.implicitRecipes) {
                implicitRecipes.add(irecipe.getRef(projectKey));
                nodes.put(irecipe.getRef(projectKey), this.get(irecipe, projectKey, SerializedFlowGraphNodeType.RUNNABLE_IMPLICIT_RECIPE, graph));
            }
            for (FlowDataset computable : graph.datasets.values()) {
                datasets.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), this.get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_DATASET, graph));
            }
            for (FlowSavedModel computable : graph.models.values()) {
                models.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), this.get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_SAVED_MODEL, graph));
            }
            for (FlowModelEvaluationStore computable : graph.evaluationStores.values()) {
                stores.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), this.get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_MODEL_EVALUATION_STORE, graph));
            }
            for (FlowManagedFolder computable : graph.folders.values()) {
                folders.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), this.get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_FOLDER, graph));
            }
            for (FlowStreamingEndpoint computable : graph.streamingEndpoints.values()) {
                streamingEndpoints.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), this.get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_STREAMING_ENDPOINT, graph));
            }
        }

        /**
         * The unchecked cast is erased at run time, so a mismatch between T and the returned
         * SerializedFlowGraphNode only fails later, where a caller uses the value as T. The base
         * version does not read graph.
         */
        @SuppressWarnings("unchecked")
        public T get(final GraphNode graphNode, final String projectKey, final SerializedFlowGraphNodeType type, final FG graph) {
            return (T) (new SerializedFlowGraphNode(graphNode, projectKey, type));
        }
    }

    /**
     * One node of the serialized graph: its kind, its reference and full id, and the references of
     * its neighbours.
     */
    public static class SerializedFlowGraphNode {
        public SerializedFlowGraphNodeType type;
        public String subType;
        public String ref;
        public String fullId;

        SerializedFlowGraphNode() {}

        /**
         * ref is the smart name of the resolved full id relative to contextProjectKey, so it may
         * differ in form from the getRef keys used for neighbours and in the graph's maps.
         */
        SerializedFlowGraphNode(final GraphNode internalNode, final String contextProjectKey, final SerializedFlowGraphNodeType type) {
            this.ref = AnyLoc.resolveFull(internalNode.getFullId()).getSmartName(contextProjectKey);
            this.fullId = internalNode.getFullId();
            this.type = type;
            // The successor and predecessor lists can be filled here even though they are declared
            // below, because Java runs field initializers before the constructor body.
            for (GraphNode snode : internalNode.getSuccessors()) {
                successors.add(snode.getRef(contextProjectKey));
            }
            for (GraphNode snode : internalNode.getPredecessors()) {
                predecessors.add(snode.getRef(contextProjectKey));
            }
        }

        /**
         * Neighbour references in the order getPredecessors and getSuccessors return them, as
         * given by each neighbour's getRef against the context project.
         */
        protected List<String> predecessors = new ArrayList<>();
        protected List<String> successors = new ArrayList<>();
    }

    @AuditedCall({"msgType", "project-flow-get-graph"})
    @RequestMapping(value="/graph", method = RequestMethod.GET)
    @ResponseBody
    public SerializedFlowGraph getGraph(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx;
        FlowGraph graph;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The graph is fetched inside the same read transaction as the permission check and
            // serialized after that transaction has closed.
            graph = flowGraphService.getProjectGraphUnsafe(projectKey);
        }
        SerializedFlowGraph serializedFlowGraph = new SerializedFlowGraph<>(graph, projectKey);
        return serializedFlowGraph;
    }
}
