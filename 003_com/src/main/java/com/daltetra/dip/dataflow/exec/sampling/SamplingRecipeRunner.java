/*
 * Runs one sample/filter job. The constructor captures the activity and its recipe, and setPayload
 * parses the JSON payload into a filter. init validates one input and one output, applies pre-run
 * schema propagation, loads both datasets and the params, then picks and configures an executor.
 * run only delegates to that executor. The engine comes from the status computer's selected
 * SQL-based engine, with a Spark fallback when no engine was set explicitly; the "DSS" engine goes
 * to a container, a parallel file-system executor or a single-thread one. init must precede run,
 * and abort or extra runnables are forwarded only when the executor supports them.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.WithAdditionalRunnables;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SamplingRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, WithAdditionalRunnables, AbortableRecipeRunner, ContainerizedDSSEngineAble {
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    protected JobAuthCtxService authCtxService;

    @Autowired
    protected SamplingRecipeService service;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private final JobActivity activity;
    private final FlowRecipe recipe;
    /**
     * Null until init; getRunnables before init therefore sees no executor and returns an empty
     * list.
     */
    private SamplingRecipeExecutor executor;
    private Dataset inputDS;
    private Dataset outputDS;
    /**
     * Set only by setPayload; it stays null if no payload was given and propagation returned none.
     */
    private FilterDesc filterDesc;
    private SamplingRecipeMeta.SamplingRecipeParams params;
    private String payload;
    /**
     * Set by setIsRunningInContainer and passed to the CDE checker when choosing between container
     * and local stream execution.
     */
    private boolean isRunningInContainer;

    /**
     * Shared by the SQL, Spark, Impala and Hive executors; params and filterDesc are read when SQL
     * is generated, so values set in init are seen even though params is null at construction.
     */
    private SQLGenerator sqlGenerator = new SQLGenerator() {
        @Override
        public String generateSQL(SQLDialect dialect) throws IOException {
            return service.generateSQL(activity, dialect, params.selection, filterDesc, params.engineParams);
        }
    };

    /**
     * Throws ClassCastException if the activity's subgraph is not a RecipeRunnableSubgraph.
     */
    public SamplingRecipeRunner(JobActivity activity) {
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.activity = activity;
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD " + payload);
        this.payload = payload;
        // Re-parses the filter from the payload against the recipe model on each call, replacing
        // any earlier filter.
        this.filterDesc = service.loadParams(payload, recipe.getModel());
    }

    @Override
    public void init() throws Exception {
        recipe.validateExactly1Source();
        recipe.validateExactly1Target();

        PreRunSchemaPropagationHandler propagationHandler = new PreRunSchemaPropagationHandler(activity, recipe);
        // Propagation may return a new recipe and payload; the payload and its parsed filter are
        // replaced only when one came back.
        SerializedRecipe.SerializedRecipeAndPayload srp = propagationHandler.propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        FlowDataset inputFD = GraphUtils.getSingleSource(recipe);
        FlowDataset outputFD = GraphUtils.getSingleTarget(recipe);

        // Both datasets are needed before getExecutor, which builds dataset handlers from them on
        // the stream path.
        inputDS = inputFD.getMandatory(datasetsDAO);
        outputDS = outputFD.getMandatory(datasetsDAO);

        params = RecipeRegistry.getParamsAs(activity, SamplingRecipeMeta.SamplingRecipeParams.class);
        // Write mode comes from the output role "main".
        Output.WriteMode writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();

        // Filter and selection are set on the executor before its init, which receives the
        // activity and write mode.
        executor = getExecutor();
        logger.info("Using executor: " + executor.getClass().getName());
        executor.setFilter(filterDesc);
        executor.setSelection(params.selection);
        executor.init(activity, writeMode);
    }

    private SamplingRecipeExecutor getExecutor() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        // Status is computed from the current payload, ignoring partitions, to learn which engines
        // are available.
        SamplingRecipeStatusComputer sc = new SamplingRecipeStatusComputer(recipe.getModel(), payload);
        SamplingRecipeStatusComputer.SamplingRecipeStatus status = sc.fastStatusIgnorePartitions(authCtx);

        RecipeEngineStatus engineToUse = status.getSelectedSQLBasedEngine();
        logger.info("Selected engine type: " + engineToUse.label);

        // Example: engineType null and Spark selected means ServiceUtils may swap in another
        // engine from status.engines; with engineType "SPARK" stored explicitly, Spark is kept.
        if (params.engineType == null && engineToUse.type.equals("SPARK")) {
            engineToUse = ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(), recipe.getType(), status.engines, engineToUse);
        }
        // The engine type is recorded on the activity summary before the selectability check, so a
        // failing run still reports it.
        JobContext.getCurrentActivitySummary().engineType = engineToUse.type;

        if (!engineToUse.isSelectable) {
            throw new CodedIOException(RecipeCodes.ERR_RECIPE_CANNOT_FIND_ENGINE, "There is no engine available to handle this combination of input and output datasets");
        }
        // Unknown engine types end in IllegalArgumentException.
        switch (engineToUse.type) {
            case "SQL": return new SQLSamplingExecutor(sqlGenerator);
            case "SPARK": return new SparkSamplingExecutor(sqlGenerator, params.engineParams.sparkSQL);
            case "IMPALA": return new ImpalaSamplingExecutor(sqlGenerator, params.engineParams.impala);
            case "HIVE": return new HiveSamplingExecutor(sqlGenerator, params.engineParams.hive);
            case "DSS": return selectStreamExecutor();
            default: throw new IllegalArgumentException("No engine selected");
        }
    }

    /**
     * Checks for a container config first; only when none is returned does it pick between the two
     * local stream executors.
     */
    private SamplingRecipeExecutor selectStreamExecutor() throws Exception {
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer,
                authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        if (containerConfig != null) {
            logger.info("Run in container");
            return new ContainerizedSamplingExecutor(recipe, activity, containerConfig);
        } else {
            logger.info("Selecting stream executor");
            // Handlers are opened only to ask about parallel read and write support and are closed
            // before the chosen executor runs.
            try (DatasetHandler inputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), inputDS);
                 DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDS)) {
                DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
                if (inputMeta.isFS()) {
                    // An input counts as repeating only if it has a file-system config whose
                    // variable expansion loop is enabled.
                    boolean inputIsRepeating = inputDS.getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig &&
                            inputDS.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).variablesExpansionLoopConfig.isEnabled();
                    logger.info("Input is repeating: " + inputIsRepeating);
                    // Example: a file-system input with no loop that reads and writes in parallel,
                    // with a null or FULL selection, gets FSToAnySamplingExecutor with
                    // dssEngineMaxThreads (4 by default); a non-full sampling method falls to the
                    // single-thread executor.
                    if (!inputIsRepeating && inputDatasetHandler.isParallelReadable() && outputDatasetHandler.isParallelWritable() &&
                            (params.selection == null || params.selection.samplingMethod == SamplingParam.SamplingMethod.FULL)) {
                        return new FSToAnySamplingExecutor(params.engineParams.dssEngineMaxThreads);
                    } else {
                        return new SingleThreadAnyToAnySamplingExecutor();
                    }
                } else {
                    return new SingleThreadAnyToAnySamplingExecutor();
                }
            }
        }
    }

    @Override
    public void run() throws Exception {
        executor.run();
    }

    @Override
    public void notifyBeforeAborting() {
        // Abort is forwarded only when the chosen executor supports it; otherwise nothing happens.
        if (executor instanceof AbortableRecipeRunner) {
            ((AbortableRecipeRunner) executor).notifyBeforeAborting();
        }
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        // A new empty list is returned when the executor adds no runnables.
        return executor instanceof WithAdditionalRunnables ? ((WithAdditionalRunnables) executor).getRunnables() : new ArrayList<>();
    }

    private static Logger logger = Logger.getLogger("dku.flow.sampling");
}
