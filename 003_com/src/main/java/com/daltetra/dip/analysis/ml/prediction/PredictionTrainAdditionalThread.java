/*
 * A worker that trains models, one preprocessing set at a time, by sending each set's kernel link
 * a compute request. The request names a configurable command and carries a JSON payload with the
 * resolved core params, the remapped preprocessing set, the split description and the task's
 * override params. The constructor turns the requested model ids into strings so that
 * shallNotProcess can skip sets outside that list. An empty list means every set is trained. After
 * a successful call, version info is written to the first modeling set's run folder, and
 * postProcess updates train info and user metadata.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class PredictionTrainAdditionalThread extends PRNSTrainThread {
    private final ResolvedPredictionCoreParams rpcp;
    private final PredictionMLTask task;
    private final String command;

    public PredictionTrainAdditionalThread(AuthCtx authCtx, Queue<WorkSet.PreprocessingSet> q, List<FullModelId> fullModelIds, SplitDesc splitDesc,
            MLTaskLoc taskLoc, ResolvedPredictionCoreParams rpcp, String sessionId, PredictionMLTask task, Object sync, String command) {
        // An empty list is passed up, and the inherited fullModelIds is filled with string ids
        // below. A null or empty argument leaves it empty, which disables filtering.
        super(authCtx, q, splitDesc, taskLoc, new ArrayList<String>(), sessionId, sync);
        if (fullModelIds != null) {
            for (FullModelId fmi : fullModelIds) {
                this.fullModelIds.add(fmi.toString());
            }
        }
        this.task = task;
        this.command = command;
        this.rpcp = rpcp;
    }

    @Override
    public String getProjectKey() {
        return taskLoc.analysisProjectKey;
    }
    @Override
    public String getEnvName() {
        return rpcp.executionParams.envName;
    }
    @Override
    public PredictionMLTask getTask() {
        return task;
    }
    @Override
    public void process(WorkSet.PreprocessingSet pps) throws Exception  {
        // Sets whose first model is not among the requested ids return early, without touching the
        // kernel or the run folder.
        if (shallNotProcess(pps))  {
            logger.info("Not processing pps: " + pps.preprocessingId );
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("core_params", rpcp);
        map.put("preprocessing_set", remapPreprocessingSet(pps, kernel));
        map.put("split_desc", getSplitDesc());
        map.put("ml_overrides_params", task.getOverridesParams());

        try {
            // call() blocks until the kernel answers. The String result is only logged, and any
            // failure leaves the method through an exception.
            String trainRet = pps.link
                    .executeAsync(new AnalysisMLKernel.ComputeRequest(command, JSON.pretty(map)), null, String.class, "Failed to train").call();
            logger.info("Training returned " + trainRet);
        } catch (SocketBlockLinkException e) {
            // The link failure gets the kernel log tail attached, and the kernel may turn it into
            // a process-died exception before it propagates.
            throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
        }
        // Reached only when training returned normally. It writes to the first modeling set's
        // folder only, so later modeling sets get no version file here.
        ModelVersioning.dumpTrainVersionInfo(task.backendType, new File(pps.modelingSets.get(0).run_folder));
    }

    @Override
    protected boolean shallNotProcess(WorkSet.PreprocessingSet pps) {
        // Only the first modeling set is checked, and get(0) needs the set to hold at least one.
        // Example: with requested ids for models A and B, a set whose first model is C is skipped,
        // while with no requested ids nothing is skipped.
        String firstFMI = new FullModelId(taskLoc, sessionId, pps.preprocessingId, pps.modelingSets.get(0).modelId).toString();
        return !fullModelIds.isEmpty() && !fullModelIds.contains(firstFMI);
    }

    @Override
    public void postProcess(WorkSet.PreprocessingSet pps) throws IOException {
        ModelStateHelper.updatePredictionTrainInfoAndUserMeta(task.predictionType, pps);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");
}
