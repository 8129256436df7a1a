/*
 * Trains classical prediction models on MLLib by launching a Spark doctor job for an analysis ML
 * task. init writes the task parameters to disk, expands them into the work set and lets the
 * preparator prepare it. prepareSplits fills a missing split dataset with the analysis input
 * dataset, saves a deep copy of the split parameters with the inferred schema as JSON, and returns
 * it. The job builder passes the session and preprocessing folder paths and a JSON array of model
 * id strings to the Spark main class, and lists the projects whose datasets the split reads.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLLibMLTaskHandler;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.SplitParams.TrainTestPolicy;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet.PreprocessingSet;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MLLibClassicalPredictionMLTaskHandler extends  MLLibMLTaskHandler<ClassicalPredictionMLTask>  {

    /**
     * The models this handler trains; turned into a JSON array of strings as the last job
     * argument.
     */
    private final List<FullModelId> fullModelIds;

    public MLLibClassicalPredictionMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClassicalPredictionMLTask task, String sessionId, List<FullModelId> fmis, AuthCtx authCtx) {
        super(acp, taskLoc, task, sessionId, authCtx);
        this.fullModelIds = fmis;
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        DKUMLUtils.dumpParamsOnDisk(acp, taskLoc, task, sessionId);
        // The expanded work set replaces ws, and only after the parameters have been dumped to
        // disk.
        ws = new ClassicalPredictionParamsExpander(task, sessionId).expand();
        preparator.prepare(ws);
    }

    @Override
    protected String getAPITicketDescription() {
        return "MLLib doctor prediction";
    }

    @Override
    protected String getDSSMetricName() {
        return "dku.ml.predictionTrain.mllibTrain";
    }

    @Override
    protected String getHiveDB(SplitDesc splitDesc) throws IOException {
        return DKUMLUtils.getHiveDb(acp, task, datasetsDAO, splitDesc.params);
    }

    @Override
    protected void updateTrainInfo(PreprocessingSet pps) throws IOException {
        ModelStateHelper.updatePredictionTrainInfoAndUserMeta(task.predictionType, pps);
        // Version info goes into the run folder of the first modeling set only, so the list must
        // not be empty.
        ModelVersioning.dumpTrainVersionInfo(task.backendType, new File(pps.modelingSets.get(0).run_folder));
    }

    @Override
    protected TrainSparkDoctorJobBuilder getTrainSparkDoctorJobBuilder(File sessionFolder, File preprocessingFolder, File modelFolder, SplitDesc splitDesc, String hiveDb) {
        return new TrainSparkDoctorJobBuilder( task, sessionFolder, preprocessingFolder, modelFolder, splitDesc, hiveDb) {
                    @Override
                    public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                        List<String> fmis = new ArrayList<>();
                        for(FullModelId f : fullModelIds) {
                            fmis.add(f.toString());
                        }
                        return helper.makeClassJobWithNonSecretGlobalFiles("DSS (Analysis): " + task.name,
                                effectiveConf,
                                gatherer.getResourceFiles(), task.backendType == BackendType.H2O, mainClass(), acp.projectKey, sessionFolder.getAbsolutePath(), preprocessingFolder.getAbsolutePath(), JSON.json(fmis));
                    }

                    @Override
                    public String mainClass() {
                        return "com.daltetra.dip.spark.MLLibPredictionDoctorJob";
                    }

                    @Override
                    public boolean isMLLib() {
                        return true;
                    }

                    // Returns the projects owning the datasets read by the split; smart names are
                    // resolved against the analysis project, and a policy not listed gives an
                    // empty list.
                    @Override
                    public List<String> getExtraRelevantProjectkeys() {
                        List<String> projectKeys = Lists.newArrayList();
                        switch(splitDesc.params.ttPolicy) {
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
                };
    }

    @Override
    protected SplitDesc prepareSplits() throws Exception {
        SplitDesc expandedSplitDesc = new SplitDesc();
        expandedSplitDesc.generationDate =System.currentTimeMillis();
        // Defaults are written into the task's own split parameters, so the filled dataset name
        // also stays on the task, not only in the saved copy.
        SplitParams splitParams = ((ClassicalPredictionMLTask)task).splitParams;
        if (splitParams.ttPolicy == TrainTestPolicy.SPLIT_SINGLE_DATASET && splitParams.ssdDatasetSmartName == null) {
            splitParams.ssdDatasetSmartName = acp.inputDatasetSmartName;
        } else if (splitParams.ttPolicy == TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET && splitParams.efsdDatasetSmartName == null) {
            splitParams.efsdDatasetSmartName = acp.inputDatasetSmartName;
        }
        // A deep copy keeps later edits to the task's parameters out of the saved split
        // description.
        expandedSplitDesc.params = (SplitParams) JSON.deepCopy(splitParams);
        expandedSplitDesc.policyId ="none";
        // For a task id "abc" the instance id is "unique-abc" and the file written below is
        // "unique-abc.json" in the splits folder, replacing any earlier file of that name.
        expandedSplitDesc.instanceId = "unique-" + ((ClassicalPredictionMLTask)task).id;
        expandedSplitDesc.schema = dataService.getInferredSchemaForML_NT(acp, user);
        JSON.prettyToFile(expandedSplitDesc, new File(taskLoc.getSplitsFolder(), expandedSplitDesc.instanceId + ".json"));
        return expandedSplitDesc;
    }


}
