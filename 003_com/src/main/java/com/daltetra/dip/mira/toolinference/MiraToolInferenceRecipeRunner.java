/*
 * Runs the tool-inference recipe inside a job in a fixed order: the constructor binds the job
 * subgraph, setPayload replaces the default params, init checks the feature flag and sanitizes the
 * params, and run does the work. run builds a RunRequest from the auth context, the input dataset
 * and partitions, and the params, and sends it through a privileged client. It then overwrites the
 * target partition with one status row per returned agent. The params field is the only state
 * shared between these steps.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.MiraFeatureFlag;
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Server-side entrypoint for the tool-inference recipe. It gathers DSS settings and
 * partition selection, delegates the run to the privileged operation, then writes
 * one status row per surveyed agent.
 */
public class MiraToolInferenceRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {

    /**
     * The job activity provides the subgraph and the warning context used by the writer.
     */
    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private JobAuthCtxService authCtxService;

    /**
     * Defaults stay in place only when setPayload is never called.
     */
    private MiraToolInferenceRecipePayloadParams params = new MiraToolInferenceRecipePayloadParams();

    public MiraToolInferenceRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        // Status is initialised at construction, before any other lifecycle step.
        activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        // Replaces the params entirely, so fields missing from the JSON fall back to the class
        // defaults only as far as the JSON parser keeps them.
        this.params = JSON.parse(payload, MiraToolInferenceRecipePayloadParams.class);
    }

    @Override
    public void init() throws Exception {
        // Checked before anything else, so a disabled feature fails the job before any request is
        // built.
        MiraFeatureFlag.failIfDisabled();
        // run reads the sanitized params, so init must complete before run.
        params = MiraToolInferenceRecipeSupport.sanitizeParams(params, recipe.getProjectKey());
    }

    @Override
    public void run() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        // Resolves the role "main" declared in the recipe meta.
        SerializedRecipe.RecipeInput input = recipe.getModel().getSingleInput("main");
        MiraToolInferenceProtocol.RunRequest request = new MiraToolInferenceProtocol.RunRequest();
        request.authCtxIdentifier = authCtx.getIdentifier();
        request.recipeProjectKey = recipe.getProjectKey();
        // Sends the dataset's full name rather than a handle, so the privileged side resolves the
        // dataset itself.
        request.inputDatasetFullId = input.getLoc(recipe.getProjectKey()).getFullName();
        request.selectedPartitions = selectedInputPartitions();
        request.runtimeConfig = params.runtimeConfig;
        request.historyDays = params.historyDays;
        // A new UUID per run, so two runs never share an operation ID.
        request.operationId = UUID.randomUUID().toString();
        MiraToolInferenceProtocol.RunResult result;
        // try-with-resources closes the client even when the call throws, and then nothing is
        // written.
        try (MiraToolInferencePrivilegedClient client = new MiraToolInferencePrivilegedClient()) {
            result = client.run(request);
        }
        // Writing happens only after a result returned and the client has closed.
        writeResult(authCtx, result);
    }

    @Override
    public void notifyBeforeAborting() {
    }

    /**
     * Collects partition IDs in the subgraph's order; a non-partitioned input yields whatever
     * single partition the subgraph reports.
     */
    private List<String> selectedInputPartitions() {
        FlowDataset input = subgraph.getSingleSourceDataset();
        List<String> selectedPartitions = new ArrayList<>();
        for (Partition partition : subgraph.getSourcePartitions(input)) {
            selectedPartitions.add(partition.id());
        }
        return selectedPartitions;
    }

    private void writeResult(AuthCtx authCtx,
                             MiraToolInferenceProtocol.RunResult result) throws Exception {
        FlowDataset outputFlowDataset = subgraph.getSingleTargetDataset();
        Dataset outputDataset = outputFlowDataset.getMandatory(datasetsDAO);
        Partition outputPartition = subgraph.getTargetPartition(outputFlowDataset);
        // Each run replaces the target partition's contents instead of appending to them.
        Output.WriteMode writeMode = Output.WriteMode.OVERWRITE;
        // The column names used below must exist in this schema, the same one declared at recipe
        // creation.
        StreamColumnFactory columnFactory = new StreamColumnFactory(MiraToolInferenceRecipeSupport.computeOutputSchema());
        StreamRowFactory rowFactory = new StreamRowFactory();
        // The writer is closed, and its output finalised, when the loop ends or throws.
        try (DatasetWriter writer = DatasetWriter.build(authCtx, outputDataset, outputPartition, activity.warnContext, writeMode, null, columnFactory)) {
            // Exactly one row per agent result, in list order.
            for (MiraToolInferenceProtocol.AgentResult agentResult : result.agents) {
                Row row = rowFactory.row();
                row.put(columnFactory.column("infra_name"), agentResult.infraName);
                row.put(columnFactory.column("agent_id"), agentResult.agentId);
                row.put(columnFactory.column("rows_scanned"), agentResult.rowsScanned);
                row.put(columnFactory.column("tool_calls_seen"), agentResult.toolCallsSeen);
                row.put(columnFactory.column("unique_tools_seen"), agentResult.uniqueToolsSeen);
                row.put(columnFactory.column("tools_created"), agentResult.toolsCreated);
                row.put(columnFactory.column("tools_updated"), agentResult.toolsUpdated);
                row.put(columnFactory.column("started_on"), agentResult.startedOn);
                row.put(columnFactory.column("finished_on"), agentResult.finishedOn);
                row.put(columnFactory.column("status"), agentResult.status);
                writer.appendRow(row);
            }
        }
    }
}
