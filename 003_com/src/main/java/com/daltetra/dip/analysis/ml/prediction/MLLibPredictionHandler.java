/*
 * Trains prediction models by launching a Spark doctor job for each queued preprocessing set.
 * train first builds the split descriptor and writes it to the splits folder. Inside a read
 * transaction it then writes the split reference, split descriptor, variable-expanded script and
 * resource mapping into the session folder and looks up the Hive database. After dispatchWork it
 * runs one Spark job per entry of workQueue and updates each set's train info and version info. If
 * any step fails, every preprocessing set of ws has its unfinished models marked as failed, and
 * the error is rethrown.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.ml.spark.SparkBasedDoctorJob;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MLLibPredictionHandler extends AbstractPredictionMLTaskHandler {
    private static Logger logger = Logger.getLogger("dku.analysis.prediction");

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private AnalysisDataService dataService;
    @Autowired private VariablesService variablesService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private TransactionService transactionService;

    /**
     * Checked by abort, which kills it, and by getKernelPids, which reports its pid, whenever it
     * is non-null.
     */
    private IsolableProcess process;

    /**
     * Collects the resources referenced by the script steps. Its resource files are shipped with
     * the Spark job, and its mapping is written to resource_mapping.json.
     */
    private ResourcesGatherer gatherer = new ResourcesGatherer();
    /**
     * String forms of the model ids, serialized as one JSON array and passed as the last argument
     * of the Spark job.
     */
    private List<String> fullModelIds = new ArrayList<>();

    public MLLibPredictionHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, List<FullModelId> fmis, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        for (FullModelId f : fmis) {
        	fullModelIds.add(f.toString());
        }
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        // Base initialisation runs first, and the resulting ws is then handed to the preparator.
        super.init_(false);

        preparator.prepare(ws);

        // Autowire explicitly if dependencies were not injected
        if (datasetsDAO == null || dataService == null) {
        	SpringUtils.getInstance().autowire(this);
        }
        // The gatherer is created with new rather than injected, so it is autowired here every
        // time, whatever happened to this handler's own fields.
        SpringUtils.getInstance().autowire(gatherer);
    }

    @Override
    public void abort() {
        if (process != null) {
            // A failed kill is only logged, so abort never propagates the IOException.
            try {
                process.niceThenEvilKill();
            } catch (IOException e) {
                logger.error("Killing failed", e);
            }
        }
    }

    @Override
    public void train() throws Exception {
    	// Counts one mark on this meter per train call, before any work that could fail.
    	DSSMetrics.registry().meter("dku.ml.predictionTrain.mllibTrain").mark();
        // Also writes the split descriptor into the task's splits folder as a side effect.
        SplitDesc splitDesc = prepareSplits();

        File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);

        // split_ref.json holds only the split instance id; the full descriptor goes to
        // split_desc.json below.
        JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(sessionFolder, "split_ref.json"));

        String hiveDb;
        // The read transaction spans script expansion, resource gathering, the session files and
        // the Hive database lookup, and it is closed before any Spark job starts.
        try (Transaction t = transactionService.beginRead()) {
            // escript.json holds a variable-expanded deep copy of the script. Resources
            // are gathered from a separately expanded copy.
            SerializedShakerScript expandedScript = acp.script.expandedDeepCopy(variablesService.getContext(acp.projectKey));
            gatherer.gatherAndCompute(user, acp.projectKey, acp.script.expandedDeepCopy(variablesService.getContext(acp.projectKey)).steps);

            JSON.prettyToFile(splitDesc, new File(sessionFolder, "split_desc.json"));
            JSON.prettyToFile(expandedScript, new File(sessionFolder, "escript.json"));
            JSON.prettyToFile(gatherer.getResourceMapping(), new File(sessionFolder, "resource_mapping.json"));

            // May be blank; the Spark context configuration later turns a blank value into an
            // empty string.
            hiveDb = DKUMLUtils.getHiveDb(acp, task, datasetsDAO, splitDesc.params);
        }


        dispatchWork();
        try {
            for (WorkSet.PreprocessingSet pps : workQueue) {
                File ppsFolder = new File(pps.run_folder);
                JSON.prettyToFile(pps, new File(ppsFolder, "preprocessing_set.json"));
                // The trained model is written to the first modeling set's folder
                runTrain(sessionFolder, ppsFolder, new File(pps.modelingSets.get(0).run_folder), splitDesc, hiveDb);

                ModelStateHelper.updatePredictionTrainInfoAndUserMeta(task.predictionType, pps);

                ModelVersioning.dumpTrainVersionInfo(task.backendType, new File(pps.modelingSets.get(0).run_folder));
            }
        } catch (Throwable e) {
            logger.error("Processing failed", e);
            synchronized (this) {
                for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, e);
                }
            }

            throw e;
        }

    }

    private void runTrain(File sessionFolder, File preprocessingFolder, File modelFolder, SplitDesc splitDesc, String hiveDb) throws Exception {

        // The ticket is closed, and so expires, once the Spark job and the report write finish or
        // fail.
        try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(user, "MLLib doctor prediction", this.task)) {
            final SparkBasedDoctorJob doctorJob = new SparkBasedDoctorJob(
                    user,
                    acp.projectKey,
                    preprocessingFolder,
                    task,
                    ticket
            );

            doctorJob.runSpark(
                    new SparkBasedDoctorJob.SparkDoctorJobBuilder() {
                        @Override
                        public String mainClass() {
                            return "com.daltetra.dip.spark.MLLibPredictionDoctorJob";
                        }

                        @Override
                        public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                            // Arguments are passed in order: job name, effective conf, resource
                            // files, a flag that is true only for the H2O backend, main class,
                            // project key, session folder, preprocessing folder, then the JSON
                            // list of model ids.
                            return helper.makeClassJobWithNonSecretGlobalFiles(
                                    "DSS (Analysis): " + task.name,
                                    effectiveConf,
                                    gatherer.getResourceFiles(),
                                    task.backendType == MLTask.BackendType.H2O,
                                    "com.daltetra.dip.spark.MLLibPredictionDoctorJob",
                                    acp.projectKey,
                                    sessionFolder.getAbsolutePath(),
                                    preprocessingFolder.getAbsolutePath(),
                                    JSON.json(fullModelIds));
                        }

                        @Override
                        public Map<String, String> getContextOverrideConf() {
                            // Passes the task's Spark tuning settings to the job as configuration
                            // keys. A null or blank hiveDb is sent as an empty string.
                            return CollectionUtils.appendableSSMap()
                                    .put("spark.dku.ml.preparedDF.storageLevel", task.sparkParams.sparkPreparedDFStorageLevel)
                                    .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(task.sparkParams.sparkRepartitionNonHDFS))
                                    .put("spark.dku.ml.fittedDF.checkpoint", task.sparkCheckpoint.name())
                                    .put("spark.dku.checkpointDir", task.sparkCheckpointDir)
                                    .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(task.sparkParams.sparkUseGlobalMetastore))
                                    .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                    .get();
                        }

                        @Override
                        public List<String> getExtraRelevantProjectkeys() {
                            List<String> projectKeys = Lists.newArrayList();
                            // Collects the project keys of the datasets named in the split params,
                            // resolving each smart name against the current project.
                            // SPLIT_SINGLE_DATASET and EXPLICIT_FILTERING_SINGLE_DATASET add one
                            // key, EXPLICIT_FILTERING_TWO_DATASETS adds two, which may be equal,
                            // and other policies add none.
                            switch (splitDesc.params.ttPolicy) {
                                case EXPLICIT_FILTERING_SINGLE_DATASET:
                                    projectKeys.add(AnyLoc.resolveSmart(acp.projectKey, splitDesc.params.efsdDatasetSmartName).getProjectKey());
                                    break;
                                case EXPLICIT_FILTERING_TWO_DATASETS:
                                    projectKeys.add(AnyLoc.resolveSmart(acp.projectKey, splitDesc.params.eftdTrain.datasetSmartName).getProjectKey());
                                    projectKeys.add(AnyLoc.resolveSmart(acp.projectKey, splitDesc.params.eftdTest.datasetSmartName).getProjectKey());
                                    break;
                                case SPLIT_SINGLE_DATASET:
                                    projectKeys.add(AnyLoc.resolveSmart(acp.projectKey, splitDesc.params.ssdDatasetSmartName).getProjectKey());
                                    break;
                            }
                            return projectKeys;
                        }

                        @Override
                        public List<File> getExtraRecursiveFolders() {
                            // The session, preprocessing and model folders are all made available
                            // to the job, but getWritablePaths grants write access only to
                            // modelFolder.
                            return Lists.newArrayList(sessionFolder, preprocessingFolder, modelFolder);
                        }

                        @Override
                        public List<String> getWritablePaths() {
                            return Lists.newArrayList(modelFolder.getAbsolutePath());
                        }
                    },
                    new SparkJobHelper.SparkJobPostProcessor() {
                        @Override
                        public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
                            // When the driver runs remotely, the model comes back as a
                            // trainedModel archive inside modelFolder, which is unpacked in place.
                            if (context.driverRunsRemotely()) {
                                ZipUnzipDir.extractFolder(new File(modelFolder, "trainedModel"), modelFolder);
                            }
                        }
                    }
            );

            // Written only after runSpark returns normally, and always as an empty JSON object.
            JSON.prettyToFile(new JsonObject(), new File(preprocessingFolder, "preprocessing_report.json"));
        }
    }

    @Override
    protected SplitDesc prepareSplits() throws Exception {
        SplitDesc expandedSplitDesc = new SplitDesc();

        SplitParams splitParams = task.splitParams;
        // Fills a missing dataset name with the analysis input dataset. This mutates
        // task.splitParams itself, so the default stays on the task. The two-dataset policy gets
        // no default.
        if (splitParams.ttPolicy == SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET &&
                splitParams.ssdDatasetSmartName == null) {
            splitParams.ssdDatasetSmartName = acp.inputDatasetSmartName;
        } else if (splitParams.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET &&
                splitParams.efsdDatasetSmartName == null) {
            splitParams.efsdDatasetSmartName = acp.inputDatasetSmartName;
        }

        // Deep copy, so later changes to task.splitParams do not alter the descriptor that is
        // written and returned.
        expandedSplitDesc.params = JSON.deepCopy(splitParams);
        expandedSplitDesc.policyId = "none";
        // One split instance per task, for example task id abc gives instanceId unique-abc, stored
        // as unique-abc.json and referenced from split_ref.json.
        expandedSplitDesc.instanceId = "unique-" + task.id;
        expandedSplitDesc.schema = dataService.getInferredSchemaForML_NT(acp, user);
        JSON.prettyToFile(expandedSplitDesc, new File(taskLoc.getSplitsFolder(), expandedSplitDesc.instanceId + ".json"));

        return expandedSplitDesc;
    }

    @Override
    public List<Integer> getKernelPids() {
        List<Integer> ret = Lists.newArrayList();
        if (process != null) {
            int pid = process.getWorkingPid();
            // A pid of 0 is treated as no running process, which leaves the list empty.
            if (pid != 0) {
                ret.add(pid);
            }
        }
        return ret;
    }
}
