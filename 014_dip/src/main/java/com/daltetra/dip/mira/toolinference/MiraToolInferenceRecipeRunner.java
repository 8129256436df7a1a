/*
 * Runs the tool-inference recipe as a job activity. setPayload parses the payload, and init checks
 * the Agent Management mode and validates the parameters. run builds a RunRequest from the job's
 * auth context, recipe input and source partitions, sends it through a privileged client and then
 * writes one output row per agent result. The Agent Management check is repeated in run, and the
 * injected DAO and auth service are used only in run and the write step.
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
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraToolInferencePrivilegedClient;
import com.daltetra.dip.utils.JSON;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class MiraToolInferenceRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {
    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;
    /**
     * Field-injected, so it is not available in the constructor.
     */
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private JobAuthCtxService authCtxService;
    /**
     * Defaults stay in use if setPayload is never called; init still validates them.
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
        // Replaces the defaults completely, so fields missing from the JSON get the class
        // defaults.
        params = JSON.parse(payload, MiraToolInferenceRecipePayloadParams.class);
    }

    @Override
    public void init() throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Throws before run when historyDays is not positive or when only one of infra and agent
        // is set.
        params = MiraToolInferenceRecipeSupport.sanitizeParams(params, recipe.getProjectKey());
    }

    @Override
    public void run() throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authCtxService.getAuthCtx();
        SerializedRecipe.RecipeInput input = recipe.getModel().getSingleInput("main");
        MiraToolInferenceProtocol.RunRequest request = new MiraToolInferenceProtocol.RunRequest();
        request.authCtxIdentifier = authCtx.getIdentifier();
        request.recipeProjectKey = recipe.getProjectKey();
        request.inputDatasetFullId = input.getLoc(recipe.getProjectKey()).getFullName();
        request.infraName = params.infraName;
        request.agentId = params.agentId;
        // Partition IDs of the single source dataset, so only the partitions selected for this job
        // are processed.
        request.selectedPartitions = subgraph.getSourcePartitions(subgraph.getSingleSourceDataset()).stream().map(Partition::id).toList();
        request.runtimeConfig = GenericSimpleAgentLoop.RuntimeConfig.newAIServices();
        request.historyDays = params.historyDays;
        // A fresh random ID is created for each run.
        request.operationId = UUID.randomUUID().toString();

        MiraToolInferenceProtocol.RunResult result;
        // The client is closed before any output is written, so a write failure cannot leave it
        // open.
        try (MiraToolInferencePrivilegedClient client = new MiraToolInferencePrivilegedClient()) {
            result = client.run(request);
        }
        writeResult_T(authCtx, result);
    }

    @Override
    public void notifyBeforeAborting() {
    }

    /**
     * Uses the recipe's configured write mode and the fixed output schema, so the row columns must
     * match computeOutputSchema exactly.
     */
    private void writeResult_T(AuthCtx authCtx, MiraToolInferenceProtocol.RunResult result) throws Exception {
        FlowDataset outputFlowDataset = subgraph.getSingleTargetDataset();
        Dataset output = outputFlowDataset.getMandatory(datasetsDAO);
        Partition partition = subgraph.getTargetPartition(outputFlowDataset);
        Output.WriteMode writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();
        StreamColumnFactory columnFactory = new StreamColumnFactory(MiraToolInferenceRecipeSupport.computeOutputSchema());
        StreamRowFactory rowFactory = new StreamRowFactory();

        // Closing the writer through try-with-resources ends the write even if appending a row
        // throws.
        try (DatasetWriter writer = DatasetWriter.build(authCtx, output, partition, activity.warnContext, writeMode, null, columnFactory)) {
            for (MiraToolInferenceProtocol.AgentResult agent : result.agents) {
                Row row = rowFactory.row();
                // Column lookups use the names from computeOutputSchema; a renamed column there
                // must be renamed here too.
                row.put(columnFactory.column("infra_name"), agent.infraName);
                row.put(columnFactory.column("agent_id"), agent.agentId);
                row.put(columnFactory.column("rows_scanned"), agent.rowsScanned);
                row.put(columnFactory.column("tool_calls_seen"), agent.toolCallsSeen);
                row.put(columnFactory.column("unique_tools_seen"), agent.uniqueToolsSeen);
                row.put(columnFactory.column("tools_created"), agent.toolsCreated);
                row.put(columnFactory.column("tools_updated"), agent.toolsUpdated);
                row.put(columnFactory.column("started_on"), agent.startedOn);
                row.put(columnFactory.column("finished_on"), agent.finishedOn);
                row.put(columnFactory.column("status"), agent.status);
                writer.appendRow(row);
            }
        }
    }
}
