/*
 * Scores a dataset with a saved prediction model, either by launching a Java-based Spark job or by
 * streaming rows in-process through a preparation script into a scoring pipeline. init autowires
 * the resource gatherer, propagates the schema, fetches the auth context and restores the
 * offloaded files of the model version in use. Subclasses then either build a Spark runner with
 * createRunnerSparkJavaBased and hand it to startRunner, or call scoreDatasetStreaming directly.
 * On the streaming path, rows are pushed from the input partitions into the first script processor
 * and pass through the script. They reach a ScoringOutput that adds prediction columns and
 * optional model metadata, then a ToDatasetStreamer that writes the output partition.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.ProcessorWithFactories;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleOutputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.shaker.server.StreamedAdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.AbstractPipeline;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PartitionedPipeline;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.Result;
import com.daltetra.scoring.util.RawObservation;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the job activity, the recipe taken from its subgraph and the auth context filled in by
 * init; the injected services below serve both scoring paths, so none of the scoring methods
 * should be called before init.
 */
public abstract class AbstractScoringRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {

    @Autowired
    protected JobAuthCtxService authCtxService;
    @Autowired
    protected APITicketService ticketService;
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    protected VariablesService variablesService;
    @Autowired
    protected OffloadRestorationService modelOffloadRestorationService;
    /**
     * Null until startRunner has initialized a delegated runner; until then notifyBeforeAborting
     * does nothing.
     */
    private InitializableAbortableRecipeRunner abortableRunner = null;

    protected final JobActivity activity;
    protected final FlowRecipe recipe;

    /**
     * Shared across the Spark path: run fills it from the expanded script steps, and the job
     * builder later reads its resource mapping and resource files from the same instance.
     */
    protected final ResourcesGatherer gatherer = new ResourcesGatherer();
    /**
     * Set by init and read by both scoring paths and by output clearing; it is null before init.
     */
    protected AuthCtx authCtx;

    static {
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction");

    /**
     * The subgraph is cast to RecipeRunnableSubgraph, so an activity with any other subgraph type
     * fails here with a ClassCastException.
     */
    public AbstractScoringRecipeRunner(JobActivity activity) {
        this.activity = activity;
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void init() throws Exception {
        // The gatherer is created with new rather than by Spring, so it receives its injected
        // fields only through this explicit autowire call.
        SpringUtils.getInstance().autowire(gatherer);
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        this.authCtx = authCtxService.getAuthCtx();
        // Model files are restored last, after the auth context is available, so either scoring
        // path finds them on disk.
        restoreModelFilesIfNeeded();
    }

    protected void restoreModelFilesIfNeeded() throws Exception {
        // Resolves the saved model from the activity, picks the version with the override (null by
        // default) and restores the files of that exact project, model and version triple.
        SavedModel savedModel = PredictionRecipesBasicService.getSavedModel(activity);
        String versionId = SavedModelVersionValidator.getModelVersionToUse(savedModel, getInputSavedModelVersionOverride());
        FullModelId fmi = new FullModelId(savedModel.projectKey, savedModel.id, versionId);
        modelOffloadRestorationService.restoreIfNeeded(fmi);
    }

    /**
     * Hook for subclasses that must score with a specific saved model version; null leaves the
     * choice to SavedModelVersionValidator.
     */
    protected String getInputSavedModelVersionOverride() {
        return null;
    }

    @Override
    public void notifyBeforeAborting() {
        // Forwards the abort only once startRunner has stored the delegate, that is after its init
        // returned.
        if (abortableRunner != null)
            abortableRunner.notifyBeforeAborting();
    }

    /**
     * Order matters: the runner is autowired before init, and stored only after init succeeds. An
     * abort during init is therefore not forwarded, while an abort during run reaches it.
     */
    protected void startRunner(InitializableAbortableRecipeRunner runner) throws Exception {
        SpringUtils.getInstance().autowire(runner);
        runner.init();
        this.abortableRunner = runner;
        runner.run();
    }

    /**
     * Builds but does not start a Spark runner; all parameters are captured, and nothing is read
     * or submitted until its run method is called.
     */
    protected final InitializableAbortableRecipeRunner createRunnerSparkJavaBased(final TabularPredictionScoringRecipePayloadParams desc, final SerializedShakerScript script, final Dataset inputDataset, final List<Partition> inputPartitions, final Dataset outputDataset, final Partition outputPartition, final File activeModelFolder,
                                                                                 final Schema preparationOSchemaToUse, final FullModelId fmi, final PredictionScoringRecipeStatusComputer.ModelPartitionMode modelPartitionMode) {
        return new AbstractSparkBasedRecipeRunner(activity) {

            @Override
            public void init() throws Exception {
                // Nothing to initialize
            }

            @Override
            public void run() throws Exception {
                String projectKey = recipe.getProjectKey();
                // Variables are expanded into a deep copy, so the caller's script is left
                // unchanged; the expanded steps are what the gatherer inspects and what the job
                // definition carries.
                SerializedShakerScript expandedScript = script.expandedDeepCopy(variablesService.getForProject(projectKey));
                AbstractScoringRecipeRunner.this.gatherer.gatherAndCompute(AbstractScoringRecipeRunner.this.authCtx, projectKey, expandedScript.steps);

                // Read parameters are keyed by the input's smart name relative to the recipe's
                // project, and only the repartition flag from the payload is set on them.
                InputDatasetsReadParams readParams = new InputDatasetsReadParams();
                InputDatasetsReadParams.InputDatasetReadParams inputReadParams = new InputDatasetsReadParams.InputDatasetReadParams();
                inputReadParams.repartition = desc.sparkParams.sparkRepartitionNonHDFS;
                readParams.map.put(DatasetLocUtils.resolveFull(inputDataset.getFullName()).getSmartName(projectKey), inputReadParams);
                FlowDatasetRef inputRef = SparkRecipeUtils.getInputFlowDatasetRef(inputDataset, readParams, false, recipe, inputPartitions);
                FlowDatasetRef outputRef = SparkRecipeUtils.getOutputFlowDatasetRef(outputDataset, projectKey, outputPartition);
                // Read ACLs on the model folder are granted for the job's auth context before the
                // job is built or submitted.
                FilesystemACLUtils.grantFSReadACLs(
                        authCtxService.getAuthCtx(),
                        fmi.getProjectKey(),
                        fmi.getFolderEnsuringSecurity()
                );
                // May be blank; getContextOverrideConf turns a blank value into an empty string.
                String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);

                runSpark("prediction", desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                    @Override
                    public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                        // Collects everything the job side needs into one definition, written as
                        // pretty JSON to a job file whose path is both the job argument and a
                        // secret driver file.
                        PredictionScoringJobDef def = new PredictionScoringJobDef();
                        def.input = inputRef;
                        def.output = outputRef;
                        def.projectKey = projectKey;
                        def.activeModelFolder = activeModelFolder.getAbsolutePath();
                        def.modelPartitionMode = modelPartitionMode;
                        def.fmi = fmi;
                        def.readParams = readParams;
                        def.script = expandedScript;
                        def.prepOutSchema = preparationOSchemaToUse;
                        def.resourceMapping = AbstractScoringRecipeRunner.this.gatherer.getResourceMapping();
                        def.desc = desc;

                        File defFile = FlowJobUtils.getJobFile("prediction-scoring", "desc.json");
                        JSON.prettyToFile(def, defFile);

                        // The boolean passed here is true only when the payload's backend type is
                        // H2O; the resource files come from the same gatherer that produced the
                        // mapping above.
                        T job = helper.makeClassJobWithNonSecretGlobalFiles("DSS  (predict): " + activity.id(),
                                effectiveConf, AbstractScoringRecipeRunner.this.gatherer.getResourceFiles(), desc.backendType == MLTask.BackendType.H2O,
                                mainClass(), defFile.getAbsolutePath());
                        job.secretDriverFiles.add(defFile.getAbsolutePath());
                        return job;
                    }

                    @Override
                    public String mainClass() {
                        // This class name is what the job launcher starts, so it must match the
                        // job class on the Spark side.
                        return "com.daltetra.dip.spark.JavaBasedScoringJob";
                    }

                    @Override
                    public boolean isMLLib() {
                        return false;
                    }

                    @Override
                    public SparkOverrideConfig getRecipeOverrideConf() {
                        return desc.sparkParams.sparkConf;
                    }

                    @Override
                    public Map<String, String> getContextOverrideConf() {
                        // Four context keys, each passed as a string: the storage level, the
                        // repartition flag, the global metastore flag and the Hive database, where
                        // a blank database becomes an empty string.
                        return CollectionUtils.appendableSSMap()
                                .put("spark.dku.ml.preparedDF.storageLevel", desc.sparkParams.sparkPreparedDFStorageLevel)
                                .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(desc.sparkParams.sparkRepartitionNonHDFS))
                                .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(desc.sparkParams.sparkUseGlobalMetastore))
                                .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                .get();
                    }

                    @Override
                    public List<File> getExtraRecursiveFolders() {
                        // The active model folder is shipped with its whole tree so the job can
                        // load the model from it.
                        return Lists.newArrayList(activeModelFolder);
                    }
                }, null);
            }
        };
    }

    /**
     * Used as a guard: throws when the subgraph has no source dataset, otherwise returns the list
     * unchanged.
     */
    protected List<FlowDataset> getAndCheckInputFDS() {
        List<FlowDataset> inputFDS = activity.getSubgraph().getSourceDatasets();
        if (inputFDS.isEmpty()) {
            throw ErrorContext.iae("Missing input dataset in scoring recipe");
        }
        return inputFDS;
    }

    protected Partition getOutputPartition(PredictionScoringRecipeStatusComputer.PredictionScoringContext scoringContext) {
        // Finds the target dataset by the context's output full name and returns the partition the
        // subgraph builds for it.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowDataset outputFD = subgraph.getTargetDataset(scoringContext.outputDataset.getFullName());
        return subgraph.getTargetPartition(outputFD);
    }

    protected List<Partition> getInputPartitions(PredictionScoringRecipeStatusComputer.PredictionScoringContext scoringContext) {
        // Same lookup on the source side: the input partitions to read for the context's input
        // dataset.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowDataset inputFD = subgraph.getSourceDataset(scoringContext.inputDataset.getFullName());
        return subgraph.getSourcePartitions(inputFD);
    }

    protected final void scoreDatasetStreaming(JobActivity activity, Dataset inputDS, List<Partition> inputPartitions, Dataset outputDS, Partition outputPartition, SerializedShakerScript script, ScoringOutput<?, ?> scorer) throws Exception {
        // Called only for its check; the returned list is not needed here.
        getAndCheckInputFDS();
        Output.WriteMode writeMode;
        // Some output don't know how to clear, don't propagate clear intents
        try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(this.authCtx, outputDS)) {
            // The handler is closed by try-with-resources before streaming starts; it is only
            // needed to decide the write mode and possibly clear the partition.
            writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();
            // When the output cannot clear itself under OVERWRITE, the partition is cleared here
            // if the metadata supports it, and the mode then drops to APPEND. For example,
            // OVERWRITE on such an output with clear support clears, then appends; without that
            // support nothing is cleared and it appends.
            if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
                if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                    outputDatasetHandler.clearPartitions(Lists.newArrayList(outputPartition));
                }
                writeMode = Output.WriteMode.APPEND;
            }
        }
        // The scorer's column factory is reused, so the columns the scorer resolved, the script
        // processors and the streamer all come from one factory.
        StreamColumnFactory scf = scorer.scf;
        StreamRowFactory srf = new StreamRowFactory();
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(this.authCtx, outputDS, outputPartition, scf, activity.warnContext, writeMode);
        ProcessorOutput out = streamer.getAsOutput();

        // The scorer forwards each finished row to the streamer's output; this must happen before
        // any row is pushed.
        scorer.setStreamOutput(out);

        // Same expansion as the Spark path: a deep copy with the project variables applied,
        // leaving the caller's script untouched.
        SerializedShakerScript expandedScript = script.expandedDeepCopy(variablesService.getForProject(recipe.getProjectKey()));
        StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(expandedScript.steps,
                BaseProcessorsFactory.PipelineContext.sharedPipelineContext(), true);

        StreamedAdditionalInputAccessor additionalInputsAccessor = new StreamedAdditionalInputAccessor(this.authCtx, recipe.getProjectKey(), datasetsDAO);
        // Loaders are computed from the expanded steps before the processors exist in their final
        // state; they are attached after the loop below.
        List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, expandedScript.steps, null);

		logger.info("Collecting script resources");
		// Each capability is checked both on the processor itself and on the processor wrapped by
		// an SRPAdapter. One processor can match several checks, and then gets resource files,
		// resolved params and a spawned subprocess in that order.
		for (Object o : streamPipeline.allProcessors) {
			if (o instanceof ProcessorWithResourceFiles) {
				ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
                rproc.setRequiredFiles(rproc.gatherRequirements());
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResourceFiles) {
				ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) ((SRPAdapter) o).getProcessor();
				rproc.setRequiredFiles(rproc.gatherRequirements());
			}
			if (o instanceof ProcessorWithResolvedParams) {
				ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) o;
				rproc.resolve(authCtx, recipe.getProjectKey());
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResolvedParams) {
				ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) o).getProcessor();
				rproc.resolve(authCtx, recipe.getProjectKey());
			}
			if (o instanceof ProcessorWithSubProcess) {
				ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) o;
				// Subprocesses are spawned with the input dataset's project key, not the recipe's.
				rproc.spawn(authCtx, inputDS.getProjectKey(), true, null);
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithSubProcess) {
				ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) o).getProcessor();
				rproc.spawn(authCtx, inputDS.getProjectKey(), true, null);
			}
			// Single-input single-output processors get the shared factories and are initialized
			// here; other factory-aware processors only get the factories.
			if (o instanceof SingleInputSingleOutputRowProcessor) {
				((SingleInputSingleOutputRowProcessor) o).setFactories(scf, srf);
				((SingleInputSingleOutputRowProcessor) o).init();
			} else if (o instanceof ProcessorWithFactories) {
			    ((ProcessorWithFactories) o).setFactories(scf, srf);
            }
        }
        // Additional inputs are attached only after every processor has been resolved and
        // initialized.
        AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);

        // The last processor must be able to emit rows, and its output becomes the scorer. On an
        // empty processor list, Iterables.getLast throws NoSuchElementException before this check.
        Object last = Iterables.getLast(streamPipeline.allProcessors);
        if (last instanceof SingleOutputRowProcessor) {
            ((SingleOutputRowProcessor) last).setProcessorOutput(scorer);
        } else {
            throw ErrorContext.iae("Could not plug output, no end of pipe");
        }

        // The first processor must accept rows; the push below feeds it through a ProcessorOutput
        // adapter.
        Object first = streamPipeline.allProcessors.get(0);
        if (first instanceof SingleInputRowProcessor) {
            ProcessorOutputToSIP connector = new ProcessorOutputToSIP((SingleInputRowProcessor) first);
            logger.info("Scoring the streamed dataset");
            // A full selection narrowed to the source partitions, so only those partitions are
            // read.
            StreamableDatasetSelection selection = StreamableDatasetSelection.full();
            selection.withSelectedPartitions(inputPartitions);
            // The push runs on the calling thread and returns after the last input row has gone
            // through the script.
            UniversalSingleThreadPusher.push(this.authCtx, inputDS, selection, connector, scf, srf);
            // Tells the scorer the stream has ended; it is skipped if the push throws.
            scorer.lastRowEmitted();
        } else {
            throw ErrorContext.iae("Could not plug input");
        }
    }

    /**
     * Copies up to five known model files into the job's model-details folder, skipping any that
     * are missing or not regular files. An IOException is only logged, so a failed copy does not
     * fail the job; other exceptions still propagate.
     */
    protected void copyModelDetailsForFutureJobDiagnostic(File activeModelFolder) {
        try {
            if (activeModelFolder != null && activeModelFolder.exists()) {
                List<String> modelFilesToCopy = Arrays.asList("actual_params.json", "core_params.json", "rmodeling_params.json", "rpreprocessing_params.json", "version_info.json");
                for (String modelFileName : modelFilesToCopy) {
                    File modelFile = new File(activeModelFolder.getAbsoluteFile(), modelFileName);
                    if (modelFile.exists() && DKUFileUtils.isFile(modelFile)) {
                        File modelFileCopy = FlowJobUtils.getJobFile("model-details", modelFileName);
                        FileUtils.copyFile(modelFile, modelFileCopy);
                    }
                }
            }
        } catch (IOException e) {
            logger.info("Unable to copy model details for future job diagnostics, skipping.");
        }
    }

    /**
     * End of the script pipe. For each row it builds an observation from the feature and partition
     * columns and runs the pipeline. On success it writes the computed columns into the row,
     * optionally adds model metadata, and always forwards the row downstream.
     */
    public static abstract class ScoringOutput<PT, Y extends Result<PT>> extends FilteringProcessorOutput {
        private final Pipeline<PT, Y> pipe;
        /**
         * Input features first, in getInputFeatures order, followed by the pipeline's partitioning
         * columns.
         */
        protected final Column[] cols;
        protected final StreamColumnFactory scf;
        private final Coercion coercion;
        private final Normalization normalization;

        /**
         * True exactly when a model id was given. When true, exactly one of modelMetadata and
         * partitionedModelMetadata is non-null; when false, all four metadata fields are null.
         */
        protected final boolean outputModelMetadata;
        protected final List<Column> modelMetadataColumns;
        protected final List<String> modelMetadata;
        /**
         * Keyed by the row's partition column values joined with a vertical bar, in partitioning
         * order; each value list lines up index by index with modelMetadataColumns.
         */
        protected final Map<String, List<String>> partitionedModelMetadata;
        protected final List<Column> partitionColumns;

        /**
         * Names of the output columns the pipeline is asked to compute for each successful row, in
         * registration order.
         */
        protected final List<String> computedColumns = new ArrayList<>();

        protected ScoringOutput(ResolvedPreprocessingParams rpp, MLTask.BackendType backendType, Schema preparationOutputSchema, Pipeline<PT, Y> pipe, FullModelId fmi) throws IOException {
            this.pipe = pipe;
            this.scf = new StreamColumnFactory();
            this.coercion = buildCoercion(rpp);
            // The MLlib normalization variants are chosen exactly when the backend type is Spark
            // based.
            this.normalization = buildNormalization(rpp, preparationOutputSchema, backendType.isSparkBased());

            final List<FeaturePreprocessingParams> features = getInputFeatures(rpp);
            // Only a PartitionedPipeline contributes partition columns; any other pipeline gets an
            // empty array.
            String[] partitioning = (pipe instanceof PartitionedPipeline) ? ((PartitionedPipeline) pipe).getPartitioning() : new String[]{};
            int nbFeatures = features.size();
            // For example, three input features and partitioning ["country"] give four columns,
            // with country at index 3.
            cols = new Column[nbFeatures + partitioning.length];
            for (int i = 0; i < nbFeatures; i++) {
                FeaturePreprocessingParams f = features.get(i);
                cols[i] = scf.column(f.name);
            }
            for (int i = 0; i < partitioning.length; i++) {
                cols[nbFeatures + i] = scf.column(partitioning[i]);
            }

            outputModelMetadata = (fmi != null);
            if (!outputModelMetadata) {
                this.modelMetadataColumns = null;
                this.modelMetadata = null;
                this.partitionedModelMetadata = null;
                this.partitionColumns = null;
            } else {
                this.modelMetadataColumns = ScoringRecipeUtils.ModelMetadataUtils.getModelMetadataColumns(scf);
                // A partitioned pipeline looks up metadata per row by partition key; otherwise one
                // fixed metadata list applies to every row.
                if (partitioning.length > 0) {
                    this.modelMetadata = null;
                    this.partitionedModelMetadata = ScoringRecipeUtils.ModelMetadataUtils.getPartitionedModelMetadata(fmi);
                    this.partitionColumns = new ArrayList<>();
                    for (String partitionCol : partitioning) {
                        this.partitionColumns.add(scf.column(partitionCol));
                    }
                } else {
                    this.partitionedModelMetadata = null;
                    this.partitionColumns = null;
                    this.modelMetadata = ScoringRecipeUtils.ModelMetadataUtils.getModelMetadata(fmi);
                }
            }

            // Called from the constructor, so an override runs before the subclass constructor
            // body and must not rely on subclass fields.
            registerBaseComputedColumns(pipe);
        }

        protected void registerBaseComputedColumns(Pipeline<PT, Y> pipe) {
            // The prediction column is always registered; the override column only when the
            // pipeline has overrides.
            registerComputedColumn(AbstractPipeline.PredictionComputer.COLUMN_NAME);
            if (pipe.hasOverrides()) {
                registerComputedColumn(AbstractPipeline.OverrideColumnComputer.COLUMN_NAME);
            }
        }

        public static Coercion buildCoercion(ResolvedPreprocessingParams rpp) {
            // Only INPUT features are mapped, to true when numeric and false otherwise. For
            // example, an input "age" of type NUMERIC maps to true, an input "city" of type
            // CATEGORY to false, and a TARGET feature is not mapped at all.
            Map<String, Boolean> mapping = new HashMap<>();
            for (Map.Entry<String, FeaturePreprocessingParams> e : rpp.per_feature.entrySet())
                if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT)
                    mapping.put(e.getKey(), e.getValue().type.equals(FeaturePreprocessingParams.FeatureType.NUMERIC));
            return new Coercion(mapping);
        }

        /*
         * Temporal columns are converted to epoch for numeric features and to string for categorical features
         */
        public static Normalization buildNormalization(ResolvedPreprocessingParams rpp, Schema schema, boolean isMllib) {
            Map<String, Normalization.Action> actions = new HashMap<>();
            for (Map.Entry<String, FeaturePreprocessingParams> e : rpp.per_feature.entrySet()) {
                SchemaColumn column = schema.getColumn(e.getKey());
                // A feature missing from the preparation output is tolerated only for the TARGET,
                // REJECT and WEIGHT roles; any other role throws IllegalArgumentException.
                if (column == null) {
                    switch (e.getValue().role) {
                        case TARGET:
                        case REJECT:
                        case WEIGHT:
                            break;
                        default:
                            throw new IllegalArgumentException("Missing input column for feature " + e.getKey());
                    }
                } else {
                    // Non-temporal columns and features of any other type get no action. For
                    // example, an input NUMERIC feature over a date column maps to TO_EPOCH, or to
                    // TO_MLLIB_EPOCH on the MLlib path.
                    if (e.getValue().role != FeaturePreprocessingParams.Role.TARGET) {
                        if (e.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC && column.getType().isTemporal()) {
                            actions.put(e.getKey(), isMllib ? Normalization.Action.TO_MLLIB_EPOCH : Normalization.Action.TO_EPOCH);
                        } else if (e.getValue().type == FeaturePreprocessingParams.FeatureType.CATEGORY && column.getType().isTemporal()) {
                            actions.put(e.getKey(), isMllib ? Normalization.Action.TO_MLLIB_STRING : Normalization.Action.TO_STRING);
                        }
                    }
                }
            }
            return new Normalization(actions);
        }

        private static List<FeaturePreprocessingParams> getInputFeatures(ResolvedPreprocessingParams rpp) {
            List<FeaturePreprocessingParams> features = new ArrayList<>();
            for (Map.Entry<String, FeaturePreprocessingParams> e : rpp.per_feature.entrySet()) {
                FeaturePreprocessingParams p = e.getValue();
                if (p.role == FeaturePreprocessingParams.Role.INPUT) {
                    // Writes the map key into the shared params object as its name. The list order
                    // follows the map's iteration order and fixes the order of cols.
                    p.name = e.getKey();
                    features.add(p);
                }
            }
            return features;
        }

        public void setStreamOutput(ProcessorOutput downstream) {
            setDownstream(downstream);
        }

        public void processRow(Row row) {
            // A failed prediction is only logged; emitRow still forwards the row, just without
            // computed columns.
            RawObservation observation = buildObservation(row);
            Try<Y> res = pipe.getPredictionResults(observation);
            if (res.isSuccess()) {
                Y result = res.get();
                processSuccess(observation, result, row);
            } else {
                logger.warn("Failed to process row : " + res.getMessage());
            }
        }

        protected void processSuccess(RawObservation observation, Y result, Row row){
            // Pairs whose value is absent leave the row unchanged; present values are written as
            // strings into the column of that name.
            pipe.getComputedColumnsValues(observation, result, computedColumns)
                .forEach(nameValuePair -> nameValuePair.getValue()
                    .ifPresent(output -> row.put(scf.column(nameValuePair.getKey()), output.toString())));
        }

        protected RawObservation buildObservation(Row row) {
            // The builder is sized to cols and applies the coercion and normalization built in the
            // constructor to each raw string value.
            ObservationBuilder.NormalizingCoercingBuilder b = new ObservationBuilder.NormalizingCoercingBuilder(coercion, normalization, cols.length);
            for (int i = 0; i < cols.length; ++i) {
                String raw = row.get(cols[i]);
                String col = cols[i].getName();
                b.with(col, raw);
            }
            return b.build();
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // Prediction, then metadata, then forwarding: the row reaches the streamer only after
            // both have been written into it.
            processRow(row);
            if (outputModelMetadata) {
                addModelMetadataToRow(row);
            }
            downstream.emitRow(row);
        }

        private void addModelMetadataToRow(Row row) {
            if (this.modelMetadata != null) {
                // The unpartitioned case writes the fixed metadata list index by index into the
                // metadata columns.
                for (int i = 0; i < this.modelMetadataColumns.size(); i++) {
                    row.put(this.modelMetadataColumns.get(i), this.modelMetadata.get(i));
                }
            } else {
                // partitionColumns is non-empty whenever this branch runs, so removing the
                // trailing bar is safe. For example, values FR and web build "FR|web|", which
                // becomes "FR|web".
                StringBuilder partitionNameSB = new StringBuilder();
                for (Column partitionCol: this.partitionColumns) {
                    partitionNameSB.append(row.get(partitionCol)).append('|');
                }
                String partitionName = partitionNameSB.substring(0, partitionNameSB.length() - 1);
                // A row whose partition key has no metadata entry is forwarded without metadata
                // columns.
                if (this.partitionedModelMetadata.containsKey(partitionName)) {
                    for (int i = 0; i < this.modelMetadataColumns.size(); i++) {
                        row.put(this.modelMetadataColumns.get(i), this.partitionedModelMetadata.get(partitionName).get(i));
                    }
                }
            }
        }

        protected void registerComputedColumn(String columnName) {
            // The column is requested from the shared factory before any row is processed. The
            // name is also appended to computedColumns, the list the pipeline receives for each
            // successful row.
            scf.column(columnName);
            computedColumns.add(columnName);
        }
    }

}
