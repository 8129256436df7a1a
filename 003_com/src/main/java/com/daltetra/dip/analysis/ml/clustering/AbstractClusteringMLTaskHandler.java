/*
 * Base for clustering training handlers: it holds the task context and builds the work set that
 * subclasses train from. init_ expands the task into a work set and builds resolved core params
 * from the task's backend, execution and diagnostics settings. It then writes the task, those
 * params and the script as JSON into the session folder, and finally passes the work set to the
 * preparator. getTrainedModelIds and dispatchWork both read ws, so they only work after init_ has
 * run.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.extract.ClusteringSampleExtractor;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.core.WorkSet.PreprocessingSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public abstract class AbstractClusteringMLTaskHandler extends ClusteringMLTaskHandler {
    protected MLTaskLoc taskLoc;
    protected AnalysisCoreParams acp;
    protected ClusteringMLTask task;
    protected String sessionId;
    protected WorkSet ws;
    protected ResolvedClusteringCoreParams rccp;
    /**
     * Filled by dispatchWork with one entry per preprocessing set, in list order.
     */
    protected Queue<PreprocessingSet> workQueue;
    protected AuthCtx user;

    public AbstractClusteringMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, AuthCtx user) {
        this.acp = acp;
        this.taskLoc = taskLoc;
        this.task = task;
        this.sessionId = sessionId;
        this.user = user;
    }

    /**
     * Order matters: rccp must be filled before dumpParamsOnDisk writes it to disk, and the
     * preparator only receives ws once the parameters have been written.
     */
    protected void init_(WorkSetPreparator preparator) throws Exception {

        ws = new ClusteringParamsExpander(task, sessionId).expand();

        rccp = new ResolvedClusteringCoreParams();
        rccp.backendType = task.backendType;
        rccp.executionParams = TrainExecutionParams.fromMLTask(task, acp.projectKey);
        rccp.diagnosticsSettings = task.diagnosticsSettings;

        dumpParamsOnDisk();

        preparator.prepare(ws);
    }

    /**
     * The three JSON files go side by side in the session folder of this task and session; rccp is
     * written as it stands, so this relies on init_ having built it first.
     */
    protected void dumpParamsOnDisk() throws IOException {
        File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);
        JSON.prettyToFile(this.task, new File(sessionFolder, "mltask.json"));
        JSON.prettyToFile(rccp, new File(sessionFolder, "core_params.json"));
        JSON.prettyToFile(acp.script, new File(sessionFolder, "script.json"));
    }

    /**
     * Reads ws directly, so calling this before init_ throws a NullPointerException.
     */
    @Override
    public List<FullModelId> getTrainedModelIds() {
        return ws.getModelIds();
    }

    /* Common methods */

    /**
     * Prepare the splits. Must be called from non-transactional contexts.
     */
    protected SplitDesc prepareSplits() throws Exception {
        // The extractor refreshes the split when needed and then returns its current description;
        // this method must be called from a non-transactional context.
        ClusteringSampleExtractor cse = new ClusteringSampleExtractor(taskLoc, acp, task.sampling, user);
        cse.updateSplitIfNeeded_NT();
        SplitDesc splitDesc = cse.getUpToDateSplitDesc();

        // A clustering split is expected to have no test part; the assert is only checked when
        // assertions are enabled.
        assert splitDesc.testPath == null;

        return splitDesc;
    }

    /**
     * Dispatch the preprocessing sets as a work queue
     */
    protected void dispatchWork() {
        // Rejecting the empty case also matters because LinkedBlockingQueue throws
        // IllegalArgumentException for a capacity of zero.
        if (ws.preprocessingSets.size() == 0) {
            throw new IllegalArgumentException("No model to train");
        }
        // The capacity equals the set count, so none of the add calls below can hit a full queue.
        workQueue = new LinkedBlockingQueue<PreprocessingSet>(ws.preprocessingSets.size());

        for (PreprocessingSet ps : ws.preprocessingSets) {
            workQueue.add(ps);
        }
    }

    protected static Logger logger = Logger.getLogger("dku.analysis.clustering");

}
