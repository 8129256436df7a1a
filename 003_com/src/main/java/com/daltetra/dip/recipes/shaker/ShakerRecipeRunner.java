/*
 * Runs a step script over one main input dataset into one output dataset, either by handing the
 * whole job to a containerized executor or by building local streaming runnables. init picks the
 * mode, applies the output write mode, then chooses a read strategy from the input handler's type:
 * an unsplit read over all partitions, a single-threaded or per-file parallel read for
 * stream-oriented inputs, an unsplit stream, or a row-oriented split. For each reader it builds a
 * SplitRunner whose processor pipeline sits between that reader and a dataset writer, and collects
 * the readers in runnables for getRunnables. onInterval sums progress from the listeners and
 * writers registered during init, and onEnd takes a last reading and closes the input handler.
 * setPayload must have run before init, which expands the parsed script.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.exec.PeriodicObserver;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.WithAdditionalRunnables;
import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.dataflow.exec.WithPullInputs;
import com.daltetra.dip.dataflow.exec.WithPushOutputs;
import com.daltetra.dip.dataflow.exec.stream.ParallelStreamControlRunnable;
import com.daltetra.dip.dataflow.exec.stream.ParallelStreamSlaveRunnable;
import com.daltetra.dip.dataflow.exec.stream.PartitionMappingStreamer;
import com.daltetra.dip.dataflow.exec.stream.RowStreamSplitRunnable;
import com.daltetra.dip.dataflow.exec.stream.SingleThreadFSLikeDatasetRunnable;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.exec.stream.UnsplittedDatasetRunnable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.ProcessorWithFactories;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleOutputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.stream.ParallelStreamer;
import com.daltetra.dip.input.stream.StreamOrientedDatasetHandler;
import com.daltetra.dip.input.stream.UnsplittedStreamDatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;
import com.daltetra.dip.shaker.server.StreamedAdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Instances are stateful and built per job activity: the constructor, setPayload,
 * setIsRunningInContainer and init fill fields that getRunnables, onInterval and onEnd read later.
 */
public class ShakerRecipeRunner 
	implements WithAdditionalRunnables, RecipeRunner, PeriodicObserver, RecipeRunnerWithPayload, ContainerizedDSSEngineAble {

    @Autowired
    private VariablesService variablesService;
    
    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private FlowRecipe recipe;
    private JobActivity activity;
    private RecipeRunnableSubgraph subgraph;
    /**
     * Script parsed from the latest payload with variables still unexpanded; it is replaced each
     * time setPayload runs.
     */
    private SerializedShakerScript rawShakerScript;
    /**
     * Deep copy of rawShakerScript with project variables expanded, built in init; every
     * SplitRunner builds its own pipeline from its steps.
     */
    private SerializedShakerScript expandedView;
    
    /**
     * Assigned only on the local path, so in container runs it stays null and onInterval skips
     * write progress.
     */
    private SerializedJobActivityStatus.SerializedTargetDS targetStatus;
    /**
     * Created in init before any SplitRunner.init runs, because that init passes it to processors
     * that need additional inputs.
     */
    private AdditionalInputAccessor additionalInputsAccessor;
    
    /**
     * Wraps one processor pipeline placed between a reader and a writer; each reader gets its own
     * instance and therefore its own pipeline. Callers call setOutput, then deliver factories
     * through the handler from getInputHandler, then init.
     */
    class SplitRunner implements WithPullInputs, WithPushOutputs, Initializable {
        /**
         * Assigned only through MainInputHandler.setFactories; init passes whatever these hold at
         * that moment to the processors.
         */
        ColumnFactory cf;
        RowFactory rf;
        
        private StreamPipelineFactory.StreamPipeline streamPipeline;
        
        private SingleInputRowProcessor headProcessor;
        private ProcessorOutput out;

        @Override
        public void init() throws Exception {
            // Builds a fresh pipeline from the expanded steps on each call, so every runner owns
            // separate processor instances.
            streamPipeline = StreamPipelineFactory.build(expandedView.steps, BaseProcessorsFactory.PipelineContext.sharedPipelineContext(), true);
            // The first processor receives every row pushed through MainInputHandler.
            headProcessor = (SingleInputRowProcessor) streamPipeline.allProcessors.get(0);

            // Only the last processor gets connected to out, which setOutput must have stored
            // beforehand.
            Object last = streamPipeline.allProcessors.get(streamPipeline.allProcessors.size() - 1);
            if (last instanceof SingleOutputRowProcessor) {
                SingleOutputRowProcessor somsp = (SingleOutputRowProcessor) last;
                somsp.setProcessorOutput(out);
                // For each processor, every capability is checked both on the object itself and on
                // the processor wrapped by an SRPAdapter, so wrapped processors get the same
                // setup; per processor the order is resource files, parameter resolution,
                // subprocess spawn, then factories and init.
                for (Object o : streamPipeline.allProcessors) {
                    if (o instanceof ProcessorWithResourceFiles) {
                        ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
                        // Each processor computes its own required files and stores the result
                        // back on itself.
                        rproc.setRequiredFiles(rproc.gatherRequirements());
                    }
                    if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResourceFiles) {
                        ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) ((SRPAdapter) o).getProcessor();
                        rproc.setRequiredFiles(rproc.gatherRequirements());
                    }
                    if (o instanceof ProcessorWithResolvedParams) {
                        ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) o;
                        // Parameters are resolved with the job's auth context and the recipe's
                        // project key.
                        rproc.resolve(authCtxService.getAuthCtx(), recipe.getProjectKey());
                    }
                    if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResolvedParams) {
                        ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) o).getProcessor();
                        rproc.resolve(authCtxService.getAuthCtx(), recipe.getProjectKey());
                    }
                    if (o instanceof ProcessorWithSubProcess) {
                        ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) o;
                        // The subprocess is spawned during init, before any row flows through the
                        // pipeline.
                        rproc.spawn(authCtxService.getAuthCtx(), recipe.getProjectKey(), true, null);
                    }
                    if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithSubProcess) {
                        ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) o).getProcessor();
                        rproc.spawn(authCtxService.getAuthCtx(), recipe.getProjectKey(), true, null);
                    }
                    // Single-input single-output processors get the factories, the activity's
                    // warnings context and their own init call; other processors that only take
                    // factories get just the factories.
                    if (o instanceof SingleInputSingleOutputRowProcessor) {
                        ((SingleInputSingleOutputRowProcessor) o).setFactories(cf, rf);
                        ((SingleInputSingleOutputRowProcessor) o).setWarningsContext(activity.warnContext);
                        ((SingleInputSingleOutputRowProcessor) o).init();
                    } else if (o instanceof ProcessorWithFactories) {
                        ((ProcessorWithFactories) o).setFactories(cf, rf);
                    }
                }
                // Set up processors with additional inputs, if any
                AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);
            } else {
                // Thrown when the last processor cannot take an output, since the pipeline would
                // then have no sink for its rows.
                throw ErrorContext.iae("Could not plug output, no end of pipe");
            }
        }
        
        /**
         * The name is not consulted; each call returns a new handler, and all of them forward to
         * this runner's headProcessor.
         */
        public SingleInputRowProcessor getInputHandler(String name) {
            // for main
            return new MainInputHandler();
        }
        
        /**
         * Bridges the upstream reader to the pipeline: the reader pushes rows and lifecycle calls
         * into this handler, which passes them to the head processor.
         */
        class MainInputHandler implements SingleInputRowProcessor, WithFactories {
            @Override
            public void processRow(Row row) throws Exception {
                headProcessor.processRow(row);
            }

            @Override
            public void postProcess() throws Exception {
                // End of input is forwarded to the head processor.
                headProcessor.postProcess();
            }

            @Override
            public void setFactories(ColumnFactory cf, RowFactory rf) {
                // Stores the factories on the enclosing runner; they reach the processors only
                // when init runs afterward.
                SplitRunner.this.cf = cf;
                SplitRunner.this.rf = rf;
                
                // With assertions enabled, this fails unless setOutput ran first.
                assert out != null;
                if (out instanceof ProcessorOutputToSIP) {
                    ((ProcessorOutputToSIP) out).getTarget();
                }
            }

            @Override
            public void cancel() throws Exception {
                headProcessor.cancel();
            }
        }
        
        @Override
        public void setInputStream(String name, RowInputStream stream) {
        }

        @Override
        public void setOutput(String name, ProcessorOutput out) {
            // Stores the sink that init plugs into the last processor, so this must be called
            // before init.
            this.out = out;
        }
    }
    
    /**
     * Starts empty and is replaced in init with loaders for all steps; SplitRunner.init reads
     * whichever list is current.
     */
    private List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = new ArrayList<>();
    
    /**
     * Readers and executors handed out by getRunnables; in the parallel case the control runnable
     * is added after all slave runnables.
     */
    private List<FlowRunnable> runnables = new ArrayList<>();
    /**
     * Stays null in container runs and in branches that do not assign it, and onInterval then
     * reports no read progress.
     */
    private SerializedJobActivityStatus.SerializedSourceDS mainSourceStatus;
    
    /**
     * Listeners whose compressed byte counts and record counts are both summed into read progress.
     */
    private List<InputSplitProgressListener> streamListeners = new ArrayList<>();
    /**
     * Listeners that contribute record counts only, never bytes.
     */
    private List<InputSplitProgressListener> otherListeners = new ArrayList<>();
    /**
     * Writers whose byte and row counts are summed into write progress.
     */
    private List<ToDatasetStreamer> writers = new ArrayList<>();
    
    private ShakerRecipeParams params;
    private DatasetHandler datasetHandler;
    /**
     * False unless setIsRunningInContainer was called; passed to the container configuration
     * lookup.
     */
    private boolean isRunningInContainer;
    /**
     * Raw JSON from the last setPayload call, also passed to the container configuration lookup.
     */
    private String payload;

    static {
        // Runs once when this class is first loaded, before any instance is built.
        ScriptStep.loadClass();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.shaker");
    
    /**
     * The activity's subgraph must be a RecipeRunnableSubgraph or the cast throws; the status is
     * initialized here, before any progress update can touch it.
     */
    public ShakerRecipeRunner(JobActivity activity) {
    	this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();

        activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        // Logs the full payload text.
        logger.info("SET PAYLOAD "+payload);
    	this.payload=payload;
		// Replaces the raw script on every call; init expands it later.
		rawShakerScript = JSON.parse(payload, SerializedShakerScript.class);
        // Checked only when assertions are enabled.
        assert rawShakerScript != null;
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    @Override
    public void init() throws Exception {
        // Schema propagation runs first; when it yields a newer payload, both the raw script and
        // payload are replaced before anything below reads them.
        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        // Create expanded view of script, replacing variables
        expandedView = rawShakerScript.expandedDeepCopy(variablesService.getForProject(recipe.getProjectKey()));
        ShakerUtils.warnDeprecatedPythonVersion(activity.warnContext, recipe.getProjectKey(), expandedView.steps);
        // The main input must be the single source dataset under the role main.
        final FlowDataset mainFlowDataset = subgraph.getSingleSourceDatasetForRole("main");
        final Dataset mainDataset = mainFlowDataset.getMandatory(datasetsDAO);
        final FlowDataset outputFDS = GraphUtils.getSingleTarget(subgraph.getRecipe());
        Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);
        // Supplies the write mode of the main output, which may be adjusted below.
        final SerializedRecipe.RecipeOutput recipeOutput = subgraph.getRecipe().getModel().getSingleOutput("main");

        params = RecipeRegistry.getParamsAs(activity, ShakerRecipeParams.class);

        // Kept open in the field until onEnd closes it, on the container path as well as the local
        // one.
        datasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), mainDataset);

        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), 
        		activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        // A non-null configuration sends the whole job to one containerized executor; none of the
        // local wiring, statuses, listeners or writers is set up then.
        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedStreamEngineExecutor runnable = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            runnables.add(runnable);
        } else {
            logger.info("Run locally");
            logger.info("Shaker recipe, from " + mainDataset.getName() + " of type " + mainDataset.getType());

            activity.fillSourceTotalSizes(datasetsDAO);

            // Target status used by onInterval for written bytes and rows.
            targetStatus = activity.getTargetStatus(outputFDS.getFullName());

            // Handle APPEND and CLEAR ALL case
            Output.WriteMode writeMode = recipeOutput.getWriteMode();
            // This output handler is used only to clear data and is closed by try-with-resources
            // before any writer is built.
            try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDataset)) {
                // Examples: all target partitions with OVERWRITE clears all data and keeps
                // OVERWRITE; one target partition with OVERWRITE on an output that does not clear
                // by itself clears that partition when the format supports it and continues as
                // APPEND; with APPEND nothing is cleared in either case.
                if (activity.getSubgraph().isAllTargetPartitions()) {
                    if (writeMode == Output.WriteMode.OVERWRITE) {
                        outputDatasetHandler.clearAllData();
                    }
                } else if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
                    // Clear the target partition explicitly when the dataset supports it, then append
                    if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                        outputDatasetHandler.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(outputFDS)));
                    }

                    writeMode = Output.WriteMode.APPEND;
                }
            }

            // Handle additional inputs if present
            additionalInputsAccessor = new StreamedAdditionalInputAccessor(authCtxService.getAuthCtx(), recipe.getProjectKey(), datasetsDAO);

            // Built before any SplitRunner exists, so each runner's init passes these loaders to
            // its processors.
            additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, expandedView.steps, null);

            // One pair of factories is shared by every reader and runner built for this job.
            RowFactory rf = new StreamRowFactory();
            ColumnFactory cf = new StreamColumnFactory();

            // All target partitions: the whole input is read unsplit and rows go to a
            // partition-mapping streamer instead of a single-partition writer.
            if (activity.getSubgraph().isAllTargetPartitions()) {
                logger.info("Doing a ALL-PARTITIONS prepare");
                mainSourceStatus = activity.getSourceStatus(mainDataset.getFullName());

                SplitRunner runner = new SplitRunner();
                UnsplittedDatasetRunnable runnable = new UnsplittedDatasetRunnable(authCtxService.getAuthCtx(), mainDataset, activity.warnContext);
                PartitionMappingStreamer streamer = new PartitionMappingStreamer(authCtxService.getAuthCtx(), outputDataset, cf, activity.warnContext);
                otherListeners.add(runnable.listener);

                // Wiring order used by every branch: reader output to the runner's handler, runner
                // output to the writer, factories on the reader, then runner.init, which needs the
                // output already set.
                SingleInputRowProcessor sirp = runner.getInputHandler("main");

                runnable.setOutput("main", new ProcessorOutputToSIP(sirp));
                ProcessorOutput outputHandler = streamer.getAsOutput();
                runner.setOutput("main", outputHandler);
                runnable.setFactories(cf, rf);
                runner.init();
                runnables.add(runnable);
            } else if (datasetHandler instanceof StreamOrientedDatasetHandler) {
                mainSourceStatus = activity.getSourceStatus(mainDataset.getFullName());
                // Progress for this input is reported as files with a global total.
                mainSourceStatus.statsType = SerializedJobActivityStatus.SourceStatsType.FILES_WITH_GLOBAL_PROGRESS;

                // A full selection narrowed to the source partitions this job reads.
                StreamableDatasetSelection selection = StreamableDatasetSelection.full();
                selection.withSelectedPartitions(subgraph.getSourcePartitions(mainFlowDataset));

                // Opened only to ask whether the output accepts parallel writes; closed when this
                // branch ends.
                try (DatasetHandler outputDSHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDataset)) {
                    // True only for filesystem inputs whose configuration enables the
                    // variables-expansion loop.
                    final boolean inputIsRepeatingFS = datasetHandler.getMeta().isFS()
                            && datasetHandler.getDataset().getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig
                            && datasetHandler.getDataset().getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).variablesExpansionLoopConfig.isEnabled();
                    logger.info("Input is repeatingFS: " + inputIsRepeatingFS);

                    // A filesystem-like input that can be read and written in parallel is processed
                    // one file per thread; otherwise a single thread reads it
                    if (!datasetHandler.getMeta().isFS() || inputIsRepeatingFS || !outputDSHandler.isParallelWritable() || !datasetHandler.isParallelReadable() ||
                            (datasetHandler.getMeta().supportsOrderPreservation() && mainDataset.getModel().readWriteOptions.preserveOrder)) {
                        SplitRunner runner = new SplitRunner();
                        SingleThreadFSLikeDatasetRunnable runnable = new SingleThreadFSLikeDatasetRunnable(authCtxService.getAuthCtx(), mainDataset, selection, activity.warnContext);
                        // One writer with automatic bucketing receives every row of the single
                        // reading thread.
                        ToDatasetStreamer toSplit = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDataset, subgraph.getTargetPartition(outputFDS), cf, activity.warnContext, writeMode);
                        // Registered as a stream listener, so its compressed bytes count toward
                        // read progress.
                        streamListeners.add(runnable.listener);
                        writers.add(toSplit);

                        SingleInputRowProcessor sirp = runner.getInputHandler("main");

                        runnable.setOutput("main", new ProcessorOutputToSIP(sirp));
                        ProcessorOutput outputHandler = toSplit.getAsOutput();
                        runner.setOutput("main", outputHandler);
                        runnable.setFactories(cf, rf);
                        runner.init();
                        runnables.add(runnable);
                    } else {
                        InputFilter ifilter = new InputFilter();
                        ifilter.withSelectedPartitions(subgraph.getSourcePartitions(mainFlowDataset));
                        AbstractFSDatasetHandler fdh = (AbstractFSDatasetHandler) datasetHandler;
                        // Resolves which input files fall inside the selected source partitions.
                        FilePartitioner.ResolvedFilesFilterResult partitionResult =  fdh.getRequiredFiles(ifilter);

                        // No matching file: zero rows are written with the chosen write mode and
                        // no runnable is added, so getRunnables returns an empty list.
                        if (partitionResult.getAllPaths().size() == 0) {
                            logger.warn("No file to process, bailing out");
                            DatasetUtils.performWriteOfZeroRows(outputDSHandler, subgraph.getTargetPartition(outputFDS), activity.warnContext, writeMode);
                        } else {
                            logger.info("Using parallel runner");

                            // One thread per file, capped by the configured maximum when it is
                            // positive. Examples: 10 files with maxThreads 4 gives 4; with 0 or 20
                            // it gives 10.
                            int maxThreads = partitionResult.getAllPaths().size();
                            if (params.engineParams.maxThreads > 0 && params.engineParams.maxThreads < maxThreads) {
                                maxThreads = params.engineParams.maxThreads;
                            }

                            // Built over the matching files and the thread count; ps.getRunner(i)
                            // then supplies slave i.
                            ParallelStreamer ps = new ParallelStreamer(fdh, partitionResult.matchingFilePartitions, maxThreads);

                            ParallelStreamControlRunnable control = new ParallelStreamControlRunnable(ps);

                            // Each thread index gets its own pipeline, slave reader and writer to
                            // split i, so every thread writes a different output split.
                            for (int i = 0; i < maxThreads; i++) {
                                SplitRunner runner = new SplitRunner();
                                ParallelStreamSlaveRunnable pssr = new ParallelStreamSlaveRunnable(authCtxService.getAuthCtx(), mainDataset, ps.getRunner(i), activity.warnContext);
                                streamListeners.add(pssr.listener);
                                ToDatasetStreamer toSplit = ToDatasetStreamer.newToSpecificSplit(authCtxService.getAuthCtx(), outputDataset, subgraph.getTargetPartition(outputFDS), i, cf, activity.warnContext, writeMode);
                                writers.add(toSplit);
                                SingleInputRowProcessor sirp = runner.getInputHandler("main");
                                pssr.setOutput("main", new ProcessorOutputToSIP(sirp));
                                ProcessorOutput outputHandler = toSplit.getAsOutput();
                                runner.setOutput("main", outputHandler);
                                pssr.setFactories(cf, rf);
                                runner.init();
                                runnables.add(pssr);
                            }
                            // The control runnable is added once, after all slaves.
                            runnables.add(control);
                        }
                    }
                }
            } else if (datasetHandler instanceof UnsplittedStreamDatasetHandler) {
                // Unsplit stream input: one reader feeds one pipeline into one auto-bucketing
                // writer.
                SplitRunner runner = new SplitRunner();
                UnsplittedDatasetRunnable runnable = new UnsplittedDatasetRunnable(authCtxService.getAuthCtx(), mainDataset, activity.warnContext);
                ToDatasetStreamer toSplit = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDataset, subgraph.getTargetPartition(outputFDS), cf, activity.warnContext, writeMode);
                // Counted for records only, as this listener is not in streamListeners.
                otherListeners.add(runnable.listener);
                writers.add(toSplit);

                SingleInputRowProcessor sirp = runner.getInputHandler("main");
                runnable.setOutput("main", new ProcessorOutputToSIP(sirp));
                ProcessorOutput outputHandler = toSplit.getAsOutput();
                runner.setOutput("main", outputHandler);
                runnable.setFactories(cf, rf);
                runner.init();
                runnables.add(runnable);
            } else if (datasetHandler instanceof RowOrientedDatasetHandler) {
                // Row-oriented input: rows are read through the handler with a partition filter
                // and pass through one pipeline into one writer.
                SplitRunner runner = new SplitRunner();
                mainSourceStatus = activity.getSourceStatus(mainDataset.getFullName());

                RowOrientedDatasetHandler rdh = (RowOrientedDatasetHandler) datasetHandler;
                InputFilter filter = new InputFilter().withSelectedPartitions(subgraph.getSourcePartitions(mainFlowDataset));
                RowStreamSplitRunnable rssr = new RowStreamSplitRunnable(rdh, filter, activity.warnContext);
                otherListeners.add(rssr.listener);
                ToDatasetStreamer toSplit = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDataset, subgraph.getTargetPartition(outputFDS), cf, activity.warnContext, writeMode);
                writers.add(toSplit);

                SingleInputRowProcessor sirp = runner.getInputHandler("main");
                rssr.setOutput("main", new ProcessorOutputToSIP(sirp));
                ProcessorOutput outputHandler = toSplit.getAsOutput();
                runner.setOutput("main", outputHandler);
                rssr.setFactories(cf, rf);
                runner.init();
                runnables.add(rssr);
            }
        }
    }

	@Override
    public List<FlowRunnable> getRunnables() {
        // Returns the field's list itself rather than a copy; it is empty if init added nothing.
        logger.info("Shaker recipe generated, "+runnables.size()+" runnables");
        return runnables;
    }

	@Override
    public void onInterval() throws IOException {
        // Holds the activity lock for the whole update, and each listener's lock while reading its
        // counters.
        synchronized(activity) {
            if (mainSourceStatus != null) {
                // Read progress is counted in compressed bytes
                mainSourceStatus.totalReadBytes = 0;
                mainSourceStatus.totalReadRecords = 0;

                for (InputSplitProgressListener listener : streamListeners) {
                    synchronized(listener) {
                        mainSourceStatus.totalReadBytes += listener.getCompressedBytes();
                        mainSourceStatus.totalReadRecords += listener.getReadRecords();
                    }
                }
                // These listeners add records only; their bytes never enter totalReadBytes.
                for (InputSplitProgressListener listener : otherListeners) {
                    synchronized(listener) {
                        mainSourceStatus.totalReadRecords += listener.getReadRecords();
                    }
                }
            }

            if (targetStatus != null) {
                // Write progress is counted in written bytes
                targetStatus.partition.writtenBytes = 0;
                targetStatus.partition.writtenRecords = 0;

                for (ToDatasetStreamer writer : writers) {
                    // Writer counters are read without taking a writer lock.
                    targetStatus.partition.writtenBytes += writer.getWrittenBytes();
                    targetStatus.partition.writtenRecords += writer.writtenRows;
                }
            }
        }
    }

	@Override
    public void onEnd(boolean isSuccess) throws IOException {
	    // Takes one last reading so that the final totals are recorded.
	    onInterval();

	    if (datasetHandler != null) {
	        try {
	            // Nulling in the finally block means a later onEnd skips close, even if this close
	            // threw.
	            datasetHandler.close();
	        } finally {
	            datasetHandler = null;
	        }
	    }
    }
}
