/*
 * For one pipeline type (Spark, SQL or CDE), labels flow nodes with pipeline details: recipes
 * merged into the same pipeline share a display name, recipes get start and merge flags, and
 * virtualizable datasets are flagged. computeState first checks that this pipeline type is enabled
 * for the project and builds the project flow graph. It then computes, in memory, a job that
 * builds every terminal output, and walks that job's activity tree to find pipelined recipes.
 * After that it adds pipelineability flags and virtualizable datasets. The order of these steps
 * matters, because later steps update entries that earlier steps created.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.PipelineabilityEvaluator;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PipelinesView extends AbstractFlowTool.FlowView {
    
    @Autowired
    private ProjectsDAO projectsDAO;

    private PipelinesViewState state;
    /**
     * Maps pipeline subgraph ids to display names such as "Pipeline 1", numbered in the order they
     * are first met. It is reset on each computeState, so numbering restarts at 1.
     */
    private Map<String, String> pipelinesNamesCache;
    private final RecipePipelineHelper.PipelineType pipelineType;
    
    private static final String PIPELINES_NOT_ENABLED_ERROR_MESSAGE = "%s pipelines are not enabled in this project, go to the project settings to enable them";

    /**
     * A common base lets valueByNode hold both recipe and dataset entries.
     */
    abstract class PipelineNodeState {
        String pipelineId;
    }

    public class RecipePipelineState extends PipelineNodeState {
        public boolean allowMerge;
        public boolean allowStart;
    }

    public class DatasetPipelineState extends PipelineNodeState {
        /**
         * A dataset entry carries only this flag; its pipelineId is left null.
         */
        boolean virtualizable;
    }

    public class PipelinesViewState implements AbstractFlowTool.FlowState {
        Map<String, PipelineNodeState> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    public PipelinesView(AuthCtx authCtx, String projectKey, RecipePipelineHelper.PipelineType pipelineType) {
        super(authCtx, projectKey);
        this.pipelineType = pipelineType;
    }

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        if(state != null) {
            // preserve focus
            Collection<String> currentFocus = state.focused;
            computeState();
            state.focused = currentFocus;
        } else {
            computeState();
        }
        return state;
    }

    @Override
    public synchronized PipelinesViewState computeState() throws Exception {
        state = new PipelinesViewState();
        pipelinesNamesCache = new HashMap<>();
        try(Transaction tr = transactionService.beginRead()) {
            // Fails before any graph work if this pipeline type is disabled in the project
            // settings.
            checkPipelinesEnabled(projectsDAO.getOrNullUnsafe(projectKey), pipelineType);
            FutureProgressState.checkInterrupt();
            ProjectFlowGraph graph = new ProjectFlowGraph();
            graph.buildForProject(projectKey, false, false);
            // Runs before addNotPipelinedRecipes because addPipelinedRecipe replaces entries with
            // fresh objects. addRecipePipelineabilityInfo then updates those entries in place, so
            // the pipeline name and the flags both remain.
            computePipelinesAndAddRecipes(graph, pipelineType);
            addNotPipelinedRecipes(graph, pipelineType);
            addVirtualizableDatasets();
        }
        return state;
    }
    
    /**
     * Checks the matching merge setting and throws a formatted error naming the type. For example,
     * SPARK with mergeSparkPipelines false gives "Spark pipelines are not enabled in this project,
     * ...". Only these three types are checked.
     */
    static void checkPipelinesEnabled(SerializedProject sp, RecipePipelineHelper.PipelineType pipelineType) throws InterruptedException {
        FutureProgressState.checkInterrupt();
        if (pipelineType == RecipePipelineHelper.PipelineType.SPARK && !sp.settings.flowBuildSettings.mergeSparkPipelines) {
            throw ErrorContext.iaef(PIPELINES_NOT_ENABLED_ERROR_MESSAGE, "Spark");
        }
        if (pipelineType == RecipePipelineHelper.PipelineType.SQL && !sp.settings.flowBuildSettings.mergeSqlPipelines) {
            throw ErrorContext.iaef(PIPELINES_NOT_ENABLED_ERROR_MESSAGE, "SQL");
        }
        if (pipelineType == RecipePipelineHelper.PipelineType.CDE && !sp.settings.flowBuildSettings.mergeCdePipelines) {
            throw ErrorContext.iaef(PIPELINES_NOT_ENABLED_ERROR_MESSAGE, "CDE");
        }
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if(state == null) {
            computeState();
        }
        if(focused == null) {
            state.focused = new HashSet();
        } else {
            state.focused = focused;
        }
    }

    private void addNotPipelinedRecipes(FlowGraph graph, RecipePipelineHelper.PipelineType pipelineType) throws DKUSecurityException, InterruptedException {
        PipelineabilityEvaluator spe = new PipelineabilityEvaluator(pipelineType);
        for (FlowRecipe fr : graph.recipes) {
            FutureProgressState.checkInterrupt();
            PipelineabilityEvaluator.Pipelineability p = spe.isPipelineable(fr, authCtx);
            // The result is compared by identity with the shared NOT_PIPELINEABLE instance. Such
            // recipes get no new entry, but any entry created earlier for a pipelined recipe
            // stays.
            if (p != PipelineabilityEvaluator.NOT_PIPELINEABLE) { // add recipe only if it has some pipelineability info
                addRecipePipelineabilityInfo(fr, p);
            }
        }
    }

    private void addVirtualizableDatasets() throws IOException, InterruptedException {
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            FutureProgressState.checkInterrupt();
            try {
                // An exception while reading one dataset's flow options is logged and that dataset
                // is skipped.
                if(sd.flowOptions.virtualizable) {
                    addVirtualizableDataset(sd.name);
                }
            } catch(Exception e) {
                logger.info("Failed to get dataset settings", e);
            }
        }
    }

    private String getPipelineName(String pipelineId){
        if(!pipelinesNamesCache.containsKey(pipelineId)){
           // The number is the cache size plus one, so the first new id becomes "Pipeline 1" and
           // the second becomes "Pipeline 2". The numbering therefore follows the order of the
           // processActivity walk.
           int idx = pipelinesNamesCache.size() + 1;
           pipelinesNamesCache.put(pipelineId, "Pipeline "+idx);
        }
        return pipelinesNamesCache.get(pipelineId);
     }

    private void computePipelinesAndAddRecipes(FlowGraph graph, RecipePipelineHelper.PipelineType pipelineType) throws Exception  {
        JobDef jobDef = makeJobDef(graph);
        // The job is computed for the chosen pipeline type, and only its top-level activity tree
        // is used.
        Job fakeJob = new PipelinesViewFakeJobComputer(authCtx, jobDef, graph).compute(pipelineType);
        processActivity(fakeJob.topLevelActivity);
    }

    /**
     * A depth-first walk over the activity tree. Each pipeline subgraph records all of its recipe
     * activities, root included, under the subgraph's id; the walk then recurses into
     * dependencies. An activity reached along several paths is visited each time, and each visit
     * rewrites the same entry with the same name.
     */
    private void processActivity(JobActivity root) throws InterruptedException {
        RunnableSubgraph subgraph = root.getSubgraph();
        if (subgraph instanceof AbstractPipelineRunnableSubgraph) {
            AbstractPipelineRunnableSubgraph pipelineSubgraph = (AbstractPipelineRunnableSubgraph) subgraph;
            for (JobActivity includedActivity : pipelineSubgraph.getAllIncludedActivitiesWithRoot()) {
                FutureProgressState.checkInterrupt();
                if (includedActivity.getSubgraph() instanceof RecipeRunnableSubgraph) {
                    RecipeRunnableSubgraph includedSubgraph = (RecipeRunnableSubgraph) includedActivity.getSubgraph();
                    addPipelinedRecipe(includedSubgraph.getRecipe(), pipelineSubgraph.id());
                }
            }
        }
        for (JobActivity activity : root.dependencies) {
            processActivity(activity);
        }
    }

    private void addRecipePipelineabilityInfo(FlowRecipe fr, PipelineabilityEvaluator.Pipelineability p) {
        String nodeId = GraphIds.forRecipe(fr);
        RecipePipelineState val;
        if (state.valueByNode.containsKey(nodeId)) {
            // Recipe node ids are written only here and in addPipelinedRecipe, both with
            // RecipePipelineState, so this cast holds for existing entries.
            val = (RecipePipelineState) state.valueByNode.get(nodeId);
        } else {
            val = new RecipePipelineState();
        }
        // Only the flags change; a pipelineId set earlier by addPipelinedRecipe is kept.
        val.allowStart = p.start;
        val.allowMerge = p.merge;
        state.valueByNode.put(nodeId, val);
    }
    
    private void addPipelinedRecipe(FlowRecipe fr, String pipelineId) {
        RecipePipelineState val = new RecipePipelineState();
        String nodeId = GraphIds.forRecipe(fr);
        // The stored pipelineId is the display name from the cache, not the raw subgraph id.
        val.pipelineId = getPipelineName(pipelineId);
        state.valueByNode.put(nodeId, val);
    }

    private void addVirtualizableDataset(String name) {
        DatasetPipelineState val = new DatasetPipelineState();
        val.virtualizable = true;
        String nodeId = GraphIds.forDataset(projectKey, name);
        state.valueByNode.put(nodeId, val);
   }

    /**
     * The outputs are terminal nodes: datasets, saved models, evaluation stores and folders that
     * have predecessors but no successors. For example, in A -> r1 -> B -> r2 -> C only C is an
     * output; A is excluded because nothing feeds it. Each output is identified by the id resolved
     * from its full id, under this view's project key.
     */
    private JobDef makeJobDef(FlowGraph graph) {
        JobDef def = new JobDef();
        def.id = "Fake"; //Job is never persisted
        def.name = "Fake";
        def.projectKey = projectKey;
        def.type = JobDef.JobType.RECURSIVE_FORCED_BUILD;
        for (FlowDataset fd : graph.datasets.values()) {
            if(!fd.getPredecessors().isEmpty() && fd.getSuccessors().isEmpty()) {
                String name = AnyLoc.resolveFull(fd.getFullId()).getId();
                def.outputs.add(new JobDef.JobOutput(projectKey, name, null));
            }
        }
        for(FlowSavedModel sfm : graph.models.values()) {
            if(!sfm.getPredecessors().isEmpty() && sfm.getSuccessors().isEmpty()) {
                String name = AnyLoc.resolveFull(sfm.getFullId()).getId();
                def.outputs.add(new JobDef.JobOutput(projectKey, name, null));
            }
        }
        for(FlowModelEvaluationStore fmes : graph.evaluationStores.values()) {
            if(!fmes.getPredecessors().isEmpty() && fmes.getSuccessors().isEmpty()) {
                String name = AnyLoc.resolveFull(fmes.getFullId()).getId();
                def.outputs.add(new JobDef.JobOutput(projectKey, name, null));
            }
        }
        for(FlowManagedFolder fmf : graph.folders.values()) {
            if(!fmf.getPredecessors().isEmpty() && fmf.getSuccessors().isEmpty()) {
                String name = AnyLoc.resolveFull(fmf.getFullId()).getId();
                def.outputs.add(new JobDef.JobOutput(projectKey, name, null));
            }
        }
        return def;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.pipelines");
}
