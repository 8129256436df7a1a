/*
 * Runs a flow recipe that delegates tool inference to a privileged client and writes one output
 * row per agent result. The activity supplies the recipe and subgraph, a JSON payload fills the
 * parameters, and init sanitizes them against the recipe's project. run collects the caller
 * identity, input dataset, source partitions and parameters into a request, sends it, then streams
 * the returned agent results into the single target dataset partition.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraToolInferencePrivilegedClient;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;

public class MiraToolInferenceRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {
    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;

    /**
     * Both fields are injected by Spring after construction, so the constructor cannot use them.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private JobAuthCtxService authCtxService;

    /**
     * Starts as a default instance, so init and run work on defaults when no payload is set;
     * setPayload replaces the whole object.
     */
    private MiraToolInferenceRecipePayloadParams params = new MiraToolInferenceRecipePayloadParams();

    public MiraToolInferenceRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        params = JSON.parse(payload, MiraToolInferenceRecipePayloadParams.class);
    }

    @Override
    public void init() throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Sanitizes whatever params holds at this point, so a payload set after init reaches run
        // unsanitized.
        params = MiraToolInferenceRecipeSupport.sanitizeParams(params, recipe.getProjectKey());
    }

    @Override
    public void run() throws Exception {
        // Checked again here so run fails on its own even without a prior init.
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authCtxService.getAuthCtx();
        SerializedRecipe.RecipeInput singleInput = recipe.getModel().getSingleInput("main");

        MiraToolInferenceProtocol.RunRequest request = new MiraToolInferenceProtocol.RunRequest();
        request.authCtxIdentifier = authCtx.getIdentifier();
        request.recipeProjectKey = recipe.getProjectKey();
        request.inputDatasetFullId = singleInput.getLoc(recipe.getProjectKey()).getFullName();
        request.infraName = params.infraName;
        request.agentId = params.agentId;
        // Only partition ids of the single source dataset are sent, not Partition objects.
        request.selectedPartitions = subgraph.getSourcePartitions(subgraph.getSingleSourceDataset()).stream().map(Partition::id).toList();
        request.runtimeConfig = GenericSimpleAgentLoop.RuntimeConfig.newAIServices();
        request.historyDays = params.historyDays;
        // Each run gets a fresh operation id.
        request.operationId = MiraUtils.newId();

        MiraToolInferenceProtocol.RunResult result;
        // The client is closed even when run throws; in that case result stays unassigned and
        // nothing is written.
        try (MiraToolInferencePrivilegedClient client = new MiraToolInferencePrivilegedClient()) {
            result = client.run(request);
        }

        // Writing happens only after the client has been closed.
        writeResult_T(authCtx, result);
    }

    @Override
    public void notifyBeforeAborting() {
    }

    private void writeResult_T(AuthCtx authCtx, MiraToolInferenceProtocol.RunResult result) throws Exception {
        FlowDataset outputFlowDataset = subgraph.getSingleTargetDataset();
        Dataset outputDataset = outputFlowDataset.getMandatory(datasetsDAO);
        Partition outputPartition = subgraph.getTargetPartition(outputFlowDataset);
        // Write mode comes from the output role "main", the same role name used for the input.
        Output.WriteMode writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();
        // The column names used below are looked up by name, so they must match those produced by
        // computeOutputSchema.
        StreamColumnFactory columns = new StreamColumnFactory(MiraToolInferenceRecipeSupport.computeOutputSchema());
        StreamRowFactory rows = new StreamRowFactory();
        try (var writer = DatasetWriter.build(authCtx, outputDataset, outputPartition, activity.warnContext, writeMode, null, columns)) {
            // An empty agents list opens and closes the writer without appending any row.
            for (MiraToolInferenceProtocol.AgentResult agent : result.agents) {
                // Each agent gets a new row from the shared factory, filled with all ten columns
                // before it is appended.
                Row row = rows.row();
                row.put(columns.column("infra_name"), agent.infraName);
                row.put(columns.column("agent_id"), agent.agentId);
                row.put(columns.column("rows_scanned"), agent.rowsScanned);
                row.put(columns.column("tool_calls_seen"), agent.toolCallsSeen);
                row.put(columns.column("unique_tools_seen"), agent.uniqueToolsSeen);
                row.put(columns.column("tools_created"), agent.toolsCreated);
                row.put(columns.column("tools_updated"), agent.toolsUpdated);
                row.put(columns.column("started_on"), agent.startedOn);
                row.put(columns.column("finished_on"), agent.finishedOn);
                row.put(columns.column("status"), agent.status);
                writer.appendRow(row);
            }
        }
    }
}
