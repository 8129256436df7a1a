/*
 * Worker thread that trains clustering models for preprocessing sets from a shared work queue. For
 * each set, process() sends the core params, remapped preprocessing set and split description as
 * JSON to the kernel's "train_clustering_models_nosave" command and waits for it to finish.
 * postProcess() then updates the models' train info and user meta. An optional set of full model
 * ids limits which preprocessing sets are trained.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClusteringTrainAdditionalThread extends PRNSTrainThread {

    public ClusteringTrainAdditionalThread(AuthCtx authCtx, Queue<WorkSet.PreprocessingSet> workQueue, Set<String> fullModelIds, SplitDesc splitDesc, MLTaskLoc taskLoc, ResolvedClusteringCoreParams rccp, String sessionId, Object sync, ClusteringMLTask task){
        // The base gets an empty list, and the given ids are copied into the inherited
        // fullModelIds set; a null argument adds nothing and so means no limit.
        super(authCtx, workQueue, splitDesc, taskLoc, new ArrayList<>(), sessionId, sync);
        if(fullModelIds!= null){
            this.fullModelIds.addAll(fullModelIds);
        }

        this.task = task;
        this.rccp = rccp;
    }

    @Override
    public String getProjectKey() {
        return taskLoc.analysisProjectKey;
    }

    @Override
    public String getEnvName() throws IOException {
        return rccp.executionParams.envName;
    }

    @Override
    public ClusteringMLTask getTask() {
        return task;
    }

    @Override
    public void process(WorkSet.PreprocessingSet pps) throws Exception {

        if (shallNotProcess(pps)) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("core_params", rccp);
        // The preprocessing set is remapped through the kernel before it is serialized into the
        // request.
        map.put("preprocessing_set", remapPreprocessingSet(pps, kernel));
        map.put("split_desc", getSplitDesc());
        logger.info("SUBMITTING " +  pps.preprocessingId + " in: " + pps.run_folder + " ; modeling set: "+ JSON.log(pps.modelingSets));
        try {
            AnalysisMLKernel.ComputeRequest computeRequest = new AnalysisMLKernel.ComputeRequest("train_clustering_models_nosave", JSON.pretty(map));
            // call() blocks until the kernel answers, so the thread handles one preprocessing set
            // at a time.
            pps.link.executeAsync(computeRequest, null, String.class, "Failed to train").call();
        } catch (SocketBlockLinkException e) {
            // A socket link failure is enriched with the kernel's log tail and rethrown, as a
            // process-died error where the kernel decides it applies.
            throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
        }
    }

    @Override
    protected boolean shallNotProcess(WorkSet.PreprocessingSet pps) {
        // Only the first modeling set's model id is used to build the key from task location,
        // session and preprocessing id. Example: if fullModelIds holds only an id for
        // preprocessing "pp2", a set with preprocessing "pp1" is skipped. A null or empty set
        // processes everything, and an empty modelingSets list makes get(0) throw.
        String firstFMI = new FullModelId(taskLoc, sessionId, pps.preprocessingId, pps.modelingSets.get(0).modelId).toString();
        return (fullModelIds!= null) && !fullModelIds.isEmpty() && !fullModelIds.contains(firstFMI);
    }

    @Override
    public void postProcess(WorkSet.PreprocessingSet pps) throws IOException {
        ModelStateHelper.updateClusteringTrainInfoAndUserMeta(pps);
    }

    private ClusteringMLTask task;
    private ResolvedClusteringCoreParams rccp;

    protected static Logger logger = Logger.getLogger("dku.analysis.train");
}
