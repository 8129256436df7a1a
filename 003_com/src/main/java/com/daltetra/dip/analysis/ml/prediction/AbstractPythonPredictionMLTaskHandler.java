/*
 * Runs a prediction ML task through a Python-backed handler and hands each task-type-specific
 * decision to a PredictionMLTaskHandlingStrategy. init first calls init_, which resolves the core
 * params, writes them to disk and asks the strategy to expand the task into the work set ws. Only
 * then does it pass ws to the preparator. prepareSplits builds a split generator from the task's
 * split and assertion params, refreshes its masks, reads the split description and validates it
 * through the strategy. The metric name and thread count also come from the strategy.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.PythonMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.split.PredictionSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGeneratorFactory;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

public abstract class AbstractPythonPredictionMLTaskHandler extends PythonMLTaskHandler<PredictionMLTask> {

    /**
     * Supplies the causal or classical behaviour; every override below forwards to it with the
     * current task.
     */
    protected final PredictionMLTaskHandlingStrategy predictionMLTaskHandlingStrategy;

    /**
     * Stays null until init_ runs, so read it only after init.
     */
    protected ResolvedPredictionCoreParams rpcp;
    /**
     * Kept exactly as given to the constructor.
     */
    protected List<FullModelId> fullModelIds;

    protected AbstractPythonPredictionMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task,
            PredictionMLTaskHandlingStrategy predictionMLTaskHandlingStrategy, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        this.predictionMLTaskHandlingStrategy = predictionMLTaskHandlingStrategy;
        this.fullModelIds = fullModelIds;
    }

    @Override
    protected SplitDesc prepareSplits() throws Exception {
        // When the task has no assertion params, orElse passes null to the factory.
        PredictionSplitGenerator splitGenerator = SplitGeneratorFactory.buildForMLTask(acp, taskLoc, task.splitParams, user, task.getAssertionsParams().orElse(null));
        // The masks are refreshed before the description is read, so getUpToDateSplitDesc reflects
        // the current split and assertion settings.
        splitGenerator.updateSplitAndMLAssertionsMasksIfNeeded_NT();
        SplitDesc splitDesc = splitGenerator.getUpToDateSplitDesc();
        // A strategy that rejects the split throws here, so no SplitDesc is returned for an
        // unusable split.
        checkSplits(splitDesc);
        return splitDesc;
    }

    @Override
    protected String getDSSMetricName() {
        return predictionMLTaskHandlingStrategy.getDSSMetricName(task);
    }

    @Override
    protected void checkSplits(SplitDesc splitDesc) {
        predictionMLTaskHandlingStrategy.checkSplit(task, splitDesc);
    }

    @Override
    protected int getThreadCountToRun() {
        return predictionMLTaskHandlingStrategy.getThreadCountToRun(task);
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        // init_ must come first because it assigns ws; preparing before it would pass an unset
        // work set.
        init_();
        preparator.prepare(ws);
    }

    protected void init_() throws Exception {
        // This is only checked when the JVM runs with assertions enabled.
        assert task.predictionType != null;
        rpcp = task.buildResolvedCoreParams(acp.projectKey);
        // Runs after rpcp is built because the dump takes rpcp as an argument.
        DKUMLUtils.dumpParamsOnDisk(acp, taskLoc, task, sessionId, rpcp);
        ws = predictionMLTaskHandlingStrategy.expandPredictionParams(task, sessionId);
    }

}
