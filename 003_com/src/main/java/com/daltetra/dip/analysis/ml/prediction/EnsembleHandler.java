/*
 * Runs an ensembling training job that builds one model from a list of child models, whose
 * preprocessing and model folders it passes on. EnsembleWorkThread.execute picks a handler with
 * from() according to the head task's backend. It then calls init, records the kernel pid, runs
 * runEnsemble under an abort hook and always calls finish. The Python handler sends a
 * create_ensemble command to an ML kernel over a link. The Spark handler writes session files and
 * launches a Spark job. On failure, every preprocessing set in the work set has its unfinished
 * models marked failed, and done.txt is touched in the session folder either way.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.spark.SparkBasedDoctorJob;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handlers follow a fixed call order: init, getKernelPid, runEnsemble, then finish. abort may be
 * invoked through the hook while runEnsemble is in progress. getKernelPid returns 0 when there is
 * no process.
 */
abstract public class EnsembleHandler {
    abstract public void runEnsemble() throws Exception;
    abstract public void finish() throws Exception;
    abstract public void abort() throws Exception;
    abstract public void init() throws Exception;
    abstract public int getKernelPid();

    /**
     * The backend is read from the head ML task. H2O and MLLIB share the Spark handler and
     * PY_MEMORY uses the Python handler. Any other backend throws IllegalArgumentException. Only
     * the Spark handler receives acp.
     */
    static EnsembleHandler from(AuthCtx authCtx, AnalysisCoreParams acp, FullModelId fmid, List<FullModelId> childFmis, WorkSet.PreprocessingSet pps) throws IOException, NotFoundException {
        MLTask.BackendType backend = fmid.getHeadMLTask().backendType;
        switch (backend) {
            case H2O:
            case MLLIB:
                return new SparkEnsembleHandler(authCtx, fmid, acp, childFmis, pps);
            case PY_MEMORY:
                return new PythonEnsembleHandler(authCtx, fmid, childFmis, pps);
            default:
                throw new IllegalArgumentException("Rescoring not available on backend " + backend);
        }
    }

    /**
     * Builds the future payload for ensembling models
     */
    public static FuturePayload buildFuturePayload(FullModelId fmi) {
        // The payload has action "ensemble" and one target: the given model id with part
        // "ensemble".
        FuturePayload fp = new FuturePayload();
        fp.action = "ensemble";
        fp.targets .add(DSSFuturePayloadUtils.forFMI(fmi).withPart("ensemble"));
        fp.displayName = "Ensemble scoring work";
        return fp;
    }


    /**
     * Runs the ensemble for a single modelId and reports its kernel pid for monitoring. The work
     * produces no result value, so getResult is always null.
     */
    public static class EnsembleWorkThread extends MLBaseService.MLTaskWorkThread {
        @Autowired private MLBaseService mlBaseService;
        private final FullModelId modelId;
        private final List<FullModelId> childFmis;
        /**
         * Holds 0 until the handler's init succeeds. It is written and read under the lock on
         * this, so getPids sees either 0 or the pid captured after init.
         */
        private Integer pid = 0;
        private final WorkSet ws;

        public EnsembleWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams acp, WorkSet ws, FullModelId modelId, List<FullModelId> childFmis) {
            super(user, loc, acp);
            this.modelId = modelId;
            this.childFmis = childFmis;
            this.ws = ws;
            // Autowiring in the constructor makes mlBaseService available before init and execute
            // use it.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            // This returns the base ML payload labelled "train"/"prediction". It does not use the
            // static ensemble payload built above.
            return MLBaseService.buildBaseFuturePayload(loc, "Ensembling prediction models", "train", "prediction");
        }

        @Override
        public void init() throws Exception {
            try {
                mlBaseService.startLogAppender();
            } catch (Exception ex) {
                mlBaseService.setNotWorking(loc);
                throw ex;
            }
        }


        @Override
        public List<FullModelId> modelsBeingTrained() {
            return Lists.newArrayList(modelId);
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<Integer> getPids() {
            // The lock matches the write at handler init, so a caller never reads the pid field
            // mid-update.
            synchronized(this) {
                return Lists.newArrayList(pid);
            }
        }

        @Override
        public Void getResult() {
            return null;
        }

        public void execute() throws Exception {
            // The thread-local context lists only modelId and is reset to null at the end of the
            // finally block.
            mlTaskContext.set(new MLBaseService.MLTaskWorkThread.MLTaskContext(Collections.singletonList(modelId)));
            logger.info("******************************************");
            logger.info("** Start train session " + modelId.getSessionId());
            logger.info("******************************************");
            Throwable error = null;
            try {
                // Only the first preprocessing set goes to the handler. The error path below still
                // marks every set in the work set.
                final EnsembleHandler handler = from(owner, cp, modelId, childFmis, ws.preprocessingSets.get(0));

                // init and the pid capture share the lock. If init throws, finish runs first so a
                // partly started kernel or an open link is released, and the error then reaches
                // the outer catches.
                synchronized (this) {
                    try {
                        handler.init();
                    } catch (Throwable e) {
                        handler.finish();
                        throw e;
                    }
                    pid = handler.getKernelPid();
                }

                // The abort hook exists only for the duration of this try block. If the handler's
                // abort fails, the failure is logged and not propagated.
                try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.abort();
                        } catch (Exception e) {
                            logger.warn("Error white aborting the ensembling task", e);
                        }
                    }
                })) {
                    handler.runEnsemble();
                    // Runs only after runEnsemble returns normally, and uses the first
                    // preprocessing set, the same one passed to the handler.
                    ModelStateHelper.updatePredictionTrainInfoAndUserMeta((((PredictionMLTask) modelId.getHeadMLTask()).predictionType),  ws.preprocessingSets.get(0));
                } finally {
                    // finish runs on both success and failure. For the Python handler it can throw
                    // the kernel's own error, which then reaches the catches below.
                    handler.finish();
                }
            } catch (InterruptedException ex) {
                // An interrupt restores the thread's interrupt flag. Unlike the generic catch, it
                // does not call setQueueState(loc, false).
                Thread.currentThread().interrupt();
                logger.error("Processing failed", ex);
                error = ex;
            } catch (Throwable ex) {
                mlBaseService.setQueueState(loc, false);
                logger.error("Processing failed", ex);
                error = ex;
            } finally {
                // Every preprocessing set, not just the first, has its not-done models marked
                // failed with the same error. This happens under the lock on this.
                if (error != null) {
                    synchronized (this) {
                        for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                            ModelStateHelper.markAllNotDoneAsFailed(pps, error);
                        }
                    }
                }
                // setNotWorking runs on every path, whether or not an error occurred.
                mlBaseService.setNotWorking(loc);

                // Add done file to the session
                try {
                    // done.txt is touched on success and on failure. If writing it fails, the
                    // failure is only logged, so execute does not throw from here.
                    FileUtils.touch(new File(modelId.getSessionFolder(), "done.txt"));
                } catch (IOException e) {
                    logger.error("Failed to mark session as complete", e);
                }

                mlTaskContext.set(null);
            }
        }

        public String getModelId() {
            return modelId.toString();
        }
    }

    /**
     * Drives one ML kernel, local or in a container, through a SingleCommandKernelLink created in
     * init. It sends one create_ensemble request, then collects results or an error in finish.
     */
    private static class PythonEnsembleHandler extends EnsembleHandler {
        private final FullModelId modelId;
        /**
         * The two folder lists are built once, in childFmis order. Index i in both lists refers to
         * the same child model.
         */
        private final List<String> childPreprocessingFolders;
        private final List<String> childModelFolders;
        private final List<FullModelId> childFmis;
        private final WorkSet.PreprocessingSet pps;
        private final AuthCtx authCtx;
        private IAnalysisMLKernel kernel;
        private SingleCommandKernelLink link;
        /**
         * Set in init from whether a container configuration was selected. It decides the kernel
         * type and whether the link uses SSL.
         */
        private boolean runsInContainer = false;
        /**
         * Set only when the ensemble request fails with SocketBlockLinkException. finish then asks
         * the kernel for its error instead of waiting for results.
         */
        private boolean hasError = false;

        public PythonEnsembleHandler(AuthCtx authCtx, FullModelId modelId, List<FullModelId> childFmis, WorkSet.PreprocessingSet pps) {
            this.authCtx = authCtx;
            this.modelId = modelId;
            this.childFmis = childFmis;
            this.pps = pps;
            childPreprocessingFolders = new ArrayList<>(childFmis.size());
            childModelFolders = new ArrayList<>(childFmis.size());
            for (FullModelId fmi : childFmis) {
                childPreprocessingFolders.add(fmi.getPreprocessingFolder().getAbsolutePath());
                childModelFolders.add(fmi.getModelFolder().getAbsolutePath());
            }
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void init() throws Exception {
            logger.info("Acquiring a kernel");
            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            ResolvedCoreParams coreParams = modelId.getResolvedCoreParams();
            String envName = coreParams.executionParams.envName;
            ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, modelId.getProjectKey(), coreParams.executionParams.containerSelection, coreParams.backendType);
            // A null config from the selector means the kernel runs as a local process.
            runsInContainer = (containerConfig != null);

            // Each init creates a link with a freshly generated key. An SSL context is attached
            // only for container kernels; local kernels get null.
            this.link = new SingleCommandKernelLink(
                    SecretKeyGenerator.generate(16),
                    dssPortRange,
                    runsInContainer ? EncryptedRPC.getSSLContext() : null);

            MLTaskLoc taskLoc = modelId.getTaskLoc();
            ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forAnalysisMLTrain(authCtx, taskLoc.analysisProjectKey, taskLoc.analysisId, taskLoc.mlTaskId, modelId.getSessionId());
            // The resource-usage context is attached to the current thread before the kernel
            // starts.
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
            if (!runsInContainer) {
                kernel = new AnalysisMLKernel(link, pps, modelId.getProjectKey(), envName, authCtx, new File(pps.run_folder));
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                AnalysisMLContainerKernel containerKernel = new AnalysisMLContainerKernel(link, pps, modelId.getProjectKey(), envName,
                        authCtx, new File(pps.run_folder),
                        modelId.getTaskLoc().getDataFolder(),
                        buildConfig, containerConfig, "doctor-ensemble-"
                );
                kernel = containerKernel;
            }

            // On start failure, kernel is set to null so finish skips kernel cleanup and
            // getKernelPid returns 0. An interrupt also restores the thread's interrupt flag.
            try {
                // Starting ML kernel
                kernel.start();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                kernel = null;
                throw e;
            } catch (Throwable e) {
                kernel = null;
                throw e;
            }
        }

        @Override
        public void finish() throws Exception {
            Exception error = null;
            try {
                if (kernel != null) {
                    // Only collect results from a kernel that was not aborted
                    if (!kernel.isAborted()) {
                        // If hasError is true and waitForError returns null, finish throws
                        // nothing. The exception from runEnsemble has already propagated in that
                        // case.
                        if (!hasError) {
                            try {
                                kernel.waitForResults();
                                ModelStateHelper.updatePredictionTrainInfoAndUserMeta((((PredictionMLTask) modelId.getHeadMLTask()).predictionType), pps);
                            } catch (Exception e) {
                                error = e;
                            }
                        } else {  // we know already what the error is by other means
                            SerializedError serializedError = kernel.waitForError();
                            if (serializedError != null) {
                                error = new APIError.SerializedErrorException(serializedError);
                            }
                        }
                    }

                    // Cleanup and the kill run whenever a kernel exists, including after an abort,
                    // where result collection was skipped.
                    kernel.cleanup();
                    kernel.killWithoutMercy();
                }
            } catch (Exception e) {
                logger.error("Failure while destroying ml kernel", e);
            } finally {
                // Clearing the field makes later abort calls do nothing and makes getKernelPid
                // return 0.
                kernel = null;
            }
            try {
                // The link is closed even when kernel is null, for example after a failed kernel
                // start.
                link.close();
            } catch (Exception e) {
                logger.error("Failure while closing link to kernel", e);
            }
            if (error != null) {
                throw error;
            }
        }

        @Override
        public int getKernelPid() {
            return kernel==null ? 0 : kernel.getPid();
        }

        private String getCoreParams() throws IOException {
            return JSON.json(modelId.getResolvedCoreParams());
        }

        @Override
        public void abort() throws Exception {
            // Only delegates to the kernel. finish then sees isAborted and skips result
            // collection.
            if (kernel!=null) {
                kernel.abort();
            }
        }

        @Override
        public void runEnsemble() throws Exception {
            // collector_data.json is copied from the first child's preprocessing folder into the
            // ensemble's. This requires at least one child; otherwise get(0) throws
            // IndexOutOfBoundsException.
            FileUtils.copyFile(childFmis.get(0).getPreprocessingFile("collector_data.json"), modelId.getPreprocessingFile("collector_data.json"));

            JsonObject command = new JsonObject();
            // split_desc and core_params are JSON text stored as string properties. The whole
            // command is then serialized again when the request is built.
            command.addProperty("split_desc", JSON.json(modelId.getSplitDesc()));
            command.addProperty("core_params", getCoreParams());
            command.addProperty("model_folder", modelId.getModelFolder().getAbsolutePath());
            command.addProperty("preprocessing_folder", modelId.getPreprocessingFolder().getAbsolutePath());
            command.addProperty("split_folder", modelId.getSplitFolder().getAbsolutePath());

            // The folder lists are sent as JSON array strings, in the same child order, so the
            // kernel can pair them by index.
            command.addProperty("model_folders", JSON.json(childModelFolders));
            command.addProperty("preprocessing_folders", JSON.json(childPreprocessingFolders));

            try {
                // Calling call() on the async execution waits in this thread for the kernel's
                // reply, typed as String.
                link.executeAsync(new AnalysisMLKernel.ComputeRequest("create_ensemble", JSON.json(command)), null, String.class, "Failed to ensemble").call();
            } catch (SocketBlockLinkException e) {
                // The flag is set before rethrowing so that finish fetches the kernel's serialized
                // error. The rethrown exception carries the kernel's log tail.
                hasError = true;
                throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
            }
        }
    }

    /**
     * Writes the split, expanded script and resource mapping into the session folder, then runs a
     * Spark job with the named main class. Services are autowired in init rather than in the
     * constructor, so init must run before runEnsemble.
     */
    static class SparkEnsembleHandler extends EnsembleHandler {
        @Autowired private VariablesService variablesService;
        @Autowired private APITicketService apiTicketService;
        @Autowired private TransactionService transactionService;
        @Autowired private DatasetsDAO datasetsDAO;

        private IsolableProcess process;
        private final FullModelId modelId;
        private final AnalysisCoreParams acp;
        /**
         * Autowired in init. It collects resources from the expanded script steps, and its
         * resource files are shipped to the Spark job.
         */
        private ResourcesGatherer gatherer = new ResourcesGatherer();
        private AuthCtx user;
        private final List<FullModelId> fmis;
        private final List<String> childPreprocessingFolders;
        private final List<String> childModelFolders;

        public SparkEnsembleHandler(AuthCtx ctx, FullModelId modelId, AnalysisCoreParams acp, List<FullModelId> fmis, WorkSet.PreprocessingSet pps) {
            this.modelId = modelId;
            this.user = ctx;
            this.acp = acp;
            this.fmis = fmis;
            // Built in the same child order as fmis, as in the Python handler.
            this.childPreprocessingFolders = new ArrayList<>();
            this.childModelFolders = new ArrayList<>();
            for (FullModelId fmi : fmis) {
                childPreprocessingFolders.add(fmi.getPreprocessingFolder().getAbsolutePath());
                childModelFolders.add(fmi.getModelFolder().getAbsolutePath());
            }
        }

        private SplitDesc getSplitDesc() throws IOException {
            // Resolves the split in two steps: split_ref.json in the session names an instance id,
            // which selects <id>.json in the task's splits folder. For example, an id "s1" loads
            // s1.json.
            String splitRefPath = modelId.getSessionFile("split_ref.json").getAbsolutePath();
            String splitRef = JSON.parseFile(splitRefPath, SplitDesc.SplitRef.class).splitInstanceId;
            File splits = modelId.getTaskLoc().getSplitsFolder();
            return JSON.parseFile(new File(splits, splitRef + ".json"), SplitDesc.class);
        }

        @Override
        public void runEnsemble() throws Exception {
            final SplitDesc splitDesc = getSplitDesc();
            final PredictionMLTask task = (PredictionMLTask) modelId.getHeadMLTask();
            final File sessionFolder = modelId.getSessionFolder();

            // split_ref.json is rewritten from the loaded descriptor's instanceId.
            JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(sessionFolder, "split_ref.json"));

            // Dump various parameters into the session folder
            String hiveDb;
            // The read transaction covers variable expansion, resource gathering and the Hive
            // database lookup.
            try (Transaction t = transactionService.beginRead()) {
                // escript.json gets a deep copy of the script expanded with the project variables.
                // The resources are gathered from a separately expanded copy.
                SerializedShakerScript expandedScript = acp.script.expandedDeepCopy(variablesService.getForProject(acp.projectKey));

                gatherer.gatherAndCompute(user, acp.projectKey,
                        acp.script.expandedDeepCopy(variablesService.getForProject(acp.projectKey)).steps);

                JSON.prettyToFile(splitDesc, new File(sessionFolder, "split_desc.json"));
                JSON.prettyToFile(expandedScript, new File(sessionFolder, "escript.json"));
                JSON.prettyToFile(gatherer.getResourceMapping(), new File(sessionFolder, "resource_mapping.json"));

                // Assigned inside the transaction and read later by getContextOverrideConf.
                hiveDb = DKUMLUtils.getHiveDb(acp, task, datasetsDAO, splitDesc.params);
            }

            // The ticket is closed when this try exits, which is after the Spark job and the empty
            // report write.
            try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(user, "MLLib doctor ensembling", task)) {
                SparkBasedDoctorJob doctorJob = new SparkBasedDoctorJob(user, acp.projectKey, modelId.getPreprocessingFolder(), task, ticket);
                doctorJob.runSpark(new SparkBasedDoctorJob.SparkDoctorJobBuilder() {
                    @Override
                    public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings,
                            List<SimpleKeyValue> effectiveConf) throws Exception {
                        // The H2O flag is true only for the H2O backend. The job arguments are the
                        // session folder, the ensemble's model and preprocessing folders, and the
                        // two child lists as JSON.
                        return helper.makeClassJobWithNonSecretGlobalFiles(
                                "DSS (Analysis): " + task.name,
                                effectiveConf, gatherer.getResourceFiles(),
                                task.backendType == MLTask.BackendType.H2O,
                                mainClass(), acp.projectKey,
                                // arguments
                                sessionFolder.getAbsolutePath(),
                                modelId.getModelFolder().getAbsolutePath(),
                                modelId.getPreprocessingFolder().getAbsolutePath(),
                                JSON.json(childModelFolders),
                                JSON.json(childPreprocessingFolders));
                    }

                    @Override
                    public String mainClass() {
                        return "com.daltetra.dip.spark.MLLibEnsemblingJob";
                    }

                    @Override
                    public boolean isMLLib() {
                        return true;
                    }

                    @Override
                    public Map<String, String> getContextOverrideConf() {
                        // A blank hiveDb becomes "" so the key is always present. The boolean
                        // settings are passed as strings.
                        return CollectionUtils.appendableSSMap()
                                .put("spark.dku.ml.preparedDF.storageLevel", task.sparkParams.sparkPreparedDFStorageLevel)
                                .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(task.sparkParams.sparkRepartitionNonHDFS))
                                .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(task.sparkParams.sparkUseGlobalMetastore))
                                .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                .get();
                    }

                    @Override
                    public List<File> getExtraRecursiveFolders() {
                        // The list holds the session folder, the ensemble's own preprocessing and
                        // model folders, and two folders per child. For example, 2 children give 7
                        // folders.
                        List<File> dirs = Lists.newArrayList(sessionFolder, modelId.getPreprocessingFolder(), modelId.getModelFolder());
                        for (FullModelId fmi : fmis) {
                            dirs.addAll(Lists.newArrayList(fmi.getPreprocessingFolder(), fmi.getModelFolder()));
                        }
                        return dirs;
                    }

                    @Override
                    public List<String> getWritablePaths() {
                        // Only the ensemble's model folder is listed as writable; the child
                        // folders are not.
                        return Lists.newArrayList(modelId.getModelFolder().getAbsolutePath());
                    }
                }, new SparkJobHelper.SparkJobPostProcessor() {
                    @Override
                    public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
                        // When the driver runs remotely, the trainedModel entry is extracted into
                        // the model folder afterwards.
                        if (context.driverRunsRemotely()) {
                            ZipUnzipDir.extractFolder(new File(modelId.getModelFolder(), "trainedModel"), modelId.getModelFolder());
                        }
                    }
                });

                // Write an empty preprocessing report
                JSON.prettyToFile(new JsonObject(), new File(modelId.getPreprocessingFolder(), "preprocessing_report.json"));
            }
        }


        @Override
        public void abort() throws Exception {
            // Kills only when a process is held. An IOException during the kill is logged, not
            // thrown.
            if (process!=null) {
                try {
                    this.process.niceThenEvilKill();
                } catch (IOException e) {
                    logger.error("Killing failed", e);
                }
            }
        }

        @Override
        public void init() throws Exception {
            // Injects the services and the gatherer here. runEnsemble depends on both.
            SpringUtils.getInstance().autowire(this);
            SpringUtils.getInstance().autowire(gatherer);
        }

        @Override
        public void finish() throws Exception {

        }

        @Override
        public int getKernelPid() {
            // Returns 0 while no process is held.
            if (process!=null) return process.getWorkingPid();
            return 0;
        }
    }

    /**
     * This static logger is shared by the nested handler classes.
     */
    private static final Logger logger = Logger.getLogger("dku.analysis.prediction.ensembles");
}
