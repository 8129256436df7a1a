/*
 * Trains an ML task by running one Spark-based job per queued preprocessing set, with the split,
 * the Hive database, the job builder, the ticket description and the metric name supplied by
 * subclasses. train() marks a metric and prepares the split. Inside one read transaction it writes
 * the split reference, the split description, the expanded script and the resource mapping into
 * the session folder. It then calls dispatchWork() and runs each set in workQueue through runTrain
 * and then updateTrainInfo, in order. On any failure, every model not yet done across the work set
 * is marked failed and the error is rethrown.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.spark.SparkBasedDoctorJob;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class MLLibMLTaskHandler<T extends MLTask> extends MLTaskHandler<T> {
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected AnalysisDataService dataService;
    @Autowired protected VariablesService variablesService;
    @Autowired protected APITicketService apiTicketService;
    @Autowired protected TransactionService transactionService;
    /**
     * Shared by every train() call on this handler; it is created with new, so the constructor
     * wires its dependencies by hand.
     */
    protected final ResourcesGatherer gatherer = new ResourcesGatherer();

    protected MLLibMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, T task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        // The superclass constructor runs first; autowiring happens here only if the injected
        // services are still unset, so the handler gets its services even when built with new.
        if (datasetsDAO == null || dataService == null) {
            SpringUtils.getInstance().autowire(this);
        }
        // Always wired, whatever the check above decided, since the gatherer is never seen by the
        // container.
        SpringUtils.getInstance().autowire(gatherer);
    }

    protected abstract String getAPITicketDescription();
    protected abstract TrainSparkDoctorJobBuilder getTrainSparkDoctorJobBuilder(
            File sessionFolder, File preprocessingFolder, File modelFolder, SplitDesc splitDesc, String hiveDb);
    protected abstract void updateTrainInfo(WorkSet.PreprocessingSet pps) throws IOException;

    protected abstract SplitDesc prepareSplits() throws Exception;
    protected abstract String getHiveDB(SplitDesc splitDesc) throws IOException;
    protected abstract String getDSSMetricName();

    /**
     * Full abort is a no-op for this engine.
     */
    @Override
    public void abort() {
    }

    @Override
    public void abort(List<FullModelId> fullModelIdSet) throws IOException {
        throw new NotImplementedException("Partial abort is not implemented for this engine");
    }

    /**
     * This engine reports no per-model container metrics and no kernel PIDs.
     */
    @Override
    public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
        return Collections.emptyMap();
    }

    @Override
    public List<Integer> getKernelPids() {
        return Collections.emptyList();
    }

    @Override
    public void train() throws Exception {
        DSSMetrics.registry().meter(getDSSMetricName()).mark();

        // The split must exist before any file is written, because its instanceId goes into
        // split_ref.json and its description into split_desc.json.
        SplitDesc splitDesc = prepareSplits();

        File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);
        JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(sessionFolder, "split_ref.json"));

        String hiveDb;
        // The read transaction covers script expansion, resource gathering and getHiveDB; it
        // closes before any training starts.
        try (Transaction t = transactionService.beginRead()) {
            SerializedShakerScript expandedScript = acp.script.expandedDeepCopy(variablesService.getForProject(acp.projectKey));
            gatherer.gatherAndCompute(user, acp.projectKey, expandedScript.steps);
            JSON.prettyToFile(splitDesc, new File(sessionFolder, "split_desc.json"));
            JSON.prettyToFile(expandedScript, new File(sessionFolder, "escript.json"));
            JSON.prettyToFile(gatherer.getResourceMapping(), new File(sessionFolder, "resource_mapping.json"));
            // May be null or blank; the Spark conf turns that into an empty string.
            hiveDb = getHiveDB(splitDesc);
        }

        dispatchWork();

        try {
            for (WorkSet.PreprocessingSet pps: workQueue) {
                File ppsFolder = new File(pps.run_folder);
                JSON.prettyToFile(pps, new File(ppsFolder, "preprocessing_set.json"));
                // Sets are trained one after another, and only the first modeling set's run folder
                // is used as the model folder, so each set needs at least one modeling set.
                runTrain(sessionFolder, ppsFolder, new File(pps.modelingSets.get(0).run_folder), splitDesc, hiveDb);
                updateTrainInfo(pps);
            }
        } catch (Throwable e) {
            logger.error("Processing failed", e);
            // Runs under the handler's lock so the state changes don't interleave with other
            // synchronized access to the work set.
            synchronized(this) {
                // Walks all of ws.preprocessingSets, not just the sets reached in the loop, so
                // sets that were never started are marked too.
                for (WorkSet.PreprocessingSet pps: ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, e);
                }
            }
            throw e;
        }
    }

    private void runTrain(final File sessionFolder, final File preprocessingFolder, final File modelFolder, final SplitDesc splitDesc, final String hiveDb) throws Exception {
        // The ticket lives only for the duration of one Spark job and the report write, and is
        // closed by try-with-resources even on failure.
        try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(user, getAPITicketDescription(), task)) {
            SparkBasedDoctorJob doctorJob = new SparkBasedDoctorJob(user, acp.projectKey, preprocessingFolder, task, ticket);

            doctorJob.runSpark(getTrainSparkDoctorJobBuilder(sessionFolder,  preprocessingFolder, modelFolder, splitDesc, hiveDb), (context) -> {
                // When the driver ran remotely, the trained model comes back as a trainedModel
                // archive inside the model folder and is unpacked there.
                if (context.driverRunsRemotely()) {
                    ZipUnzipDir.extractFolder(new File(modelFolder, "trainedModel"), modelFolder);
                }
            });

            // An empty JSON object is written as the preprocessing report once the job has
            // finished.
            JSON.prettyToFile(new JsonObject(), new File(preprocessingFolder, "preprocessing_report.json"));
        }
    }

    /**
     * Carries the folders, split and Hive database of one training run into the Spark job
     * settings.
     */
    public static abstract class TrainSparkDoctorJobBuilder extends SparkBasedDoctorJob.SparkDoctorJobBuilder {
        protected final SplitDesc splitDesc;

        private final File sessionFolder;
        private final File preprocessingFolder;
        private final File modelFolder;
        private final String hiveDb;
        private final MLTask task;

        public TrainSparkDoctorJobBuilder(MLTask task, File sessionFolder, File preprocessingFolder, File modelFolder, SplitDesc splitDesc, String hiveDb) {
            this.sessionFolder = sessionFolder;
            this.preprocessingFolder = preprocessingFolder;
            this.modelFolder = modelFolder;
            this.splitDesc = splitDesc;
            this.hiveDb = hiveDb;
            this.task = task;
        }

        @Override
        public Map<String, String> getContextOverrideConf() {
            // Copies the task's Spark settings into spark.dku.* keys; for example, a null or blank
            // hiveDb yields spark.dku.ml.hiveDb set to an empty string.
            return CollectionUtils.<String, String>appendableSSMap()
                    .put("spark.dku.ml.preparedDF.storageLevel", task.sparkParams.sparkPreparedDFStorageLevel)
                    .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(task.sparkParams.sparkRepartitionNonHDFS))
                    .put("spark.dku.ml.fittedDF.checkpoint", task.sparkCheckpoint.name())
                    .put("spark.dku.checkpointDir", task.sparkCheckpointDir)
                    .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(task.sparkParams.sparkUseGlobalMetastore))
                    .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                    .get();
        }

        @Override
        abstract public List<String> getExtraRelevantProjectkeys();

        @Override
        public List<File> getExtraRecursiveFolders() {
            // The job is given all three folders to read recursively.
            return Lists.newArrayList(this.sessionFolder, this.preprocessingFolder, this.modelFolder);
        }

        @Override
        public List<String> getWritablePaths() {
            // Only the model folder is writable by the job.
            return Lists.newArrayList(this.modelFolder.getAbsolutePath());
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.train");
}
