/*
 * Drives a schema-propagation tool over a project's flow, applying its proposed schema fixes and
 * launching rebuild jobs until no node is left pending. The constructor fills in the recipe update
 * options, records the source locations and creates the PropagateSchemaTool that holds the
 * propagation state for all later calls. Each pass of propagate refreshes the tool, sorts the
 * per-node states into schema updates, rebuilds or forced OKs, and then acts on them. Updates are
 * saved in one write transaction, while rebuilds run one recursive build job and are then reported
 * back to the tool. propagateAsync runs the same work as a background future, and on failure the
 * tool can be made the project's active flow tool before the error is rethrown.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.FlowToolsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class AutoSchemaPropagation {
    
    /**
     * Turns both PartitionDef lists into from-to maps with listToMap, then delegates to the
     * map-based constructor.
     */
    public AutoSchemaPropagation(AuthCtx authCtx, String projectKey, List<AnyLoc> sources, JsonObject recipeUpdateOptions, Set<String> excludedRecipes, List<AppHomepageTile.PartitionDef> partitionByDim, List<AppHomepageTile.PartitionDef> partitionByComputable, Set<String> markAsOkRecipes) throws IOException {
        this(authCtx, projectKey, sources, recipeUpdateOptions, excludedRecipes, listToMap(partitionByDim), listToMap(partitionByComputable), markAsOkRecipes);
    }

    /**
     * Maps each def's from to its to; if two defs share a from, the later one wins.
     */
    private static Map<String, String> listToMap(List<AppHomepageTile.PartitionDef> list) {
        Map<String, String> map = Maps.newHashMap();
        for (AppHomepageTile.PartitionDef def : list) {
            map.put(def.from, def.to);
        }
        return map;
    }
    
    /**
     * Changes the caller's recipeUpdateOptions object in place, because the byType defaults are
     * added to it directly rather than to a copy.
     */
    public AutoSchemaPropagation(AuthCtx authCtx, String projectKey, List<AnyLoc> sources, JsonObject recipeUpdateOptions, Set<String> excludedRecipes, Map<String, String> partitionValueByDim, Map<String, String> partitionByComputableRef, Set<String> markAsOkRecipes) throws IOException {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.partitionByDim = partitionValueByDim;
        this.partitionByComputable = partitionByComputableRef;
        this.markAsOkRecipes = markAsOkRecipes;
        
        // Fills the @Autowired service fields, since this object is created with new rather than
        // by Spring; without this call every later use of those services would hit null fields.
        SpringUtils.getInstance().autowire(this);
        
        // Makes sure byType exists and has an entry for every registered recipe type; entries that
        // are already present are left unchanged, and missing ones get an empty object.
        JsonObject byType = null;
        if (!recipeUpdateOptions.has("byType")) {
            byType = new JsonObject();
            recipeUpdateOptions.add("byType", byType);
        } else {
            byType = recipeUpdateOptions.get("byType").getAsJsonObject();
        }
        for (RecipeMeta meta : RecipeRegistry.getAllMeta()) {
            if (!byType.has(meta.getType())) {
                byType.add(meta.getType(), new JsonObject());
            }
        }
        
        // initialData is built once and shared: the tool is created from it here, and the same
        // object is passed back when the tool is made active after a failure.
        this.initialData = new JsonObject();
        JsonArray sourcesArray = new JsonArray();
        for (AnyLoc loc : sources) {
            JsonObject sourceObj = new JsonObject();
            sourceObj.addProperty("projectKey", loc.getProjectKey());
            sourceObj.addProperty("id", loc.getId());
            sourcesArray.add(sourceObj);
        }
        initialData.add("sources", sourcesArray);
        initialData.add("recipeUpdateOptions", recipeUpdateOptions);
        initialData.add("excludedRecipes", JSON.toJsonElement(excludedRecipes));
        this.tool = new PropagateSchemaTool(authCtx, projectKey, initialData);
    }
    
    /**
     * Wraps propagate(rebuild) in a future thread owned by this authCtx, so it runs with
     * openToolInFlow true and autoMarkAsOK false.
     */
    public FutureResponse<InfoMessage.InfoMessages> propagateAsync(boolean rebuild) throws Exception {
        AutomaticPropagateThread ft = new AutomaticPropagateThread(authCtx, rebuild);
        return futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){});
    }

    
    /**
     * Uses the defaults: the tool is opened in the flow on failure, and uncheckable recipes are
     * not auto-marked as OK.
     */
    public InfoMessage.InfoMessages propagate(boolean rebuildStuff) throws Exception {
        return propagate(rebuildStuff, true, false);
    }
    
    public InfoMessage.InfoMessages propagate(boolean rebuildStuff, boolean openToolInFlow, boolean autoMarkAsOK) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        PropagateSchemaTool.UpdateOptions updateOptions = new PropagateSchemaTool.UpdateOptions();
        // rebuildStuff drives both rebuild flags together; expensive checks are always on and
        // recheckAll is always off.
        updateOptions.alwaysRebuildInputOfRecipesUsuallyComputingOutputSchemaBasedOnData = rebuildStuff;
        updateOptions.alwaysRebuildOutputOfRecipesUsuallyComputingOutputSchemaAtRuntime = rebuildStuff;
        updateOptions.performExpensive = true;
        updateOptions.recheckAll = false;
        JsonObject lastSummary = null;

        // The progress total is the node count of the flow state before the first update; each
        // pass reports how many nodes are in a finished state.
        try (FutureProgress.AutocloseableFutureProgressState futureState = FutureProgress.pushAutoCloseableState("Propagating schema", tool.getFlowState(new JsonObject()).stateByNode.size(), FutureProgressState.StateUnit.NONE)) {
            Set<String> todo = Sets.newHashSet();
            do {
                tool.update(JSON.toJsonObject(updateOptions));
                PropagateSchemaTool.PropagateSchemaToolState state = tool.getFlowState(new JsonObject());
                // Stall guard: if an update gives the same summary as the previous pass, nothing
                // moved, so the loop breaks normally instead of spinning forever.
                if (lastSummary != null && JSON.jsonEquals(lastSummary, state.summary)) {
                    logger.warn("Unable to progress in the propagation");
                    //Stop trying to progress
                    break;
                }
                lastSummary = state.summary;
                int done = 0;
                todo.clear();

                Map<String, PropagateSchemaTool.NodeState> rebuilds = Maps.newHashMap();
                Map<String, PropagateSchemaTool.NodeState> updates = Maps.newHashMap();
                for (Map.Entry<String, PropagateSchemaTool.NodeState> e : state.stateByNode.entrySet()) {
                    PropagateSchemaTool.NodeState nodeState = e.getValue();
                    // UNCHECKED nodes only keep the loop going, NOK nodes carry an update solution
                    // to apply, and any other state not listed below counts as done.
                    switch (nodeState.state) {
                        case DATASET_NEEDS_REBUILD:
                            rebuilds.put(e.getKey(), nodeState);
                            todo.add(e.getKey());
                            break;
                        case UNCHECKED:
                            todo.add(e.getKey());
                            break;
                        case NOK:
                            updates.put(e.getKey(), nodeState);
                            todo.add(e.getKey());
                            break;
                        // An uncheckable recipe is rebuilt if the tool says so; otherwise a
                        // runnable one is forced OK when it is listed in markAsOkRecipes or
                        // autoMarkAsOK is set; any other case throws and ends the whole
                        // propagation.
                        case UNCHECKABLE: {
                            // The node's full id resolves to a location whose id is used as the
                            // recipe name.
                            String recipeName = DatasetLocUtils.DatasetLoc.resolveFull(nodeState.fullId).getId();
                            if (nodeState.recipeShouldProbablyBeRebuilt) {
                                rebuilds.put(e.getKey(), nodeState);
                            } else if (nodeState.runnable && (markAsOkRecipes.contains(recipeName) || autoMarkAsOK)) {
                                logger.info("uncheckable " + nodeState.fullId +  " but mark as ok");
                                tool.forceMarkRecipeOK(recipeName, false);
                            } else {
                                throwRecipeCheckFailedError(nodeState, recipeName);
                            }
                            break;
                        }
                        // Unlike the uncheckable case, autoMarkAsOK is ignored here, so only
                        // recipes listed in markAsOkRecipes can be forced OK after a failed check.
                        case FAILED_CHECK:{
                            String recipeName = DatasetLocUtils.DatasetLoc.resolveFull(nodeState.fullId).getId();
                            if (nodeState.runnable && markAsOkRecipes.contains(recipeName)) {
                                logger.info("failed to check " + nodeState.fullId +  " but mark as ok");
                                tool.forceMarkRecipeOK(recipeName, false);
                            } else {
                                throwRecipeCheckFailedError(nodeState, recipeName);
                            }
                            break;
                        }
                        default:
                            done++;
                            break;
                    }
                }
                futureState.set(done);
                // Updates take priority: when a pass has both, the rebuilds are not run now, and
                // the nodes that still need them are sorted again on the next pass.
                if (!updates.isEmpty()) {
                    logger.info("Auto-propagation  has updates to perform: " + JSON.log(updates));
                    // All schema changes of the pass are written in one transaction with a single
                    // commit at the end; an exception first leaves the block without reaching
                    // commit.
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                        for (Map.Entry<String, PropagateSchemaTool.NodeState> update : updates.entrySet()) {
                            PropagateSchemaTool.NodeState nodeState = update.getValue();
                            RecipeSchemaService.RecipeSchemaAutoupdateResult actions = nodeState.updateSolution;
                            logger.info("Recipe autoupdate result: " + JSON.log(actions));
                            // The recipe is saved only when the autoupdate result carries a
                            // changed recipe.
                            if (actions.updatedRecipe != null) {
                                recipeSaveService.save(authCtx, projectKey, actions.updatedRecipe, actions.updatedPayload);
                            }
                            for (RecipeSchemaService.ComputableSchemaAutoupdateResult computableUpdate: actions.computables) {
                                // Only DATASET computables get their new schema saved here; other
                                // computable types in the result are passed over.
                                if (computableUpdate.type == FlowComputable.FCType.DATASET) {
                                    Dataset ds = datasetAccessService.getMandatory(projectKey, computableUpdate.datasetName);
                                    ds.setSchema(computableUpdate.newSchema);
                                    datasetSaveService.saveWithoutEvents(projectKey, computableUpdate.datasetName, ds.serialize(), authCtx);
                                }
                            }
                        }
                        t.commit("Accept schema propagation changes");
                    }
                } else if (!rebuilds.isEmpty()) {
                    // Builds one recursive build job that covers every rebuild needed in this
                    // pass.
                    JobDef def = new JobDef();
                    VariablesContext vc = variablesService.getForProject(projectKey);
                    String jobId;
                    try (Transaction t = transactionService.beginRead()){
                        def.projectKey = projectKey;
                        for (Map.Entry<String, PropagateSchemaTool.NodeState> rebuild : rebuilds.entrySet()) {
                            PropagateSchemaTool.NodeState nodeState = rebuild.getValue();
                            // For a runnable node, each successor's location becomes a job output;
                            // otherwise the node's own location is the output.
                            if (nodeState.runnable) {
                                GraphNode node = tool.getNode(nodeState.fullId);
                                for (GraphNode s : node.getSuccessors()) {
                                    AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(s.getFullId());
                                    // The partition comes from getPartition, which is either an
                                    // explicit value for this dataset, values for its dimensions,
                                    // or NP.
                                    JobDef.JobOutput output = new JobDef.JobOutput(loc.getProjectKey(), loc.getId(), getPartition(loc));
                                    def.outputs.add(output);
                                }
                            } else {
                                AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(nodeState.fullId);
                                JobDef.JobOutput output = new JobDef.JobOutput(loc.getProjectKey(), loc.getId(), getPartition(loc));
                                def.outputs.add(output);
                            }
                        }
                        // Expands outputs that target an in-place partition, using the project's
                        // variables.
                        def.expandInPlaceOutputsTargetPartition(vc);
                        def.type = JobDef.JobType.RECURSIVE_BUILD;
                        def.refreshHiveMetastore = true;
                        def.initiationTimestamp = System.currentTimeMillis();
                        def.triggeredFrom = JobDef.JobTriggerType.SCHEDULER;
                        def.initiator = authCtx.getIdentifier();
                        // The job is started inside a read transaction, but the wait below happens
                        // after that transaction is closed.
                        jobId = flowExecutionService.startJob(def, authCtx);
                    }
                    // Blocks until the job ends; any final state other than DONE is turned into an
                    // error that contains the job's error message.
                    EnhancedSerializedJobStatus status = flowExecutionService.waitUntilFinished_NT(projectKey, jobId);
                    JobState jobState = status.baseStatus.state;
                    if (jobState != JobState.DONE) {
                        throw new CodedException(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Rebuilding failed: " + status.errorMessage);
                    }
                    // After a successful build the tool is told what happened so the next update
                    // can move on: datasets are marked as rebuilt, and uncheckable recipes are
                    // forced OK with true. These are the only two states that are put into
                    // rebuilds.
                    for (Map.Entry<String, PropagateSchemaTool.NodeState> rebuild : rebuilds.entrySet()) {
                        PropagateSchemaTool.NodeState nodeState = rebuild.getValue();
                        AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(nodeState.fullId);
                        if (nodeState.state == PropagateSchemaTool.State.DATASET_NEEDS_REBUILD) {
                            tool.markDatasetAsBeingRebuilt(loc.getId());
                        } else if (nodeState.state == PropagateSchemaTool.State.UNCHECKABLE) {
                            tool.forceMarkRecipeOK(loc.getId(), true);
                        } else {
                            throw new Error("unreachable");
                        }
                    }
                }
            } while (!todo.isEmpty());
        } catch (Exception e) {
            // On any failure the tool, with its current state, is optionally made the active flow
            // tool; if that fails, the failure is only logged, and the original exception is
            // always rethrown.
            if (openToolInFlow) {
                try {
                    SpringUtils.getBean(FlowToolsService.class).makeToolActive(authCtx, projectKey, "PROPAGATE_SCHEMA", initialData, tool);
                } catch (Exception e2) {
                    logger.warn("Failed to set auto-propagation tool as the active one", e2);
                }
            }
            throw e;
        }
        
        
        
        ret.summarize();
        return ret;
    }

    private static Logger logger = Logger.getLogger("dip.schema.propagate");

    /**
     * Adds uncheckableReason when it is not blank, otherwise the check failure's message, e.g.
     * "Failed check, cannot propagate schema in recipe 'r1': some reason".
     */
    private void throwRecipeCheckFailedError(PropagateSchemaTool.NodeState nodeState, String name) throws CodedException {
        String message = "Failed check, cannot propagate schema in recipe '" + name + "'";
        if (StringUtils.isNotBlank(nodeState.uncheckableReason)) {
            message = message + ": " + nodeState.uncheckableReason;
        } else if (nodeState.checkFailure != null) {
            message = message + ": " + nodeState.checkFailure.message;
        }
                        
        throw new CodedException(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY, message);
    }

    /**
     * An explicit entry in partitionByComputable wins. Otherwise, for a partitioned dataset, the
     * dimension values from partitionByDim are joined with '|', with an empty string for a missing
     * dimension; e.g. dims [day, country] with only day set to d1 give "d1|". Anything else gets
     * "NP".
     */
    private String getPartition(AnyLoc loc) throws IOException {
        if (partitionByComputable.containsKey(loc.getId())) {
            return partitionByComputable.get(loc.getId());
        } else {
            // The node is looked up by the location's full name, while the override map above is
            // keyed by id.
            GraphNode node = tool.getNode(loc.getFullName());
            if (node instanceof FlowPartitionable) {
                Partitionable partitioned = ((FlowPartitionable)node).getPartitioned(datasetsDAO);
                PartitioningScheme scheme = partitioned.getPartitioningSchema();
                if (scheme != null && scheme.isPartitioned()) {
                    List<String> chunks = Lists.newArrayList();
                    for (String name : scheme.getDimensionNames()) {
                        chunks.add(StringUtils.defaultIfEmpty(partitionByDim.get(name),""));
                    }
                    return Joiner.on("|").join(chunks);
                }
            }
            return "NP";
        }
    }

    /**
     * Keeps the propagation state between passes and between calls.
     */
    private final PropagateSchemaTool tool;
    private final String projectKey;

    private final AuthCtx authCtx;

    /**
     * Partition value for each dimension name, used when no per-dataset value is given.
     */
    private final Map<String, String> partitionByDim;

    /**
     * Full partition spec keyed by dataset id, which overrides the per-dimension values.
     */
    private final Map<String, String> partitionByComputable;

    private final JsonObject initialData;
    
    /**
     * Recipe names that may be forced OK when they are uncheckable or fail their check.
     */
    private final Set<String> markAsOkRecipes;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private RecipeSaveService recipeSaveService;
    
    @Autowired
    private FlowExecutionService2 flowExecutionService;
    
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private VariablesService variablesService;
    
    /**
     * Background future that runs propagate for its owner and names the run after the tool's
     * starting locations.
     */
    private class AutomaticPropagateThread extends SimpleFutureThread<InfoMessage.InfoMessages> {

        private final boolean rebuild;

        public AutomaticPropagateThread(AuthCtx owner, boolean rebuild) {
            super(owner);
            this.rebuild = rebuild;
        }

        @Override
        protected InfoMessage.InfoMessages compute() throws Exception {
            return propagate(rebuild);
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "propagate-schema";
            // Lists the full names of the starting locations, separated by commas.
            fp.displayName = "Propagate schema changes from " + tool.getStartingLocs().stream().map(AnyLoc::getFullName).collect(Collectors.joining(", "));
            return fp;
        }


    }
    
}
