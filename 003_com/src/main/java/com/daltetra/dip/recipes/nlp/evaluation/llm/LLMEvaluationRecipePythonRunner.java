/*
 * Specializes the shared GenAI evaluation Python runner for LLM evaluation. The constructor passes
 * every argument unchanged to the superclass. The overrides supply a logger, the eval type "llm",
 * the Python module to run and the remote-run execution type. The nullable dataset names and
 * evaluation folder are forwarded as given, so the superclass handles any that are null.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePythonRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LLMEvaluationRecipePythonRunner extends AbstractGenAIEvaluationRecipePythonRunner {

    public LLMEvaluationRecipePythonRunner(@NonNull JobActivity activity, @NonNull AutoDelete contextDir,
            @Nullable String inputDatasetSmartName, @Nullable String outputDatasetSmartName,
            @Nullable String metricsDatasetSmartName, @Nullable File modelEvaluationFolder,
            @NonNull File additionalLogsDir, @NonNull File mainLogFile, int ragasMaxWorkers) {
        super(
                activity, contextDir, inputDatasetSmartName, outputDatasetSmartName, metricsDatasetSmartName,
                modelEvaluationFolder, additionalLogsDir, mainLogFile, ragasMaxWorkers);
    }

    @Override
    protected DKULogger getLogger() {
        // The logger is looked up on every call instead of being kept in a static field as the
        // creator does.
        return DKULogger.getLogger("dku.recipes.nlp.evaluation.llm.python_runner");
    }

    @Override
    protected String getEvalType() {
        return "llm";
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.llm.evaluation.llm_evaluation_recipe";
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.RECIPE_LLM_EVALUATION_PYTHON;
    }

}
