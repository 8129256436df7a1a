/*
 * Trains a prediction model from a flow recipe and writes the result as a new saved-model version
 * folder. run creates the version folder, then trains straight into it (a Python module run
 * locally or in a Docker or Kubernetes container, or a Spark job for H2O and MLlib), or, for a
 * partitioned saved model, trains one partition into its own part folder and folds the result into
 * a per-job extract under a per-job lock. Once training is done, run reads the train_info,
 * actual_params and perf files it produced to write user meta, origin info and the input schema.
 * finalCommit may then make the version active through a local intercom call, and it copies the
 * activity log into the run folder. setPayload must come before run, and run before finalCommit,
 * because desc, sm, newVersionId and runFolder are shared instance state.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLFlowUtils;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.distributed.RemoteWorkerPool;
import com.daltetra.dip.analysis.ml.distributed.RemoteWorkerService;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.StratifiedMetricsAggregator;
import com.daltetra.dip.analysis.ml.prediction.split.EFDForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.ForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.RSDForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SSDForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.TrainDiagnostics;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLocks;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One instance serves one job activity. The Spring-injected services are only usable after the
 * framework autowires this object, and the mutable fields below are filled as run proceeds.
 */
public class PredictionTrainingRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, FinalCommitable {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesSevice;
    @Autowired private APITicketService ticketService;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private MLPluginsService mlPluginsService;
    @Autowired private PartitionedExtractService partitionedExtractService;
    @Autowired private RemoteWorkerService remoteWorkerService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    /**
     * Parsed from the payload and then changed during run: usedPlugins is filled in, a null script
     * is replaced by an empty one, and partSource may be downgraded to NONE. The whole object is
     * serialised and sent to container runs, so those changes reach them.
     */
    private PredictionTrainingRecipePayloadParams desc;
    /**
     * Built with new rather than injected, so init autowires it. Only the Spark path uses it, to
     * gather the resources that the expanded script steps need.
     */
    private ResourcesGatherer gatherer = new ResourcesGatherer();
    /**
     * Set in run from the recipe's container params. Read later by the Spark branch, by container
     * config selection and by resolveCoreParams, so those must run after run has assigned it.
     */
    private ContainerExecSelection containerSelection;

    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;
    private final String projectKey;
    /**
     * Assigned first thing in run. getSplit uses it for the Spark placeholder instance id, and
     * finalCommit uses it as the version to activate for unpartitioned models.
     */
    String newVersionId;

    /**
     * The cast assumes the activity's subgraph is a RecipeRunnableSubgraph; any other subgraph
     * type fails here with a ClassCastException, before any training starts.
     */
    public PredictionTrainingRecipeRunner(JobActivity activity) {
        this.activity = activity;
        subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        recipe = subgraph.getRecipe();
        projectKey = recipe.getProjectKey();
        activity.initStatus();
    }

    @Override
    public void setPayload (String payload) {
        // Replaces any earlier payload. Every later step reads desc, so this must be called before
        // run.
        desc = JSON.parse(payload, PredictionTrainingRecipePayloadParams.class);
    }

    @Override
    public void init() {
        // The gatherer is not a Spring bean, so its dependencies are injected by hand before the
        // Spark path uses it.
        SpringUtils.getInstance().autowire(gatherer);
    }

    /**
     * Both are set only inside run. runFolder ends up as the version folder for unpartitioned
     * training and as the partition's part folder for partitioned training, and copyLogFile writes
     * train.log there.
     */
    SavedModel sm = null;
    File runFolder = null;

    static {
        // Runs once, when the class is initialised, so these class hooks are in place before any
        // JSON parsing in this class.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.train");

    @Override
    public void run() throws Exception {
        // Only the first target is used, and it is assumed to be a saved model.
        FlowSavedModel fsm = (FlowSavedModel) activity.getSubgraph().getTargets().get(0);
        sm = fsm.getSavedModel();

        // The id is fixed before any folder exists, because both the folder path and getSplit's
        // Spark instance id depend on it.
        newVersionId = getNewVersionId(fsm);

        // Create our model folder
        File outModelFolder = MLPaths.savedModelVersionFolder(sm, newVersionId);
        DKUFileUtils.mkdirs(outModelFolder);

        // Get list of used plugin ids
        desc.usedPlugins = mlPluginsService.getUsedPlugins(desc.modeling, projectKey);

        containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();

        // Partitioned saved models train one target partition per activity. Both branches leave
        // train_info.json and actual_params.json in outModelFolder, and the code below reads them
        // back.
        if(sm.isPartitioned()) {
            runPartitionedTraining(fsm, outModelFolder);
        } else {
            runUnpartitionedTraining(outModelFolder);
        }

        // Save user meta
        ModelUserMeta mum = new ModelUserMeta();

        // The first predecessor is taken as the default input dataset for the evaluation labels
        // and is assumed to be a FlowDataset.
        String defaultInputDataset = ((FlowDataset)recipe.getPredecessors().get(0)).getFullName();
        File splitFolder = new File(outModelFolder, "split");
        // Builds a split description against the version's split folder with partitionedModel
        // false. Only its params are used below, for the train-time labels.
        SplitDesc splitDesc = getSplit(splitFolder, false);
        // The training step writes this file. It is read here, postSearchDescription is added
        // below, and it is written back further down.
        ModelTrainInfo mti = JSON.parseFile(new File(outModelFolder, "train_info.json"), ModelTrainInfo.class);      


        ActualModelParameters amp = JSON.parseFile(new File(outModelFolder, "actual_params.json"), ActualModelParameters.class);
        // The cast assumes the resolved params written by training are post-train prediction
        // params; the algorithm's meta then supplies the name and the post-search description.
        PostTrainPredictionModelingParams resolved = (PostTrainPredictionModelingParams)amp.resolved;
        mum.labels = EvaluationLabelsHelper.getTrainTimeLabels_T(recipe.getModel(), splitDesc.params, sm, defaultInputDataset, resolved.algorithm.name(), mti);

        mum.name = resolved.algorithm.meta.generateName(desc.modeling);
        if (sm.isPartitioned()) {
            // Partitioned model names get a suffix, and the helper does not add it a second time
            // if the name already has one.
            mum.name = StratifiedModelUtils.addSuffixIfAbsent(mum.name);
        }

        mti.postSearchDescription = resolved.algorithm.meta.generatePostTrainDescription(mti.preSearchDescription, desc.modeling, resolved);

        // Dump versioning infos
        ModelVersioning.dumpTrainVersionInfo(desc.backendType, outModelFolder);

        // Uses the global version id (no partition). The partitioned branch has already done the
        // same for the partition's own id.
        PredictionSMMgmtService.fillPipelineMeta(new FullModelId(sm.projectKey, sm.id, newVersionId));

        // Set classifier threshold in user meta to be the default active
        if (desc.core.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            // For binary classification, the threshold that training used becomes the active
            // threshold, so scoring starts from the same cut-off that produced the reported
            // metrics.
            BinaryClassificationModelPerf perf = JSON.parseFile(new File(outModelFolder, "perf.json"), BinaryClassificationModelPerf.class);
            mum.activeClassifierThreshold = perf.usedThreshold;
        }

        JSON.prettyToFile(mum, new File(outModelFolder, "user_meta.json"));

        // Save train info
        JSON.prettyToFile(mti, new File(outModelFolder, "train_info.json"));


        // Records that this version came from a recipe, together with the generating model id from
        // the payload and the current job id.
        SavedModelOriginInfo smo = new SavedModelOriginInfo();
        smo.origin = SavedModelOriginInfo.Origin.TRAINED_FROM_RECIPE;
        smo.fullModelId = desc.generatingModelId;
        smo.jobId = JobContext.getCurrentJobContext().jobId;
        JSON.prettyToFile(smo, FullModelId.getSmOriginFile(outModelFolder));
        
        // The first dataset in the main role supplies the schema that is saved with the model.
        List<FlowDataset> inputFDSs = ((RecipeRunnableSubgraph)activity.getSubgraph()).getSourceDatasetsForRole("main");
        Dataset inputDataset = inputFDSs.get(0).getMandatory(datasetsDAO);
        
        JSON.prettyToFile(inputDataset.getSchema(), new File(outModelFolder, "input_dataset_schema.json"));

        // Reports the new version id on the job target status for this saved model.
        activity.getTargetStatus(fsm.getFullId()).modelVersionId = newVersionId;
    }

    private String getNewVersionId(FlowSavedModel fsm) {
        // A millisecond timestamp as a string. A partitioned model then gets an underscore and the
        // first 8 hex characters of the MD5 of the target partition id appended; md5Hex gives 32
        // characters, so the suffix length is fixed. Two partitions trained in the same
        // millisecond therefore still get distinct ids.
        String ret = "" + System.currentTimeMillis();
        // For partitioned models, suffix the version id with a hash of the target partition
        if (fsm.getSavedModel().isPartitioned()) {
            Partition partition = activity.getSubgraph().getTargetPartition(fsm);
            ret += "_" + DigestUtils.md5Hex(partition.id()).substring(0, 8);
        }

        return ret;
    }

    private void runUnpartitionedTraining(File outModelFolder) throws Exception {
        // Makes train.log land in the version folder when finalCommit copies the log.
        runFolder = outModelFolder;

        // Split lives in a subfolder of the model folder
        File splitFolder = new File(outModelFolder, "split");
        // Created before getSplit, because forced split generators write their files into this
        // folder.
        DKUFileUtils.mkdirs(splitFolder);

        // Default to an empty preparation script
        if (desc.script == null) desc.script = new SerializedShakerScript();

        // Throughout this class a null config means the run is local, with absolute paths, and a
        // non-null config means a container run, with paths relative to the model folder.
        ContainerExecRuntimeConfig predictionContainerConfig =
                new ContainerExecConfigSelector().selectForML_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerSelection, desc.backendType);

        // The split as computed, a copy of it with usable paths, and assertion params whose mask
        // paths point at the test data. All three must be ready before prepareModelFolder writes
        // them.
        SplitDesc splitDesc = getSplit(splitFolder, false);
        SplitDesc expandedSplitDesc = getExpandedSplit(splitDesc, splitFolder, predictionContainerConfig);
        MLAssertionsParams expandedMLAssertionsParams = getExpandedAssertionsParams(desc.assertionsParams, splitDesc, splitFolder, desc.operationMode, predictionContainerConfig != null);
        // The JSON descriptors are written before the training process starts, because that
        // process reads them from the folder.
        prepareModelFolder(outModelFolder, splitDesc, expandedSplitDesc, expandedMLAssertionsParams);

        // Selection state lives in the saved model's core folder rather than in the version
        // folder, so every version of this saved model shares it.
        File selectionStateFolder = new File(MLPaths.savedModelCoreFolder(sm), "selection");

        // PY_MEMORY and KERAS run the Python subrunner, and H2O and MLLIB run a Spark job. Any
        // other backend throws before training.
        switch (desc.backendType) {
            case PY_MEMORY:
            case KERAS:
                {
                JobContext.getCurrentActivitySummary().engineType = "DSS";

                AbstractPythonRecipeRunner runner = new PythonPredictionTrainRecipeSubrunner(outModelFolder, predictionContainerConfig, selectionStateFolder);
                // The subrunner is created with new, so it needs autowiring before init and run.
                SpringUtils.getInstance().autowire(runner);
                runner.init();
                runner.run();
                }
                break;
            case H2O:
            case MLLIB:
                {
                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                // Spark training does not run in the selected container; an explicit container
                // choice only produces a warning.
                if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                    logger.warn("Ignoring container configuration " + containerSelection.containerConf
                            + ", not compatible with Spark ML engine");
                }

                // Resolved before the anonymous runner is built, so the Spark context conf can
                // capture it; a blank value is sent as an empty string.
                String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);

                // An inline Spark runner with nothing to initialise. Its run writes the expanded
                // script and resource mapping into the model folder, then launches the training
                // class job with the project key and folder path as arguments.
                AbstractSparkBasedRecipeRunner runner = new AbstractSparkBasedRecipeRunner(activity) {
                    @Override
                    public void init() throws Exception {
                    }

                    @Override
                    public void run() throws Exception {
                        // Expands a deep copy with the project variables, so desc.script itself
                        // stays unexpanded; script.json for Spark therefore holds the expanded
                        // form.
                        SerializedShakerScript expandedScript = desc.script.expandedDeepCopy(variablesSevice.getContext(projectKey));

                        // Resources must be gathered before the mapping is written and before the
                        // job is built, since the job ships gatherer.getResourceFiles().
                        gatherer.gatherAndCompute(authCtxService.getAuthCtx(), projectKey, expandedScript.steps);

                        // Save the expanded script and mapped resources into the output model folder
                        JSON.prettyToFile(expandedScript, new File(outModelFolder, "script.json"));
                        JSON.prettyToFile(gatherer.getResourceMapping(), new File(outModelFolder, "resource_mapping.json"));

                        runSpark("prediction",
                                desc.sparkParams.sparkExecutionEngine,
                                new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                                    @Override
                                    public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
                                            SparkSettings sparkSettings,
                                            List<SimpleKeyValue> effectiveConf) throws Exception {
                                        // The H2O flag is true only for the H2O backend, so the
                                        // same training class serves both MLlib and H2O.
                                        return helper.makeClassJobWithNonSecretGlobalFiles("DSS (train): " + activity.id(),
                                                effectiveConf, gatherer.getResourceFiles(),
                                                desc.backendType == MLTask.BackendType.H2O,
                                                "com.daltetra.dip.spark.MLLibPredictionTrainingJob", recipe.getProjectKey(),
                                                outModelFolder.getAbsolutePath());
                                    }

                                    @Override
                                    public SparkOverrideConfig getRecipeOverrideConf() {
                                        return desc.sparkParams.sparkConf;
                                    }

                                    @Override
                                    public Map<String, String> getContextOverrideConf() {
                                        // These entries carry the payload's prepared-DataFrame
                                        // storage level, the repartition flag, the global
                                        // metastore flag and the Hive database to the Spark job as
                                        // context conf.
                                        return CollectionUtils.appendableSSMap()
                                                .put("spark.dku.ml.preparedDF.storageLevel", desc.sparkParams.sparkPreparedDFStorageLevel)
                                                .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(desc.sparkParams.sparkRepartitionNonHDFS))
                                                .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(desc.sparkParams.sparkUseGlobalMetastore))
                                                .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                                .get();
                                    }

                                    @Override
                                    public List<File> getExtraRecursiveFolders() {
                                        // The whole model folder is shipped recursively and
                                        // declared writable, because the job both reads the
                                        // descriptors in it and writes its outputs there.
                                        return Lists.newArrayList(outModelFolder);
                                    }

                                    @Override
                                    public List<String> getWritablePaths() {
                                        return Lists.newArrayList(outModelFolder.getAbsolutePath());
                                    }
                                },
                                new SparkJobHelper.SparkJobPostProcessor() {
                                    @Override
                                    public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
                                        // When the driver runs remotely, the trainedModel entry in
                                        // the folder is extracted back into the model folder. A
                                        // local driver has already written there directly.
                                        if (context.driverRunsRemotely()) {
                                            ZipUnzipDir.extractFolder(new File(outModelFolder, "trainedModel"), outModelFolder);
                                        }
                                    }
                                }, null);
                    }
                };
                SpringUtils.getInstance().autowire(runner);
                runner.init();
                runner.run();
                }
                break;
            default:
                throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }

        // Training diagnostics for this version become job warnings after either backend has
        // finished.
        TrainDiagnostics.mergeIntoWarnings(new FullModelId(projectKey, sm.id, newVersionId), activity.warnContext);
    }

    private void prepareModelFolder(File modelFolder, SplitDesc splitDesc, SplitDesc expandedSplitDesc,
                                    MLAssertionsParams expandedMLAssertionsParams) throws IOException {
        // split.json keeps the split as computed, _esplit.json holds the expanded paths
        JSON.prettyToFile(splitDesc, new File(modelFolder, "split/split.json"));
        // Holds the paths from getExpandedSplit, absolute for local runs or split-relative for
        // container runs, with the schema replaced by the expected preparation output schema.
        JSON.prettyToFile(expandedSplitDesc, new File(modelFolder, "_esplit.json"));

        // Core params with resolved execution params and backend type
        JSON.prettyToFile(resolveCoreParams(), new File(modelFolder, "core_params.json"));
        // The payload's preprocessing and modeling params, stored as given.
        JSON.prettyToFile(desc.preprocessing, new File(modelFolder, "rpreprocessing_params.json"));
        JSON.prettyToFile(desc.modeling, new File(modelFolder, "rmodeling_params.json"));

        // Assertion files are written only for Python backends. The expanded params are null
        // whenever the backend is not Python-based or no assertions were given, so both checks
        // agree.
        if (desc.backendType.isPythonBased() && desc.assertionsParams != null && expandedMLAssertionsParams != null) {
            JSON.prettyToFile(expandedMLAssertionsParams, new File(modelFolder, "_eassertions.json"));
            JSON.prettyToFile(desc.assertionsParams, new File(modelFolder, "rassertions.json"));
        }

        logger.info("Read modeling: \n " + JSON.pretty(desc.modeling));
    }

    private String getLatestVersionFromBackend(SavedModel sm) throws IOException {
        // A single-use ticket secret authenticates the local intercom call.
        String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            // The JSON is read as a list of version headers, and each snippet is then cast to
            // PredictionModelSnippetData below.
            List<PredictionSMMgmtService.PredictionSMVersionHeader> versions = (List<PredictionSMMgmtService.PredictionSMVersionHeader>) tClient.postFormToJSON("/dip/api/tintercom/savedmodels/list-versions",
                    TypeToken.getParameterized(ArrayList.class, PredictionSMMgmtService.PredictionSMVersionHeader.class),
                    new Object[]{"projectKey", projectKey, "savedModelId", sm.id});

            PredictionSMMgmtService.PredictionSMVersionHeader lastVersion = null;
            // Keeps the header with the largest trainDate, and the first one wins a tie. Example:
            // train dates 100, 300, 200 return the version with 300. An empty list returns null,
            // and the caller then trains from scratch.
            for(PredictionSMMgmtService.PredictionSMVersionHeader version : versions) {
                if (lastVersion == null || ((PredictionModelSnippetData) version.snippet).trainDate > ((PredictionModelSnippetData) lastVersion.snippet).trainDate) {
                    lastVersion = version;
                }
            }
            return lastVersion == null ? null : lastVersion.versionId;
        }
    }

    private void runPartitionedTraining(FlowSavedModel fsm, File outModelFolder) throws Exception {
        // Start time of the whole partition activity, used later for the aggregated train info
        // timings.
        long startTime = System.currentTimeMillis();

        String currentJobId = JobContext.getCurrentJobContext().jobId;
        // One lock per job and saved model, so concurrent partition activities of the same job
        // update the shared extract one at a time.
        NamedLocks.MonitorableReentrantLock jobLock = PartitionedExtractService.getJobLock(currentJobId, sm);

        // Identify the source model version to use for this partition model
        FullModelId sourceModelFmi = null;
        // Resolving the source and creating the extract happen under the lock, so only the first
        // partition of a job creates the extract and the others reuse it.
        jobLock.lock();
        try {
            switch (desc.partSource) {
            case ACTIVE_VERSION:
                // The active version is used only if it is set and its folder exists. Otherwise
                // partSource becomes NONE, so hasSource is false later and the schema check is
                // skipped.
                if (StringUtils.isNotBlank(sm.activeVersion)) {
                    File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
                    if (activeModelFolder.exists()) {
                        sourceModelFmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
                    }
                }
                if (sourceModelFmi == null) {
                    logger.warnV("No active model version found for Saved Model '%s', training model from scratch", sm.id);
                    desc.partSource = PredictionTrainingRecipePayloadParams.PartitionedTrainingSource.NONE;
                }
                break;
            case LATEST_VERSION:
                // Asks the backend for the version with the latest train date; null downgrades to
                // training from scratch, as for a missing active version.
                String latestModelVersionId = getLatestVersionFromBackend(sm);
                if (latestModelVersionId == null) {
                    logger.warnV("No model version found for Saved Model '%s', training model from scratch", sm.id);
                    desc.partSource = PredictionTrainingRecipePayloadParams.PartitionedTrainingSource.NONE;
                } else {
                    sourceModelFmi = new FullModelId(sm.projectKey, sm.id, latestModelVersionId);
                }
                break;
            case EXPLICIT_VERSION:
                // An explicit source must name an existing version folder; a blank id or a missing
                // folder fails the activity instead of falling back.
                if (StringUtils.isBlank(desc.partSourceVersionId)) {
                    throw new IllegalArgumentException("No explicit partitioned model source given");
                }
                File explicitModelFolder = MLPaths.savedModelVersionFolder(sm, desc.partSourceVersionId);
                if (! explicitModelFolder.exists()) {
                    throw new IllegalArgumentException("Partitioned model source version '" + desc.partSourceVersionId + "' does not exist");
                }
                sourceModelFmi = new FullModelId(sm.projectKey, sm.id, desc.partSourceVersionId);
                break;
            case NONE:
                break;
            default:
                throw new NotImplementedException("Unsupported partitioned source type: " + desc.partSource.name());
            }

            // Create the partitioned extract for this job if it does not exist yet
            partitionedExtractService.getOrCreate(currentJobId, sm, sourceModelFmi);
        } finally {
            jobLock.unlock();
        }


        // The raw partition id keys the FullModelId and the extract maps, while the encoded form
        // builds the folder path.
        Partition partition = activity.getSubgraph().getTargetPartition(fsm);
        String partitionName = partition.id();

        String encodedPartitionName = PartitioningUtils.encode(partitionName);
        // The part version is a separate timestamp from newVersionId, so each retraining of a
        // partition gets its own part folder.
        String partVersionId = "" + System.currentTimeMillis();
        // Links the global version id with this partition and its part version. The snippet, the
        // pipeline meta and the metrics aggregation use it.
        FullModelId partitionFmi = new FullModelId(sm.projectKey, sm.id, newVersionId, partitionName, partVersionId);

        File partOutModelFolder = MLPaths.savedModelPartVersionFolder(sm, encodedPartitionName, partVersionId);

        // train.log for partitioned runs goes to the part folder.
        runFolder = partOutModelFolder;

        // Split lives in a subfolder of the model folder
        File splitFolder = new File(partOutModelFolder, "split");
        DKUFileUtils.mkdirs(splitFolder);

        // Default to an empty preparation script
        if (desc.script == null) desc.script = new SerializedShakerScript();

        ContainerExecRuntimeConfig predictionContainerConfig =
                new ContainerExecConfigSelector().selectForML_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerSelection, desc.backendType);


        // The partitionedModel flag is true unless the target partition reports isNP; getSplit
        // then allows only the single-dataset split policy.
        SplitDesc splitDesc = getSplit(splitFolder, !partition.isNP());
        SplitDesc expandedSplitDesc = getExpandedSplit(splitDesc, splitFolder, predictionContainerConfig);
        MLAssertionsParams expandedAssertionsParams = getExpandedAssertionsParams(desc.assertionsParams,
                splitDesc, splitFolder, desc.operationMode, predictionContainerConfig != null);

        // Compares the source version's stored split schema with the new one, and only when a
        // source version was actually found.
        if(desc.partSource.hasSource() && sourceModelFmi != null) {
            File oldSplitFile = DKUFileUtils.getWithin(sourceModelFmi.getModelFolder(), "split", "split.json");
            logger.infoV("Source split %s", oldSplitFile.getAbsolutePath());
            SplitDesc oldSplitDesc = JSON.parseFile(oldSplitFile,SplitDesc.class);

            // Check that the source model schema matches the new one
            try {
                // The source schema is labelled as the saved one and the new one as the deployed
                // one. Only an IllegalArgumentException is acted on, and it is logged as a
                // warning, so a mismatch does not stop training.
                SchemaReader.isSchemaCompatible(oldSplitDesc.schema, splitDesc.schema ,
                        "Saved model", "Deployed model", false);
            } catch(IllegalArgumentException ex) {
                logger.warn("Original saved model schema and newly generated one do not match.", ex);
            }
        }



        prepareModelFolder(partOutModelFolder, splitDesc, expandedSplitDesc, expandedAssertionsParams);

        logger.info("Read modeling: \n " + JSON.pretty(desc.modeling));

        File selectionStateFolder = new File(MLPaths.savedModelCoreFolder(sm), "selection");

        // Partitioned training supports only PY_MEMORY. The check comes after the part folder has
        // been prepared, so a rejected backend leaves those descriptor files in place.
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new NotImplementedException("Unsupported backend type for partitioned model training: " + desc.backendType);
        }


        JobContext.getCurrentActivitySummary().engineType = "DSS";

        AbstractPythonRecipeRunner runner = new PythonPredictionTrainRecipeSubrunner(partOutModelFolder, predictionContainerConfig, selectionStateFolder);
        SpringUtils.getInstance().autowire(runner);
        runner.init();
        runner.run();

        // Copy only the JSON descriptor files to the global model folder
        DKUFileUtils.copyDirectoryWithoutReplacing(partOutModelFolder, outModelFolder, new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".json");
            }
        });

        // The partition's own train info, used for its evaluation labels.
        ModelTrainInfo partMti = JSON.parseFile(new File(partOutModelFolder, "train_info.json"), ModelTrainInfo.class);

        {
            // User meta for the partition folder, built like the global one in run but from the
            // partition's files, and without the partitioned name suffix.
            ModelUserMeta mum = new ModelUserMeta();

            ActualModelParameters amp = JSON.parseFile(new File(partOutModelFolder, "actual_params.json"), ActualModelParameters.class);
            PostTrainPredictionModelingParams resolved = (PostTrainPredictionModelingParams)amp.resolved;
            mum.name = resolved.algorithm.meta.generateName(desc.modeling);

            // Set classifier threshold in user meta to be the default active
            if (desc.core.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
                BinaryClassificationModelPerf perf = JSON.parseFile(new File(partOutModelFolder, "perf.json"), BinaryClassificationModelPerf.class);
                mum.activeClassifierThreshold = perf.usedThreshold;
            }
            String defaultInputDataset = ((FlowDataset)recipe.getPredecessors().get(0)).getFullName();
            mum.labels = EvaluationLabelsHelper.getTrainTimeLabels_T(recipe.getModel(), splitDesc.params, sm, defaultInputDataset, resolved.algorithm.name(), partMti);
            JSON.prettyToFile(mum, new File(partOutModelFolder, "user_meta.json"));
            // Pipeline meta is filled for the partition id here; run fills it for the global id.
            PredictionSMMgmtService.fillPipelineMeta(partitionFmi);
        }

        // A second critical section: between the two locks the slow training ran unlocked, so the
        // extract is read again here rather than kept from before.
        jobLock.lock();
        try {
            PartitionedModelExtract extract = partitionedExtractService.get(currentJobId, sm);

            // Extract coming from another job: mark its partition parts as reused
            if (!StringUtils.equals(extract.jobId, currentJobId)) {
                extract.jobId = currentJobId;
                // Reset to 0 so that the increment below makes it 1 for the first partition of
                // this job; each later partition of the same job adds one.
                extract.jobIdUpdate = 0;
                extract.setStatesToReused();
            }

            extract.jobIdUpdate++;
            // finalCommit reads jobIdVersion to choose which version to activate for a partitioned
            // model.
            extract.jobIdVersion = newVersionId;

            // One entry per partition name, so retraining a partition replaces its part version in
            // the map.
            extract.versions.put(partitionName, partVersionId);

            ModelTrainInfo mti = JSON.parseFile(new File(partOutModelFolder, "train_info.json"), ModelTrainInfo.class);
            // Records the partition's training state from its own train_info.json in the extract.
            extract.setState(partitionName, mti.state);

            // Enrich snippet under locks
            try {
                PredictionModelDetails details = PredictionResultsReader.makeDetails(partitionFmi);
                PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(details);
                PredictionResultsReader.addPartitionedModelInfo(snippet, partitionFmi);
                if (details.trainDiagnostics != null) {
                    details.trainDiagnostics.mergeIntoWarnings(activity.warnContext);
                }
                extract.summaries.put(partitionName, new PartitionedModelExtract.PartitionedModelSummary(snippet));
            } catch (IOException ex) {
                logger.warn("Failed to retrieve partitioned model snippet", ex);
            }

            // The shared extract is stored first, then written to parts.json in the global folder
            // as a snapshot after this partition.
            partitionedExtractService.set(currentJobId, sm, extract);

            // Save temp extract for this iteration inside the model output folder
            JSON.prettyToFile(extract, new File(outModelFolder, "parts.json"));
        } finally {
            jobLock.unlock();
        }

        // Grab all reachable partitioned models and aggregate metrics
        FullModelId globalModelId = new FullModelId(sm.projectKey, sm.id, newVersionId);
        // Runs after the lock is released and gathers metrics from every partition reachable from
        // the global version id, including partitions trained by other activities.
        List<PredictionModelDetails> modelDetailsList = StratifiedMetricsAggregator.retrievePerPartitionMetrics(globalModelId);

        // Save train information
        ModelTrainInfo mti = globalModelId.parseModelFile("train_info.json", ModelTrainInfo.class);
        StratifiedMetricsAggregator.setTrainInfo(mti, startTime, System.currentTimeMillis());
        JSON.prettyToFile(mti, globalModelId.getModelFile("train_info.json"));

        // Compute and save overall metrics
        StratifiedMetricsAggregator.computeAndSaveOverallMetrics(
                desc.core.prediction_type,
                modelDetailsList,
                globalModelId
                );


        // Save aggregated split description
        combinePartsSplitDesc(splitDesc, globalModelId);
        // Overwrites the global split.json with the current split description after the partition
        // counts were combined into it.
        JSON.prettyToFile(splitDesc, new File(outModelFolder, "split/split.json"));
    }

    private MLAssertionsParams getExpandedAssertionsParams(MLAssertionsParams assertionsParams,
                                                           SplitDesc splitDesc,
                                                           File splitsFolder,
                                                           PredictionTrainingRecipePayloadParams.OperationMode operationMode,
                                                           boolean runsInContainer) {
        // Expanded assertions exist only for Python backends with assertions; null tells
        // prepareModelFolder to write no assertion files.
        if (desc.backendType.isPythonBased() && assertionsParams != null) {
            // Works on a deep copy, so desc.assertionsParams keeps its original paths and is
            // written unchanged as rassertions.json.
            MLAssertionsParams expandedAssertions = JSON.deepCopy(assertionsParams);
            // With TRAIN_SPLITTED_ONLY the masks point at the test split. Every other mode points
            // them at the full data.
            String testPath = operationMode == PredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_ONLY ? splitDesc.testPath : splitDesc.fullPath;
            for (MLAssertionsParams.MLAssertion assertion : expandedAssertions.assertions) {
                // Container runs get paths relative to the split folder name; local runs get paths
                // resolved against the actual split folder.
                if(runsInContainer){
                    assertion.setMaskPathForContainer("split", testPath);
                } else {
                    assertion.setMaskPath(splitsFolder, testPath);
                }
            }
            return expandedAssertions;
        }
        return null;
    }

    private SplitDesc getExpandedSplit(SplitDesc splitDesc, File splitFolder, ContainerExecRuntimeConfig predictionContainerConfig) {
        // The copy is changed so that split.json keeps the relative paths from the generator.
        SplitDesc expandedSplitDesc = JSON.deepCopy(splitDesc);
        // Train and test paths are expanded together, keyed on trainPath. A relative path p
        // becomes the absolute path of splitFolder/p locally, or split/p inside a container, where
        // the model folder is the working root.
        if (expandedSplitDesc.trainPath != null) {
            File trainPath = new File(splitFolder, expandedSplitDesc.trainPath);
            File testPath = new File(splitFolder, expandedSplitDesc.testPath);
            if(predictionContainerConfig == null) {
                expandedSplitDesc.trainPath = trainPath.getAbsolutePath();
                expandedSplitDesc.testPath = testPath.getAbsolutePath();
            } else {
                expandedSplitDesc.trainPath = "split/"+expandedSplitDesc.trainPath;
                expandedSplitDesc.testPath = "split/"+expandedSplitDesc.testPath;
            }
        }
        if (expandedSplitDesc.fullPath != null) {
            File fullPath = new File(splitFolder, expandedSplitDesc.fullPath);
            if(predictionContainerConfig == null) {
                expandedSplitDesc.fullPath = fullPath.getAbsolutePath();
            } else {
                expandedSplitDesc.fullPath = "split/"+expandedSplitDesc.fullPath;
            }
        }

        // The expanded descriptor carries the expected preparation output schema, whatever schema
        // the split itself recorded.
        expandedSplitDesc.schema = desc.expectedPreparationOutputSchema;
        return expandedSplitDesc;
    }

    // Merges the split descriptions of all partitions into the global split description
    private void combinePartsSplitDesc(SplitDesc globalSplitDesc, FullModelId fmi) throws IOException {
        // Counts are zeroed first so that the merge builds totals from the per-partition split
        // files rather than starting from this partition's own counts.
        globalSplitDesc.testRows = 0L;
        globalSplitDesc.trainRows = 0L;
        globalSplitDesc.fullRows = 0L;

        for(String partitionName: StratifiedModelUtils.fetchPartitions(fmi)) {
            FullModelId partFmi = FullModelId.getModelPartition(fmi, partitionName);
            // Each partition's split.json is read through its partition model id and merged into
            // the global descriptor.
            SplitDesc partSplitDesc = partFmi.parseSessionFile("split/split.json", SplitDesc.class);
            StratifiedModelUtils.mergeSplitDesc(globalSplitDesc, partSplitDesc);
        }
    }

    /**
     * Copies the core params and fills in execution params and the backend type if missing
     */
    private ResolvedPredictionCoreParams resolveCoreParams() {
        // The deep copy leaves desc.core unchanged. Every execution param below is overwritten
        // from the payload and runner state, while the backend type is filled in only when the
        // core params lack one.
        ResolvedPredictionCoreParams res = JSON.deepCopy(desc.core);
       if (res.executionParams == null) {
           res.executionParams = new TrainExecutionParams();
       }

       res.executionParams.sparkParams = desc.sparkParams;
       res.executionParams.containerSelection = containerSelection;
       res.executionParams.envSelection = desc.envSelection;
       res.executionParams.envName = desc.envName;

       if (res.backendType == null) {
           res.backendType = desc.backendType;
       }

       return res;
   }

    @Override
    public void finalCommit() throws Exception {
        // The new version becomes active when the publish policy is unconditional or when the
        // saved model has no valid active version; otherwise the current active version stays.
        if (sm.publishPolicy == SavedModel.ModelPublishPolicy.UNCONDITIONAL ||
                !MLFlowUtils.hasValidActiveVersion(sm)) {

            logger.info("Setting new version as active scoring version");

            String secret = ticketService.getSingleTicket().getSecret();
            // For partitioned models the version comes from the job's extract, that is the version
            // recorded by the last partition to update it in this job.
            String lastVersionId = newVersionId;

            if(sm.isPartitioned()) {
                lastVersionId =
                        partitionedExtractService.get(
                                JobContext.getCurrentJobContext().jobId,
                                sm
                        ).jobIdVersion;
            }

            // Activation goes through the local intercom API, authenticated by a single-use
            // ticket.
            try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret) ) {
                tClient.postFormToJSON("/dip/api/tintercom/savedmodels/set-active", Void.class,
                        new Object[]{
                                "projectKey", projectKey,
                                "smId", sm.id,
                                "versionId", lastVersionId
                        });
            }
        }

        // The log is copied whether or not activation happened.
        copyLogFile();
    }

    private void copyLogFile() {
        try {
            // copy the log file to the saved model(s)
            JobContext jac = JobContext.getCurrentJobContext();
            // Copies this activity's log into runFolder as train.log. An I/O or security failure
            // is only logged, so a missing log never fails the commit.
            File activityLogFile = LogsService.getActivityLogFile(jac.projectKey, jac.jobId, activity.id());
            FileUtils.copyFile(activityLogFile, new File(runFolder, "train.log"));
        } catch (IOException | DKUSecurityException e) {
            logger.warn("Could not copy the training log file to the saved model.", e);
        }
    }

    private SplitDesc getSplit(File splitFolder, boolean partitionedModel) throws Exception {
        // Both main and test roles are collected; the single-dataset policies use the first one,
        // and the two-dataset policy resolves each role by name instead.
        List<FlowDataset> inputFDSs = ((RecipeRunnableSubgraph)activity.getSubgraph()).getSourceDatasetsForRole("main", "test");

        SplitDesc sd = null;
        // Non-Spark backends compute the split here with a generator. Spark-based backends get a
        // descriptor with policy none and instance id unique- followed by the new version id, and
        // no generator runs.
        boolean forced = !desc.backendType.isSparkBased();
        if (!forced) {
            sd = new SplitDesc();
            sd.policyId = "none";
            sd.instanceId = "unique-" + newVersionId;
        }

        // Partitioned training supports only the single-dataset split policy; anything else fails
        // before any dataset is read.
        if (partitionedModel && desc.splitParams.ttPolicy != SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET) {
            throw new NotImplementedException("Partitioned models are not implemented for this split policy " + desc.splitParams.ttPolicy);
        }
        // A deep copy, because selectPartitions changes the selections and desc.splitParams must
        // keep the user's settings.
        SplitParams sp = JSON.deepCopy(desc.splitParams);
        ForcedSplitGenerator fsg = null;

        switch (desc.splitParams.ttPolicy) {
        case SPLIT_SINGLE_DATASET:
            if (inputFDSs.size() == 0) {
                throw ErrorContext.iae("No dataset input in training recipe");
            }
            FlowDataset inputFDS = inputFDSs.get(0);
            Dataset inputDataset = inputFDS.getMandatory(datasetsDAO);

            // Limits the selection to the partitions this activity's subgraph reads.
            selectPartitions(inputDataset, sp.ssdSelection, inputFDS);


            if (forced) {
                // Only RANDOM and SORTED split modes are handled for a single dataset; any other
                // mode throws, even though the partitions were already selected.
                if (desc.splitParams.ssdSplitMode == SplitParams.SplitMode.RANDOM) {
                    fsg = new RSDForcedSplitGenerator(authCtxService.getAuthCtx(), inputDataset, sp, desc.script,
                            desc.expectedPreparationOutputSchema, splitFolder, desc.operationMode, desc.assertionsParams);
                } else if (desc.splitParams.ssdSplitMode == SplitParams.SplitMode.SORTED) {
                    fsg = new SSDForcedSplitGenerator(authCtxService.getAuthCtx(), inputDataset, sp, desc.script,
                            desc.expectedPreparationOutputSchema, splitFolder, desc.operationMode, desc.assertionsParams);
                } else {
                    throw new NotImplementedException("Invalid split mode");
                }
            }
            break;
        case EXPLICIT_FILTERING_SINGLE_DATASET:
            if (inputFDSs.size() == 0) {
                throw ErrorContext.iae("No dataset input in training recipe");
            }
            inputFDS = inputFDSs.get(0);
            inputDataset = inputFDS.getMandatory(datasetsDAO);

            selectPartitions(inputDataset, sp.efsdTrain.selection, inputFDS);
            selectPartitions(inputDataset, sp.efsdTest.selection, inputFDS);

            if (forced) {
                // Explicit filtering on one dataset passes the same dataset as both train and test
                // input, with separate train and test selections.
                fsg = new EFDForcedSplitGenerator(authCtxService.getAuthCtx(), inputDataset, inputDataset, sp, desc.script,
                            desc.expectedPreparationOutputSchema, splitFolder, desc.assertionsParams);
            }
            break;

        case EXPLICIT_FILTERING_TWO_DATASETS:
            if (inputFDSs.size() < 2) {
                throw ErrorContext.iae("Missing dataset input in training recipe");
            }

            // The two datasets come from the recipe's named main and test inputs, so the order of
            // the source datasets does not matter.
            SerializedRecipe.RecipeInput trainRef = recipe.getModel().getSingleInput("main");
            FlowDataset trainFDS = subgraph.getSourceDataset(trainRef.getLoc(recipe.getProjectKey()).getFullName());
            Dataset trainDataset = trainFDS.getMandatory(datasetsDAO);
            SerializedRecipe.RecipeInput testRef = recipe.getModel().getSingleInput("test");
            FlowDataset testFDS = subgraph.getSourceDataset(testRef.getLoc(recipe.getProjectKey()).getFullName());
            Dataset testDataset = testFDS.getMandatory(datasetsDAO);

            selectPartitions(trainDataset, sp.eftdTrain.selection, trainFDS);
            selectPartitions(testDataset, sp.eftdTest.selection, testFDS);

            if (forced) {
                fsg = new EFDForcedSplitGenerator(authCtxService.getAuthCtx(), trainDataset, testDataset, sp, desc.script,
                        desc.expectedPreparationOutputSchema, splitFolder, desc.assertionsParams);
            }
            break;

        default:
            throw new NotImplementedException();
        }

        if (forced) {
            // The asserts only take effect with assertions enabled; every branch that leaves
            // forced true has assigned fsg.
            assert fsg != null;
            sd = fsg.compute();
        } else {
            assert sd != null;
            // The Spark placeholder carries the copied params, the current time and the expected
            // preparation output schema.
            sd.params = sp;
            sd.generationDate = System.currentTimeMillis();
            sd.schema = desc.expectedPreparationOutputSchema;
        }

        return sd;
    }
    private void selectPartitions(Dataset dataset, DatasetSelection selection, FlowComputable source) {
        // Only partitioned datasets are changed. Their selection is forced to SELECTED with
        // exactly the ids the subgraph reads for this source, which is an empty list if it reads
        // none.
        if (dataset.getPartitioningSchema().isPartitioned()) {
            selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            selection.selectedPartitions = new ArrayList<>();
            for (Partition p : activity.getSubgraph().getSourcePartitions(source)) {
                selection.selectedPartitions.add(p.id());
            }
        }
    }

    /**
     * Runs the Python training module on one model folder, either as a local module or inside a
     * Docker or Kubernetes container, with the ML plugins added to the environment stash.
     */
    protected class PythonPredictionTrainRecipeSubrunner extends AbstractPythonRecipeRunner {
        private final File outModelFolder;
        private final ContainerExecRuntimeConfig predictionContainerConfig;
        private final File selectionStateFolder;

        public PythonPredictionTrainRecipeSubrunner(File outModelFolder, ContainerExecRuntimeConfig predictionContainerConfig,
                                                    File selectionStateFolder) {
            super(PredictionTrainingRecipeRunner.this.activity);
            this.outModelFolder = outModelFolder;
            this.predictionContainerConfig = predictionContainerConfig;
            this.selectionStateFolder = selectionStateFolder;
        }

        @Override
        protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
            // Starts from the base environment stash and adds the plugins listed in
            // desc.usedPlugins for the given container config.
            EnvironmentStash envStash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig);
            mlPluginsService.prepareEnvStashForMLPlugins(envStash, desc.usedPlugins, containerConfig, tmpDir);
            return envStash;
        }

        @Override
        public void init() throws Exception {}

        @Override
        public void run() throws Exception {
            // Writes the unexpanded script; the Spark path writes the expanded one instead.
            JSON.prettyToFile(desc.script, new File(outModelFolder, "script.json"));

            // Grants full filesystem ACLs on the model folder before the process starts, so the
            // training process can write into it.
            FilesystemACLUtils.grantFSFullACLs(authCtxService.getAuthCtx(), projectKey, outModelFolder);

            String envName = desc.envName;
            // A blank env name means the built-in environment, as the log line below reports.
            CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);

            PredictionTrainingRecipeRunner.logger.info("Run training in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " (set at deploy-time)");

            // The temporary output folder is deleted when the try block exits, whether the run
            // succeeds or fails.
            try(AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("prediction-train-recipe", "pyrun")) {
                // Local runs pass the model folder, the shared selection state folder and the
                // operation mode as module arguments. Container runs get the serialised payload
                // instead.
                if (predictionContainerConfig == null) {
                    executeModule(envName, outputTmpDir,"daltetra.doctor.prediction.reg_train_recipe",
                            outModelFolder.getAbsolutePath(), selectionStateFolder.getAbsolutePath(),
                            desc.operationMode.toString());
                } else {
                    switch(predictionContainerConfig.type) {
                    case DOCKER:
                        executeDockerCodeRecipe(codeEnvRef,
                                predictionContainerConfig,
                                outModelFolder,
                                outputTmpDir,
                                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_PYTHON,
                                JSON.json(desc),
                                Collections.emptyMap(),
                                null
                        );
                        break;
                    case KUBERNETES:
                        // The worker pool lives only for this try block and its id reaches the
                        // training kernel through the REMOTE_WORKER_POOL_ID environment variable.
                        try (RemoteWorkerPool remoteWorkerPool = remoteWorkerService.createWorkerPool(projectKey, desc.envName, authCtxService.getAuthCtx(),
                                predictionContainerConfig, desc.usedPlugins)) {
                            Map<String, String> extraEnv = new HashMap<>();
                            PredictionTrainingRecipeRunner.logger.info("Attached remote worker pool to training kernel: " + remoteWorkerPool.workerPoolId);
                            extraEnv.put("REMOTE_WORKER_POOL_ID", remoteWorkerPool.workerPoolId);

                            executeKubernetesCodeRecipe(codeEnvRef,
                                    predictionContainerConfig,
                                    outModelFolder,
                                    outputTmpDir,
                                    RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_PYTHON,
                                    JSON.json(desc),
                                    extraEnv,
                                    null
                            );
                        }
                    // Other container types run nothing.
                    default:
                    }
                }
            }
        }
    }

}
