/*
 * Trains clustering models by running one Spark job per queued preprocessing set. train first
 * builds a single split over the full sampling and writes the split reference. Inside a read
 * transaction it expands the script, gathers its resources, writes the split description, expanded
 * script and resource mapping into the session folder, and resolves a Hive database. It then
 * dispatches work and, for each preprocessing set, runs a doctor job under an expiring API ticket
 * before updating the model's train info. If anything fails, every model not yet done in every
 * preprocessing set is marked failed and the error is rethrown.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.ml.spark.SparkBasedDoctorJob;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * MLLib clustering handler, orchestrating the running of a Spark job
 * 
 */
public class MLLibClusteringHandler extends AbstractClusteringMLTaskHandler {

    /**
     * Spring-injected dependencies; init autowires the handler by hand when the DAO or the data
     * service is still null.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private AnalysisDataService dataService;

    @Autowired
    private VariablesService variablesService;
    
    @Autowired
    private APITicketService apiTicketService;
    
    @Autowired
	private TransactionService transactionService;

    /**
     * Collects the resources that the expanded script steps need; its files are shipped with the
     * Spark job and its mapping is written to resource_mapping.json.
     */
    private final ResourcesGatherer gatherer = new ResourcesGatherer();
    
    /**
     * Used by abort and getKernelPids; while it is null, abort does nothing and no pid is
     * reported.
     */
    private IsolableProcess process;
    
    public MLLibClusteringHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        super.init_(preparator);
        // Wires only when fields are unset, so a handler already wired by the container is not
        // wired a second time.
        if(datasetsDAO == null || dataService == null) {
            SpringUtils.getInstance().autowire(this);
        }
        // The gatherer is created with new, so it needs its own wiring on every init whatever the
        // state of the fields above.
        SpringUtils.getInstance().autowire(gatherer);
    }

    @Override
    public void abort() {
        if (process != null) {
            // A failed kill is logged and swallowed, so abort never throws.
            try {
                process.niceThenEvilKill();
            } catch(IOException e) {
                logger.error("Killing failed", e);
            }
        }
    }


    @Override
    public void train() throws Exception {
    	// The split must exist first because split_ref.json stores its instanceId.
    	SplitDesc splitDesc = prepareSplits();
        File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);
        
        JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(sessionFolder, "split_ref.json"));
        
    	String hiveDb;
		// The read transaction covers only script expansion, resource gathering and the Hive
		// lookup; it closes before dispatchWork, so it is not held during the Spark runs.
		try (Transaction t = transactionService.beginRead()) {
	        SerializedShakerScript expandedScript = acp.script.expandedDeepCopy(variablesService.getContext(acp.projectKey));
	        gatherer.gatherAndCompute(user, acp.projectKey, expandedScript.steps);
	        
	        JSON.prettyToFile(splitDesc, new File(sessionFolder, "split_desc.json"));
	        // The expanded script, not acp.script, is what is saved and scanned for resources.
	        JSON.prettyToFile(expandedScript, new File(sessionFolder, "escript.json"));
	        JSON.prettyToFile(gatherer.getResourceMapping(), new File(sessionFolder, "resource_mapping.json"));
	        hiveDb = DKUMLUtils.getHiveDb(acp, task, datasetsDAO, splitDesc.cparams);
		}
		
        // Fills workQueue, which the loop below consumes.
        dispatchWork();
        
        try {
            // Sets run one after another in this thread; only the first modeling set's run folder
            // is used as the model folder.
            for (WorkSet.PreprocessingSet pps : this.workQueue) {
                File ppsFolder = new File(pps.run_folder);
                JSON.prettyToFile(pps, new File(ppsFolder, "preprocessing_set.json"));
                
                runTrain(sessionFolder, ppsFolder, new File(pps.modelingSets.get(0).run_folder), splitDesc, hiveDb);
                
                ModelStateHelper.updateClusteringTrainInfoAndUserMeta(pps);
            }
        } catch(Throwable ex) {
            logger.error("Processing failed", ex);
            synchronized (this) {
                for (WorkSet.PreprocessingSet pps : this.ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, ex);
                }
            }
            throw ex;
        }
    }
    
    private void runTrain(final File sessionFolder, final File preprocessingFolder, final File modelFolder, 
			final SplitDesc splitDesc, final String hiveDb) 
			throws Exception {

		// The ticket lives for the whole Spark run and the report write, and is closed when the
		// try block ends.
		try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(user, "MLLib doctor clustering", task)) {
			SparkBasedDoctorJob doctorJob = new SparkBasedDoctorJob(user, acp.projectKey, preprocessingFolder, task, ticket);

			doctorJob.runSpark(new SparkBasedDoctorJob.SparkDoctorJobBuilder() {

				@Override
				public String mainClass() {
					return "com.daltetra.dip.spark.MLLibClusteringDoctorJob";
				}

				@Override
				public <T extends SparkJob> T buildSparkJob(final SparkJobHelper<T> helper, final File runDir,
						final SparkSettings sparkSettings,
						List<SimpleKeyValue> effectiveConf) throws Exception {
					// The job receives the project key plus the session and preprocessing folder
					// paths as arguments; the extra flag is true only when backendType is H2O.
					return helper.makeClassJobWithNonSecretGlobalFiles("DSS (Analysis): " + task.name, effectiveConf, gatherer.getResourceFiles(),
							task.backendType == MLTask.BackendType.H2O, "com.daltetra.dip.spark.MLLibClusteringDoctorJob",
							acp.projectKey, sessionFolder.getAbsolutePath(), preprocessingFolder.getAbsolutePath());
				}

				@Override
				public Map<String, String> getContextOverrideConf() {
					// A blank or null hiveDb is sent as "", so the hiveDb key is always present in
					// the overrides.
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
					// The dataset smart name is resolved against the analysis project, so a
					// dataset from another project adds that project's key.
					return Lists.newArrayList(AnyLoc.resolveSmart(acp.projectKey, splitDesc.cparams.datasetSmartName).getProjectKey());
				}

				@Override
				public List<File> getExtraRecursiveFolders() {
					// All three folders are made available recursively, but only the model folder
					// is writable.
					return Lists.newArrayList(sessionFolder, preprocessingFolder, modelFolder);
				}

				@Override
				public List<String> getWritablePaths() {
					return Lists.newArrayList(modelFolder.getAbsolutePath());
				}
			},  new SparkJobHelper.SparkJobPostProcessor() {

				@Override
				public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
					// When the driver runs remotely, the model arrives as a trainedModel archive
					// inside the model folder and is unpacked in place.
					if (context.driverRunsRemotely()) {
						ZipUnzipDir.extractFolder(new File(modelFolder, "trainedModel"), modelFolder);
					}
				}
			});

			// Reached only if runSpark returned without throwing, so an empty report marks a
			// completed preprocessing run.
			JSON.prettyToFile(new JsonObject(), new File(preprocessingFolder, "preprocessing_report.json"));
		}
    }
    
    // For now we just compute a full train to have a single split
    @Override
    protected SplitDesc prepareSplits() throws Exception {
    	logger.debug("DATASET AT " + acp.inputDatasetSmartName);
        // The split uses type "none" and instance id "unique-" plus the task id, e.g. task id km1
        // gives unique-km1 and a splits file named unique-km1.json.
        SplitDesc expandedSplitDesc = new SplitDesc("none", "unique-" + task.id, JSON.deepCopy(task.sampling), null);

        // Falls back to the analysis input dataset when the sampling names none.
        String trainDS = task.sampling.datasetSmartName==null?acp.inputDatasetSmartName:task.sampling.datasetSmartName;
        expandedSplitDesc.cparams.datasetSmartName = trainDS;
        expandedSplitDesc.cparams.selection = task.sampling.selection;
        expandedSplitDesc.schema = dataService.getInferredSchemaForML_NT(acp, user);

        JSON.prettyToFile(expandedSplitDesc, new File(taskLoc.getSplitsFolder(), expandedSplitDesc.instanceId + ".json"));
        
        return expandedSplitDesc;
    }


    @Override
    public List<Integer> getKernelPids() {
        // Returns at most one pid; a working pid of 0 is treated as no running process.
        List<Integer> ret = Lists.newArrayList();
        if (process != null) {
            int pid = process.getWorkingPid();
            if (pid != 0) {
                ret.add(pid);
            }
        }
        return ret;
    }
}
