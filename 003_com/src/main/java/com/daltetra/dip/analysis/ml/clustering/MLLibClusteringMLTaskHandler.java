/*
 * Drives clustering training on the MLLib/Spark backend. init writes the task parameters to disk,
 * expands the task into the work set and hands it to the preparator. prepareSplits writes a single
 * split description with no real train/test split to the task's splits folder. The returned
 * builder launches the Spark doctor job with the session and preprocessing folders. The base
 * handler calls these overrides and passes the results along: the split, its Hive database and the
 * job builder.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.MLLibMLTaskHandler;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MLLibClusteringMLTaskHandler extends MLLibMLTaskHandler<ClusteringMLTask> {

    public MLLibClusteringMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc,  ClusteringMLTask task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        DKUMLUtils.dumpParamsOnDisk(acp, taskLoc, task, sessionId);
        // ws must be assigned before prepare, because the preparator works on this expanded work
        // set.
        this.ws = new ClusteringParamsExpander(task, sessionId).expand();
        preparator.prepare(ws);
    }
    
    @Override
    protected String getAPITicketDescription() {
        return "MLLib doctor clustering";
    }

    @Override
    protected String getDSSMetricName() {
        return "dku.ml.clusteringTrain.mllibTrain";
    }

    @Override
    protected String getHiveDB(SplitDesc splitDesc) throws IOException {
        // Takes the Hive database from the split's cparams, so it reflects the training dataset
        // chosen in prepareSplits.
        return DKUMLUtils.getHiveDb(acp, task, datasetsDAO, splitDesc.cparams);
    }

    @Override
    protected void updateTrainInfo(WorkSet.PreprocessingSet pps) throws IOException {
        ModelStateHelper.updateClusteringTrainInfoAndUserMeta(pps);
    }

    @Override
    protected TrainSparkDoctorJobBuilder getTrainSparkDoctorJobBuilder(final File sessionFolder, final File preprocessingFolder, final File modelFolder, SplitDesc splitDesc, String hiveDb) {
        // The anonymous builder captures task, acp and splitDesc so that the Spark job gets the
        // job arguments for this task.
        return new TrainSparkDoctorJobBuilder(task, sessionFolder, preprocessingFolder, modelFolder, splitDesc, hiveDb){
            @Override
            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                // The boolean argument is true only for the H2O backend. After the main class come
                // the project key, the session folder path and the preprocessing folder path, in
                // that order.
                return helper.makeClassJobWithNonSecretGlobalFiles("DSS (Analysis): "+task.name, effectiveConf, gatherer.getResourceFiles(),
                        task.backendType == MLTask.BackendType.H2O, mainClass(), acp.projectKey, sessionFolder.getAbsolutePath(), preprocessingFolder.getAbsolutePath());
            }

            @Override
            public String mainClass() {
                return "com.daltetra.dip.spark.MLLibClusteringDoctorJob";
            }
            
            @Override
            public boolean isMLLib() {
                return true;
            }

            @Override
            public List<String> getExtraRelevantProjectkeys() {
                // Resolves the training dataset's smart name against the analysis project, so a
                // dataset from another project adds that project's key.
                return Lists.newArrayList(
                        AnyLoc.resolveSmart(acp.projectKey, splitDesc.cparams.datasetSmartName).getProjectKey()
                );
            }
        };
    }

    @Override
    protected SplitDesc prepareSplits() throws Exception {
        logger.debug("DATASET AT " + acp.inputDatasetSmartName);
        // The sampling is deep-copied so that the edits to cparams below do not change the task's
        // own sampling object. For task id "abc", the instance id is "unique-abc".
        SplitDesc expandedSplitDesc = new SplitDesc("none", "unique-" + task.id,
                (ClusteringMLTask.ClusterSampling) JSON.deepCopy(task.sampling),
                dataService.getInferredSchemaForML_NT(acp, user));
        // Falls back to the analysis input dataset when the sampling names no dataset of its own.
        String trainDS = task.sampling.datasetSmartName == null ?  acp.inputDatasetSmartName :  task.sampling.datasetSmartName;
        expandedSplitDesc.cparams.datasetSmartName = trainDS;
        // The selection is the task's own selection object, not the deep-copied one.
        expandedSplitDesc.cparams.selection = task.sampling.selection;

        // Written as <instanceId>.json, for example "unique-abc.json", in the task's splits
        // folder.
        JSON.prettyToFile(expandedSplitDesc, new File(taskLoc.getSplitsFolder(), expandedSplitDesc.instanceId + ".json"));
        return expandedSplitDesc;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.clustering");
}
