/*
 * Specialises the shared GenAI evaluation Python runner for agents by supplying the values the
 * parent asks for: the evaluation type "agent", the Python module to run, the remote-run execution
 * type and its own logger. Every constructor argument passes unchanged to the parent.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePythonRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Generate and execute a Python-based evaluation recipe code.
 * This recipe code uses the Python API.
 */
public class AgentEvaluationRecipePythonRunner extends AbstractGenAIEvaluationRecipePythonRunner {

    public AgentEvaluationRecipePythonRunner(
            @NonNull JobActivity activity,
            @NonNull AutoDelete contextDir,
            @Nullable String inputDatasetSn,
            @Nullable String outputDatasetSn,
            @Nullable String metricsDatasetSn,
            @Nullable File modelEvaluationFolder,
            @NonNull File additionalLogsDir,
            @NonNull File mainLogFile,
            int ragasMaxWorkers
    ) {
        // The nullable dataset names and evaluation folder, and ragasMaxWorkers, are forwarded
        // without checks. Handling of absent values is left to the parent.
        super(activity, contextDir, inputDatasetSn, outputDatasetSn, metricsDatasetSn, modelEvaluationFolder, additionalLogsDir, mainLogFile, ragasMaxWorkers);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected String getEvalType() {
        return "agent";
    }

    @Override
    protected String getPythonModule() {
        // A dotted Python module path handed to the parent. Renaming that module on the Python
        // side means updating this string too.
        return "daltetra.llm.evaluation.agent_evaluation_recipe";
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.evaluation.agent.python_runner");

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        // Gives agent evaluation runs their own execution type in the remote runs registry,
        // separate from the other recipe kinds listed there.
        return RemoteRunsRegistry.ExecutionType.RECIPE_AGENT_EVALUATION_PYTHON;
    }
}
