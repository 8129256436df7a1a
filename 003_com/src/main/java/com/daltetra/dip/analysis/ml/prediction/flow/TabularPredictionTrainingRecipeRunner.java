/*
 * Trains a tabular prediction saved model as a job recipe, either as a single new version or one
 * partition at a time that feeds a global version shared by the job. run() checks the backend,
 * derives a new version id, writes the input schema into that version's folder, then branches. The
 * unpartitioned path prepares splits and the model folder and starts a runner supplied by the
 * subclass. The partitioned path trains into a fresh per-partition folder, then merges state,
 * split counts and metrics into the global version through a PartitionedModelExtract held by
 * PartitionedExtractService, inside two sections guarded by a named lock built from the job id and
 * saved model. Subclasses supply the command, payload, execution type, backend check and
 * unpartitioned runner.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.StratifiedMetricsAggregator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.AlgorithmDeprecation;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class TabularPredictionTrainingRecipeRunner extends AbstractPredictionTrainingRecipeRunner {
    /**
     * Protected and static, so subclasses log under the same category.
     */
    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.train");

    /**
     * Keeps, per job id and saved model, the partitioned extract, the job's version id and an
     * update counter shared by every partition training of that job; runPartitionedTraining reads
     * and writes it and getVersionToActivate reads it.
     */
    @Autowired
    private PartitionedExtractService partitionedExtractService;

    protected TabularPredictionTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Runs first in run() through performChecksBeforeRun, so an exception here aborts the job
     * before any version id, folder or file is created.
     */
    abstract protected void checkBackendAndPredictionType();

    /**
     * The desc argument is not read here; a subclass that overrides this hook receives the payload
     * for checks of its own.
     */
    protected void performChecksBeforeRun(AbstractPredictionTrainingRecipePayloadParams desc) throws Exception {
        checkBackendAndPredictionType();
    }

    /**
     * Becomes the command of each PythonPredictionTrainRecipeSubrunner built by
     * createPythonPredictionTrainingSubrunner.
     */
    abstract protected String getCommand();

    /**
     * Called many times in one run, and the run mutates the returned object (script, partSource);
     * later calls only see those changes if the same instance is returned each time.
     */
    abstract protected AbstractPredictionTrainingRecipePayloadParams getDesc();

    abstract protected RemoteRunsRegistry.ExecutionType getRemoteExecutionType();

    /**
     * Used only on the unpartitioned path, after splits and the model folder are ready; the
     * returned runner goes to startRunner.
     */
    abstract protected InitializableAbortableRecipeRunner createUnpartitionedRunner(FullModelId fmi,
                                                                                    File outModelFolder,
                                                                                    ContainerExecRuntimeConfig containerConfig,
                                                                                    ContainerExecSelection containerSelection) throws Exception;

    /**
     * Automatic permission handling is turned off because runPartitionedTraining grants ACLs on
     * the partition folder itself through grantRelevantPermissionForPartitionedTraining before the
     * runner starts.
     */
    protected PythonPredictionTrainRecipeSubrunner createPartitionedRunner(FullModelId fmi,
                                                                           File partOutModelFolder,
                                                                           ContainerExecRuntimeConfig containerConfig) throws Exception {
        PythonPredictionTrainRecipeSubrunner runner = createPythonPredictionTrainingSubrunner(fmi, partOutModelFolder, containerConfig);
        runner.disableAutomaticPermissionHandling();
        return runner;
    }

    /**
     * The id is the current time in milliseconds; for partitioned models an underscore and the
     * first 8 hex characters of the MD5 of the target partition id are appended, so a 13-digit
     * millisecond value gives a 22-character id.
     */
    private String getNewVersionId(FlowSavedModel fsm) {
        String ret = "" + System.currentTimeMillis();
        if (fsm.getSavedModel().isPartitioned()) {
            Partition partition = activity.getSubgraph().getTargetPartition(fsm);
            ret += "_" + DigestUtils.md5Hex(partition.id()).substring(0, 8);
        }
        return ret;
    }

    protected PythonPredictionTrainRecipeSubrunner createPythonPredictionTrainingSubrunner(final FullModelId fmi, final File outModelFolder, ContainerExecRuntimeConfig containerConfig) {
        AbstractPredictionTrainingRecipePayloadParams desc = getDesc();
        RemoteRunsRegistry.ExecutionType executionType = getRemoteExecutionType();
        // Side effect: the current activity summary's engine type is set each time a subrunner is
        // built, before the runner exists.
        JobContext.getCurrentActivitySummary().engineType = "DSS";
        // The output folder is passed both as a File and as its absolute path string, and the
        // operation mode as its string form.
        return new PythonPredictionTrainRecipeSubrunner(
            activity,
            fmi,
            outModelFolder,
            containerConfig,
            desc,
            executionType,
            getCommand(),
            outModelFolder.getAbsolutePath(),
            desc.operationMode.toString()
        );
    }

    @SuppressWarnings("unchecked")
    private String getLatestVersionFromBackend(SavedModel sm, String projectKey) throws IOException  {
        // The local intercom client authenticates with a single ticket secret and is closed by
        // try-with-resources after the one request.
        String secret = ticketService.getSingleTicket().getSecret();
        List<PredictionSMMgmtService.PredictionSMVersionHeader> versions;
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            // The response is deserialized as an ArrayList of version headers, hence the unchecked
            // cast and the method-level suppression.
            versions = (List<PredictionSMMgmtService.PredictionSMVersionHeader>) tClient.postFormToJSON(
                "/dip/api/tintercom/savedmodels/list-versions",
                TypeToken.getParameterized(ArrayList.class, PredictionSMMgmtService.PredictionSMVersionHeader.class),
                new Object[]{"projectKey", projectKey, "savedModelId", sm.id}
            );
        }
        // The LATEST_VERSION caller handles a null result by falling back to training from
        // scratch.
        return PredictionSMMgmtService.getLatestSMVersionId(versions);
    }

    /**
     * Rebuilds the global row counts: the three counters are zeroed, then each partition's
     * split/split.json is merged in. Zeroing first keeps the counts already in the passed
     * descriptor, this partition's own split, from being added on top, since its version was put
     * into the extract's versions just before the call.
     */
    private void combinePartsSplitDesc(SplitDesc globalSplitDesc, Set<FullModelId> partitionsFmis) throws IOException {
        globalSplitDesc.testRows = 0;
        globalSplitDesc.trainRows = 0;
        globalSplitDesc.fullRows = 0;
        for (FullModelId partFmi : partitionsFmis) {
            SplitDesc partSplitDesc = partFmi.parseSessionFile("split/split.json", SplitDesc.class);
            StratifiedModelUtils.mergeSplitDesc(globalSplitDesc, partSplitDesc);
        }
    }

    @Override
    protected String getVersionToActivate() {
        // For partitioned models the version comes from the job's entry in the extract service,
        // which runPartitionedTraining sets to this.newVersionId at the end of its second locked
        // section; unpartitioned models activate the version this run created.
        if (sm.isPartitioned()) {
            return partitionedExtractService.get(JobContext.getCurrentJobContext().jobId, this.sm).jobIdVersion;
        } else {
            return this.newVersionId;
        }
    }

    @Override
    protected ResolvedPreprocessingParams getPreprocessing() {
        return getDesc().getPreprocessing();
    }

    @Override
    protected PreTrainModelingParams getModeling() {
        return getDesc().getPreTrainModelingParams();
    }

    @Override
    protected void prepareModelFolder(File modelFolder, ContainerExecSelection containerSelection, ContainerExecRuntimeConfig containerConfig, File splitFolder, SplitDesc splitDesc) throws IOException {
        final AbstractPredictionTrainingRecipePayloadParams desc = getDesc();

        // Assertion params are written only for Python-based backends, and overrides only when at
        // least one override exists; both files are in the folder before the base class prepares
        // the rest.
        if (desc.backendType.isPythonBased() && desc.getAssertionsParams() != null) {
            JSON.prettyToFile(desc.getAssertionsParams(), new File(modelFolder, "rassertions.json"));
        }

        if (desc.getOverridesParams() != null && desc.getOverridesParams().hasOverrides()) {
            JSON.prettyToFile(desc.getOverridesParams(), new File(modelFolder, "roverrides.json"));
        }

        super.prepareModelFolder(modelFolder, containerSelection, containerConfig, splitFolder, splitDesc);
    }

    @Override
    public void run() throws Exception {
        // Checks run before anything touches the saved model folders.
        this.performChecksBeforeRun(getDesc());
        PreTrainPredictionModelingParams modeling = (PreTrainPredictionModelingParams) getDesc().getPreTrainModelingParams();
        // A deprecated algorithm only adds a job warning; training goes on.
        AlgorithmDeprecation.addJobWarningIfDeprecatedAlgo(modeling.algorithm, activity.warnContext, logger);

        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        // Only the first target of the subgraph is read, cast to a FlowSavedModel.
        FlowSavedModel fsm = (FlowSavedModel)subgraph.getTargets().get(0);
        this.sm = fsm.getSavedModel();
        // this.sm and this.newVersionId must be set here, because the paths below and both
        // training methods read them.
        this.newVersionId = getNewVersionId(fsm);

        // For partitioned models this folder holds the global version that the job's partitions
        // merge into; each partition trains in a folder of its own.
        File outModelFolder = MLPaths.savedModelVersionFolder(sm, this.newVersionId);
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
        DKUFileUtils.mkdirs(outModelFolder);

        FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, this.newVersionId);
        List<FlowDataset> inputFDSs = subgraph.getSourceDatasetsForRole("main");
        Dataset inputDataset = inputFDSs.get(0).getMandatory(datasetsDAO);
        // The schema of the first "main" input dataset is written for both paths, so the global
        // partitioned version also gets it.
        JSON.prettyToFile(inputDataset.getSchema(), new File(outModelFolder, "input_dataset_schema.json"));

        if (this.sm.isPartitioned()) {
            runPartitionedTraining(outModelFolder);
        } else {
            runUnpartitionedTraining(newFMI, outModelFolder);
        }

        // Reached only when training did not throw, so a failed run leaves the target status
        // without a model version id.
        activity.getTargetStatus(fsm.getFullId()).modelVersionId = this.newVersionId;
    }

    /**
     * Needs train_info.json in outModelFolder, and perf.json as well for binary classification;
     * the runner writes them for a trained folder, and the merge provides them for the global
     * partitioned folder.
     */
    private void fillAndSaveUserMeta(File outModelFolder,
                                     SplitParams splitParams,
                                     RecipeRunnableSubgraph subgraph) throws Exception {
        AbstractPredictionTrainingRecipePayloadParams desc = getDesc();
        ModelTrainInfo mti = JSON.parseFile(new File(outModelFolder, "train_info.json"), ModelTrainInfo.class);
        // The resolved params are cast to PostTrainPredictionModelingParams; their algorithm name,
        // not the pre-train one, goes into the user meta.
        PostTrainPredictionModelingParams resolved = (PostTrainPredictionModelingParams) updateTrainInfoWithPostSearchDescription(
            outModelFolder,
            mti,
            desc.getPreTrainModelingParams()
        );
        List<FlowDataset> inputFDSs = subgraph.getSourceDatasetsForRole("main");
        String defaultInputDataset = inputFDSs.get(0).getMandatory(datasetsDAO).getFullName();

        ModelUserMeta mum = createUserMeta(
            splitParams,
            mti,
            desc.modelVersionNamePrefix,
            desc.getPreTrainModelingParams().generateName(),
            resolved.algorithm.name(),
            defaultInputDataset
        );

        // Only binary classification stores a threshold: the threshold recorded as used in
        // perf.json becomes the active classifier threshold.
        if (desc.getCoreParams().prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            BinaryClassificationModelPerf perf = JSON.parseFile(new File(outModelFolder, "perf.json"), BinaryClassificationModelPerf.class);
            mum.activeClassifierThreshold = perf.usedThreshold;
        }

        JSON.prettyToFile(mum, new File(outModelFolder, "user_meta.json"));
    }

    private void runUnpartitionedTraining(final FullModelId fmi, final File outModelFolder) throws Exception {
        // runFolder is the version folder here; the partitioned path points it at the partition
        // folder instead.
        this.runFolder = outModelFolder;
        final AbstractPredictionTrainingRecipePayloadParams desc = getDesc();
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        File splitFolder = new File(outModelFolder, "split");
        DKUFileUtils.mkdirs(splitFolder);

        // A null script is replaced by an empty one, so split preparation and folder preparation
        // get a non-null script.
        if (desc.script == null) {
            desc.script = new SerializedShakerScript();
        }

        String projectKey = recipe.getProjectKey();
        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtxService.getAuthCtx(), projectKey, containerSelection, desc.backendType);

        // The third argument is false here; the partitioned path passes !partition.isNP().
        SplitDesc splitDesc = predictionSplitService.prepareSplits(desc, splitFolder, false, this.newVersionId, subgraph);

        // Splits come first because prepareModelFolder takes the split folder and descriptor, and
        // the runner is created only once the folder is ready.
        prepareModelFolder(outModelFolder, containerSelection, containerConfig, splitFolder, splitDesc);
        InitializableAbortableRecipeRunner runner = createUnpartitionedRunner(fmi, outModelFolder, containerConfig, containerSelection);
        startRunner(runner);

        // From here on, every step reads files the runner produced (diagnostics, train_info.json,
        // perf.json), so they must follow startRunner; diagnostics are merged into the job
        // warnings first.
        MLDiagnostics.mergeIntoWarnings(new FullModelId(projectKey, sm.id, this.newVersionId), activity.warnContext);

        fillAndSaveUserMeta(outModelFolder, splitDesc.params, subgraph);
        ModelVersioning.dumpTrainVersionInfo(desc.backendType, outModelFolder);
        PredictionSMMgmtService.fillPipelineMeta(new FullModelId(this.sm.projectKey, this.sm.id, this.newVersionId));
        saveSavedModelOriginInfo(outModelFolder, desc.generatingModelId);
    }

    /**
     * Precondition: run() has set this.sm and this.newVersionId. Each call trains exactly the
     * subgraph's target partition.
     */
    private void runPartitionedTraining(final File outModelFolder) throws Exception {
        final TabularPredictionTrainingRecipePayloadParams desc = (TabularPredictionTrainingRecipePayloadParams) getDesc();
        final RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        FlowSavedModel fsm = (FlowSavedModel)subgraph.getTargets().get(0);
        long startTime = System.currentTimeMillis();

        String currentJobId = JobContext.getCurrentJobContext().jobId;

        // DEEP_HUB is rejected up front; further down, only PY_MEMORY gets a runner.
        if (desc.backendType == MLTask.BackendType.DEEP_HUB) {
            throw new IllegalArgumentException("Only tabular prediction supports partitions, got: " + desc.getClass().getSimpleName());
        }

        // partSource is copied before the switch can reset desc.partSource to NONE. The later
        // hasSource() check therefore still sees the requested source, and its sourceModelFmi null
        // check covers the fallback.
        TabularPredictionTrainingRecipePayloadParams.PartitionedTrainingSource partSource = desc.partSource;
        String partSourceVersionId = desc.partSourceVersionId;

        Partition partition = activity.getSubgraph().getTargetPartition(fsm);
        String partitionName = partition.id();
        String encodedPartitionName = PartitioningUtils.encode(partitionName);
        String partVersionId = "" + System.currentTimeMillis();

        // Identifies this partition's own version inside the global version this.newVersionId.
        FullModelId partitionFmi = new FullModelId(this.sm.projectKey, this.sm.id, this.newVersionId, partitionName, partVersionId);

        // This is the folder for partition train, we will got a new one for each train even if retraining an already done partition
        File partOutModelFolder = MLPaths.savedModelPartVersionFolder(this.sm, encodedPartitionName, partVersionId);
        DKUFileUtils.mkdirs(partOutModelFolder);
        // runFolder is the partition folder here, unlike on the unpartitioned path.
        this.runFolder = partOutModelFolder;

        FullModelId globalModelId = new FullModelId(this.sm.projectKey, this.sm.id, this.newVersionId);
        FullModelId sourceModelFmi = null;
        boolean firstActivity;
        // The lock name is built from the job id and the saved model, so partition trainings that
        // share both contend for it.
        final String lockName =  PartitionedExtractService.getJobLockName(currentJobId, this.sm);

        // The first locked section resolves the source model, ensures the job's extract exists and
        // grants ACLs; training itself happens after the lock is released.
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            if (partSource == null) {
                throw new IllegalArgumentException("Partitioned source cannot be null.");
            }
            switch (partSource) {
                case ACTIVE_VERSION:
                    // The active version is used only when it is set and its folder still exists;
                    // otherwise partSource falls back to NONE and training starts from scratch.
                    if (StringUtils.isNotBlank(sm.activeVersion)) {
                        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
                        if (activeModelFolder.exists()) {
                            sourceModelFmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
                        }
                    }
                    if (sourceModelFmi == null) {
                        logger.warnV("No active model version found for Saved Model '%s', training model from scratch", sm.id);
                        desc.partSource = TabularPredictionTrainingRecipePayloadParams.PartitionedTrainingSource.NONE;
                    }
                    break;
                case LATEST_VERSION:
                    // Asks the backend for the newest version of this saved model; if there is
                    // none, partSource falls back to NONE.
                    String latestModelVersionId = getLatestVersionFromBackend(sm, recipe.getProjectKey());
                    if (latestModelVersionId == null) {
                        logger.warnV("No model version found for Saved Model '%s', training model from scratch", sm.id);
                        desc.partSource = TabularPredictionTrainingRecipePayloadParams.PartitionedTrainingSource.NONE;
                    } else {
                        sourceModelFmi = new FullModelId(this.sm.projectKey, this.sm.id, latestModelVersionId);
                    }
                    break;
                case EXPLICIT_VERSION:
                    // An explicit source must name a version whose folder exists, otherwise the
                    // job fails here and try-with-resources releases the lock.
                    if (StringUtils.isBlank(partSourceVersionId)) {
                        throw new IllegalArgumentException("No explicit partitioned model source given");
                    }
                    File explicitModelFolder = MLPaths.savedModelVersionFolder(sm, partSourceVersionId);
                    if (!explicitModelFolder.exists()) {
                        throw new IllegalArgumentException("Partitioned model source version '" + partSourceVersionId + "' does not exist");
                    }
                    sourceModelFmi = new FullModelId(this.sm.projectKey, this.sm.id, partSourceVersionId);
                    break;
                case NONE:
                    break;
                default:
                    throw new NotImplementedException("Unsupported partitioned source type: " + partSource.name());
            }
            // The extract for this job is created from sourceModelFmi when needed; the returned
            // flag decides whether read ACLs on the global folder are also granted.
            firstActivity = partitionedExtractService.createIfNeeded(currentJobId, sm, sourceModelFmi);
            grantRelevantPermissionForPartitionedTraining(firstActivity, globalModelId, partOutModelFolder);
        }
        // end of locked section
        File splitFolder = new File(partOutModelFolder, "split");
        DKUFileUtils.mkdirs(splitFolder);

        if (desc.script == null) {
            desc.script = new SerializedShakerScript();
        }

        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerSelection, desc.backendType);

        // Splits are written to the partition's folder but tied to the global version id.
        SplitDesc splitDesc = predictionSplitService.prepareSplits(desc, splitFolder, !partition.isNP(), this.newVersionId, subgraph);

        // When a source model is used, its saved split schema is compared with the new one; a
        // mismatch only logs a warning and training continues.
        if (partSource.hasSource() && sourceModelFmi != null) {
            File oldSplitFile = DKUFileUtils.getWithin(sourceModelFmi.getModelFolder(), "split", "split.json");
            logger.infoV("Source split %s", oldSplitFile.getAbsolutePath());
            SplitDesc oldSplitDesc = JSON.parseFile(oldSplitFile, SplitDesc.class);
            try {
                SchemaReader.isSchemaCompatible(
                    oldSplitDesc.schema,
                    splitDesc.schema,
                    "Saved model",
                    "Deployed model",
                    false,
                    false
                );
            } catch (IllegalArgumentException ex) {
                logger.warn("Original saved model schema and newly generated one do not match.", ex);
            }
        }

        prepareModelFolder(partOutModelFolder, containerSelection, containerConfig, splitFolder, splitDesc);

        PreTrainPredictionModelingParams modeling = (PreTrainPredictionModelingParams) desc.getPreTrainModelingParams();
        logger.info("Read modeling: \n " + JSON.prettyLog(modeling));

        PythonPredictionTrainRecipeSubrunner runner;
        // Only PY_MEMORY is supported for partitions; any other backend throws after the folder
        // and splits are already prepared.
        if (desc.backendType == MLTask.BackendType.PY_MEMORY) {
            runner = createPartitionedRunner(partitionFmi, partOutModelFolder, containerConfig);
        } else {
            throw new NotImplementedException("Unsupported backend type for partitioned model training: " + desc.backendType);
        }

        // The lock is not held while the partition trains.
        startRunner(runner);

        // fill metadata for the given partition
        fillAndSaveUserMeta(partOutModelFolder, splitDesc.params, subgraph);
        ModelVersioning.dumpTrainVersionInfo(desc.backendType, partOutModelFolder);
        PredictionSMMgmtService.fillPipelineMeta(partitionFmi);
        // fill main folder (take json only)
        DKUFileUtils.copyDirectory(
            partOutModelFolder,
            outModelFolder,
            EnumSet.of(DKUFileUtils.CopyDirectoryFlags.NoReplacing),
            new FileFilter[]{f -> f.getName().endsWith(".json")}
        );

        // The .json files were copied above from the partition folder into the global folder with
        // the NoReplacing flag. This second locked section does every read and rewrite of the
        // shared extract and the global files, so partitions that finish together do not
        // interleave their updates.
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            PartitionedExtractService.TrainedFromJobModelInfo trainedFromJobModelInfo = partitionedExtractService.get(currentJobId, this.sm);
            PartitionedModelExtract extract = trainedFromJobModelInfo.extract;

            // no version set yet for this job: mark the existing partition states as reused
            if (trainedFromJobModelInfo.jobIdVersion == null) {
                // jobIdVersion stays null until the end of this section sets it, so only the job's
                // first finished partition marks the partitions inherited from the source as
                // reused before adding its own.
                extract.setStatesToReused();
            }
            // Any earlier version for this partition name is overwritten, so the extract points at
            // the folder just trained.
            extract.versions.put(partitionName, partVersionId);

            // fill state and summary for this partition
            ModelTrainInfo partMti = JSON.parseFile(new File(partOutModelFolder, "train_info.json"), ModelTrainInfo.class);
            extract.setState(partitionName, partMti.state);
            // If the snippet cannot be built, only a warning is logged: the partition's version
            // and state stay recorded, but it gets no summary.
            try {
                PredictionModelDetails details = PredictionResultsReader.makeModelDetails(partitionFmi);
                PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(details);
                PredictionResultsReader.addPartitionedModelInfo(snippet, partitionFmi);
                // merge diagnostics into the job warnings
                if (details.mlDiagnostics != null) {
                    details.mlDiagnostics.mergeIntoWarnings(activity.warnContext);
                }
                extract.summaries.put(partitionName, new PartitionedModelExtract.PartitionedModelSummary(snippet));
            } catch (IOException ex) {
                logger.warn("Failed to retrieve partitioned model snippet", ex);
            }

            // Covers every partition listed in the extract, reused ones included, so the global
            // split counts and metrics are recomputed over all of them each time a partition
            // finishes.
            Set<FullModelId> partitionsFmis = globalModelId.getSMPartitionsFmis(extract.versions);
            combinePartsSplitDesc(splitDesc, partitionsFmis);
            JSON.prettyToFile(splitDesc, new File(outModelFolder, "split/split.json"));

            List<ModelDetailsBase> modelDetailsList = StratifiedMetricsAggregator.retrievePerPartitionMetrics(globalModelId, partitionsFmis);

			// Relies on a train_info.json in the global folder, provided by the JSON copy above;
			// its times are set to span from this run's startTime to now.
			ModelTrainInfo mti = globalModelId.parseModelFile("train_info.json", ModelTrainInfo.class);
			StratifiedMetricsAggregator.setTrainInfo(mti, startTime, System.currentTimeMillis());
			JSON.prettyToFile(mti, globalModelId.getModelFile("train_info.json"));
			StratifiedMetricsAggregator.computeAndSaveOverallMetrics(
                desc.getCoreParams().prediction_type, modelDetailsList, globalModelId
            );

            // The update counter grows by one per finished partition (a stored 2 becomes 3), and
            // the same value goes to the origin info and back into the service.
            int newJobIdUpdate = trainedFromJobModelInfo.jobIdUpdate + 1;
            globalModelId.savePartFile(extract);
            saveSavedModelOriginInfo(outModelFolder, desc.generatingModelId, newJobIdUpdate);
            // Storing this.newVersionId as the job's version gives getVersionToActivate its result
            // and makes later partitions skip setStatesToReused.
            partitionedExtractService.set(currentJobId, this.sm, extract, this.newVersionId, newJobIdUpdate);
        }

        // Global metadata is rewritten outside the lock after each partition, from the merged
        // train_info.json and this partition's split params.
        fillAndSaveUserMeta(outModelFolder, splitDesc.params, subgraph);
        ModelVersioning.dumpTrainVersionInfo(desc.backendType, outModelFolder);
        PredictionSMMgmtService.fillPipelineMeta(globalModelId);
    }

    /**
     * Called inside the first locked section: read ACLs on the global version folder are granted
     * only when initialPartition is true, and full ACLs on this partition's folder are granted on
     * every call.
     */
    private void grantRelevantPermissionForPartitionedTraining(boolean initialPartition, FullModelId globalModelId, File partOutModelFolder) throws IOException, DKUSecurityException, InterruptedException {
        if (initialPartition) {
            logger.info("Initial partition, granting read ACLs to Saved Model");
            FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), sm.projectKey, globalModelId.getFolderEnsuringSecurity());
        }
        FilesystemACLUtils.grantFSFullACLs(authCtxService.getAuthCtx(), sm.projectKey, partOutModelFolder);
    }
}
