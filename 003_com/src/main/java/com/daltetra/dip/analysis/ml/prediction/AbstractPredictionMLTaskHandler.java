/*
 * Base handler for a prediction task that keeps the context passed to its constructor and the
 * state that subclasses build on. init_ expands the task into a work set, copies task settings
 * into resolved core params, and writes the params as JSON into the session folder. prepareSplits
 * builds the train/test split description, and dispatchWork loads the work set's preprocessing
 * sets into a bounded queue. ws and rpcp stay null until init_ runs, so init_ must come before the
 * other methods that read them.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.analysis.ml.prediction.split.PredictionSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGeneratorFactory;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public abstract class AbstractPredictionMLTaskHandler extends PredictionMLTaskHandler {

    public AbstractPredictionMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc,
                                           PredictionMLTask task, String sessionId, AuthCtx user) {
        this.acp = acp;
        this.taskLoc = taskLoc;
        this.task = task;
        this.sessionId = sessionId;
        this.user = user;
    }

    /**
     * Builds ws first, then fills rpcp field by field from the task, and writes both to disk only
     * after rpcp is complete.
     */
    protected void init_(boolean onePPSPerModel) throws Exception {
        this.ws = new PredictionParamsExpander(task, sessionId).expand();
        this.rpcp = new ResolvedPredictionCoreParams();
        rpcp.prediction_type = task.predictionType;
        rpcp.target_variable = task.targetVariable;
        rpcp.weight = task.weight;
        rpcp.time = task.time;
        rpcp.calibration = task.calibration;
        rpcp.partitionedModel = task.partitionedModel;
        rpcp.backendType = task.backendType;
        // Execution params are derived from the task and the project key in acp, not copied
        // directly.
        rpcp.executionParams = TrainExecutionParams.fromMLTask(task, acp.projectKey);
        rpcp.diagnosticsSettings = task.diagnosticsSettings;
        // Runs last so the written core_params.json holds every field assigned above.
        dumpParamsOnDisk();
    }

    /**
     * Writes three pretty-printed JSON files (resolved params, task, script) into the session
     * folder resolved from taskLoc and sessionId; rpcp must already be set by init_.
     */
    protected void dumpParamsOnDisk() throws IOException {
        File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);
        JSON.prettyToFile(rpcp, new File(sessionFolder, "core_params.json"));
        JSON.prettyToFile(task, new File(sessionFolder, "mltask.json"));
        JSON.prettyToFile(acp.script, new File(sessionFolder, "script.json"));
    }

    @Override
    public List<FullModelId> getTrainedModelIds() {
        // Reads from the work set, so calling this before init_ hits a null ws.
        return ws.getModelIds();
    }

    @Override
    public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
        // Returns a new empty map each time, so no per-model usage metrics are reported.
        return new HashMap<>();
    }

    protected SplitDesc prepareSplits() throws Exception {
        // The generator uses both the split params and the assertions params.
        PredictionSplitGenerator sg = SplitGeneratorFactory.buildForMLTask(acp, taskLoc, task.splitParams, user, task.assertionsParams);
        // Refreshes the split and ML assertion masks before the description is read, so the
        // returned description is current.
        sg.updateSplitAndMLAssertionsMasksIfNeeded_NT();
        return sg.getUpToDateSplitDesc();
    }

    @Override
    public void abort(List<FullModelId> fullModelIdSet) throws IOException {
        // Always throws; partial abort of selected models is not supported.
        throw new NotImplementedException("Partial abort is not implemented for this engine");
    }

    protected void dispatchWork() {
        // Queue capacity equals the number of preprocessing sets, so every add below fits;
        // LinkedBlockingQueue rejects a capacity of zero, so an empty work set throws here.
        workQueue = new LinkedBlockingQueue<WorkSet.PreprocessingSet>(ws.preprocessingSets.size());
        for (WorkSet.PreprocessingSet ps : ws.preprocessingSets) {
            workQueue.add(ps);
        }
    }

    protected static Logger logger = Logger.getLogger("dku.analysis.prediction");
    protected MLTaskLoc taskLoc;
    protected AnalysisCoreParams acp;
    protected PredictionMLTask task;
    protected String sessionId;
    protected WorkSet ws;
    protected ResolvedPredictionCoreParams rpcp;
    /**
     * Stays null until dispatchWork fills it.
     */
    protected Queue<WorkSet.PreprocessingSet> workQueue;
    protected AuthCtx user;
}
