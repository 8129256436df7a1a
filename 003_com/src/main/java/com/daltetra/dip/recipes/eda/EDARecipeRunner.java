/*
 * Base runner for EDA recipes. It runs a computation on a Python kernel over the single source
 * dataset, then lets the subclass write the outputs. The constructor parses the params and
 * autowires the services. init() must run before run(), because it resolves the auth context,
 * payload, source dataset and partitions. run() builds the plan and selection, detaches the write
 * transaction while the kernel works, and reattaches it only while writeOutputs runs.
 * notifyBeforeAborting may be called from another thread and stops the kernel through the shared
 * edaRunner field.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class EDARecipeRunner<T extends RecipePayloadParams>
        implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {
    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.eda");

    /**
     * This field and the other autowired fields are injected by the SpringUtils call in the
     * constructor and are null before it.
     */
    @Autowired
    private VariablesService variablesService;
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    protected JobAuthCtxService authCtxService;
    @Autowired
    protected SingleWriteTransactionTransactionService singleWTxService;

    protected final JobActivity activity;
    protected final RecipeRunnableSubgraph subgraph;
    protected final FlowRecipe recipe;
    protected final EDARecipeParams recipeParams;

    /**
     * sourceDs and sourcePartitions are set in init() and are read by getDatasetSelection and by
     * subclasses during run().
     */
    protected Dataset sourceDs;
    private List<Partition> sourcePartitions;

    /**
     * Set by setPayload, and replaced in init() when schema propagation returns a newer payload.
     */
    protected T payloadParams;

    private AuthCtx authCtx;

    /**
     * Written by the aborting thread and read by run(), hence volatile.
     */
    private volatile boolean abortSignalReceived = false;
    /**
     * Published by run() so that notifyBeforeAborting can close the kernel; it stays null until
     * createEDARunner_NT returns.
     */
    private volatile ComputationRunner edaRunner;

    /**
     * ISO UTC time taken just before the transaction is reattached, so writeOutputs can stamp its
     * rows with it.
     */
    protected String computationTimestamp;

    private EDAKernelCreator kernelCreator;

    public EDARecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = this.subgraph.getRecipe();
        this.recipeParams = this.recipe.getModel().getParamsAs(EDARecipeParams.class);
        kernelCreator = new EDAKernelCreator();

        // Autowiring runs here so the injected services are available from init() on.
        SpringUtils.getInstance().autowire(this);

        activity.initStatus();
    }

    @VisibleForTesting
    void setKernelCreator(EDAKernelCreator kernelCreator) {
        this.kernelCreator = kernelCreator;
    }

    @Override
    public void setPayload(String payload) {
        this.payloadParams = parsePayload(payload);
    }

    protected abstract T parsePayload(String payload);


    @Override
    public void init() throws Exception {
        activity.setStatusMessage("Initializing");

        activity.fillSourceTotalSizes(datasetsDAO);

        authCtx = authCtxService.getAuthCtx();

        validateRecipe();

        PreRunSchemaPropagationHandler handler = new PreRunSchemaPropagationHandler(activity, recipe);
        // Propagation may return an updated recipe and payload; only a non-null payload overrides
        // the one set through setPayload.
        SerializedRecipe.SerializedRecipeAndPayload srp = handler.propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        // Fails with this message when neither setPayload nor propagation supplied a payload.
        Objects.requireNonNull(payloadParams, "Payload parameters must be set");
        NullChecker.checkObject(payloadParams);
        payloadParams.validate();

        // Relies on validateRecipe having enforced exactly one source.
        FlowDataset sourceFDs = this.subgraph.getSingleSourceDataset();
        this.sourceDs = sourceFDs.getMandatoryUnsafe(datasetsDAO);
        this.sourcePartitions = subgraph.getSourcePartitions(sourceFDs);
    }

    private StreamableDatasetSelection getDatasetSelection() {
        // The filter's variables are expanded against the project's variables. Partitions are
        // added only for a partitioned source, which gives the kernel the partition-filtered
        // selection it expects.
        var datasetSelection = (StreamableDatasetSelection) JSON.deepCopy(this.recipeParams.getDatasetSelection());
        VariablesContext vc = this.variablesService.getForProject(this.recipe.getProjectKey());
        FilterDescUtils.expand(datasetSelection.filter, vc);
        if (this.sourceDs.getPartitioningSchema().isPartitioned()) {
            datasetSelection.withSelectedPartitions(sourcePartitions);
        }
        return datasetSelection;
    }

    @Override
    public void run() throws Exception {
        activity.setStatusMessage("Filling job context");
        JobActivity.ActivityRunSummary summary = JobContext.getCurrentActivitySummary();
        summary.engineType = "DSS";

        // May return null. In that case the summary gets no container type and the kernel is built
        // with a null container config name.
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector()
                .select_autoTXN(authCtx, recipe.getProjectKey(), this.recipeParams.getContainerSelection());
        if (containerConfig != null) {
            summary.containerConfType = containerConfig.type.name();
        }

        // The plan and selection are built while the transaction is still attached.
        var computationPlan = getComputationPlan();
        var datasetSelection = getDatasetSelection();

        activity.setStatusMessage("Running the computation");

        // Detach the transaction from the thread before running the computation (that
        // can take a lot of time)
        singleWTxService.stashTheSingleTransaction();
        // Transaction pairing: stashed before this try, unstashed for writing, stashed again in
        // the inner finally, and unstashed in the outer finally. The thread therefore leaves run()
        // with the transaction attached whichever way it exits.
        try {
            edaRunner = this.kernelCreator.createEDARunner_NT(
                    authCtx, recipe.getProjectKey(), this.sourceDs, datasetSelection, containerConfig);
            // An abort that arrived while edaRunner was still null returned early without closing
            // anything. This check turns it into an abort, and the outer finally closes the new
            // runner.
            if (abortSignalReceived) {
                throw new ActivityAbortedException();
            }
            // The session stays open through writeOutputs so the subclass can read results from
            // it.
            try (ComputationResultSession session = edaRunner.computeAndOpenSession(computationPlan)) {
                var result = session.getComputationResult();
                // A failed result stops the run before any warning or output is written.
                requireAvailable(result);
                fillWarnings(result);

                activity.setStatusMessage("Writing output datasets");

                computationTimestamp = DKUDateUtils.isoFormatUTCNow();

                singleWTxService.unstashTheSingleTransaction();

                try {
                    writeOutputs(session);

                } finally {
                    // Make sure to detach the transaction
                    singleWTxService.stashTheSingleTransaction();
                }
            }
        } catch (Exception e) {
            // Once an abort is flagged, any error, typically caused by the runner being closed
            // under it, is logged and reported as ActivityAbortedException instead.
            if (abortSignalReceived) {
                logger.warn("Caught error while aborting", e);
                throw new ActivityAbortedException();
            } else {
                throw e;
            }
        } finally {
            // The isAlive check covers the case where notifyBeforeAborting already closed the
            // runner.
            if (edaRunner != null && edaRunner.isAlive()) {
                edaRunner.close();
            }

            // Reattach the transaction in case of failure
            singleWTxService.unstashTheSingleTransaction();
        }

        // Reached only when the computation and the writes succeeded.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    @Override
    public void notifyBeforeAborting() {
        // Make sure to not treat abort multiple concurrent abort requests multiple
        // times
        synchronized (this) {
            if (abortSignalReceived) {
                return;
            }
            abortSignalReceived = true;
        }

        try {
            // Reads the volatile field once so that the null check, the alive check and the close
            // all act on the same runner.
            ComputationRunner runner = edaRunner;
            if (runner == null) {
                // Cancel early
                return;
            }

            if (!runner.isAlive()) {
                // Done
                return;
            }

            // After this close, run() fails, sees abortSignalReceived in its catch and reports the
            // abort.
            runner.close();

        } catch (Exception e) {
            logger.error("Could not close the EDA runner", e);
        }
    }

    /**
     * Checks the recipe structure. Subclasses may override this method to perform
     * additional dataset configuration checks.
     */
    protected void validateRecipe() {
        // init() depends on this check, since it then takes the single source dataset.
        this.recipe.validateExactly1Source();
    }

    /**
     * True when at least one output is bound to the given role.
     */
    protected final boolean hasRecipeOutput(String role) {
        var outputs = this.recipe.getModel().getOutputsForRole(role);
        return !outputs.isEmpty();
    }

    /**
     * A failed result becomes an IllegalArgumentException carrying the engine's message.
     */
    private static void requireAvailable(ComputationResult result) {
        NullChecker.checkObject(result);
        if (result.isFailed()) {
            throw new IllegalArgumentException(String.format("Computation error: %s", result.asFailed().message));
        }
    }

    /**
     * Engine warnings and errors are both recorded as STATISTICS_ENGINE_ISSUE warnings on the
     * activity; neither one fails the run.
     */
    private void fillWarnings(ComputationResult result) {
        for (String warn : result.collectWarnings()) {
            activity.warnContext.addWarning(WarningsContext.WarningType.STATISTICS_ENGINE_ISSUE, warn, null);
        }

        for (String err : result.collectErrors()) {
            activity.warnContext.addWarning(WarningsContext.WarningType.STATISTICS_ENGINE_ISSUE, err, null);
        }
    }

    /**
     * The configured write mode of the role's single output is adjusted by
     * getWriteModeAfterDatasetCleanup for the target dataset and partition. A streamer built with
     * that mode is then returned as a ProcessorOutput.
     */
    protected final ProcessorOutput buildOutputDatasetWriter(String role, ColumnFactory cf) throws Exception {
        Output.WriteMode writeMode = this.recipe.getModel().getSingleOutput(role).getWriteMode();

        FlowDataset flowDataset = this.subgraph.getSingleTargetDatasetForRole(role);
        Dataset dataset = flowDataset.getMandatory(this.datasetsDAO);

        Partition partition = subgraph.getTargetPartition(flowDataset);
        writeMode = DatasetWriter.getWriteModeAfterDatasetCleanup(dataset, partition, writeMode, authCtx);

        var dsStreamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, dataset, partition,
                cf, this.activity.warnContext, writeMode);
        return dsStreamer.getAsOutput();
    }

    protected final ProcessorOutput buildMainOutputDatasetWriter(ColumnFactory cf)
            throws Exception {
        return buildOutputDatasetWriter("main", cf);
    }

    /**
     * Configure the computation that should be run on the EDA server based on the
     * recipe parameters.
     */
    protected abstract Computation getComputationPlan();

    /**
     * Write the resulting datasets after the computation has finished.
     */
    protected abstract void writeOutputs(ComputationResultSession session) throws Exception;
}
