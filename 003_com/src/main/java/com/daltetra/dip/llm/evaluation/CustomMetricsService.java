/*
 * Runs one user-written custom evaluation metric as a background future so it can be tried on its
 * own. startTest checks the license flag and resolves the metric. It then hands FutureService a
 * work thread whose execute opens a 100-unit progress state and calls testMetric_NT. That method
 * compiles the metric code first, and on a fatal compile message it returns a syntax-error result
 * without starting any kernel. Otherwise it adds 10 to progress and delegates to
 * TestCustomMetricKernelPool with a configurable timeout, rethrowing a timeout with a message that
 * names the limit.
 */
package com.daltetra.dip.llm.evaluation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.recipes.code.python.PythonRecipeStatusComputerBase;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationRecipeParams;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.threads.BaseProgressingWorkThread;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomMetricsService {
    private final FutureService futureService;
    private final TestCustomMetricKernelPool testCustomMetricKernelPool;
    private final LicenseEnforcementService licenseEnforcementService;

    public CustomMetricsService(
        @Autowired FutureService futureService,
        @Autowired TestCustomMetricKernelPool testCustomMetricKernelPool,
        @Autowired LicenseEnforcementService licenseEnforcementService
    ) {
        this.futureService = futureService;
        this.testCustomMetricKernelPool = testCustomMetricKernelPool;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    /**
     * The license check runs on the caller's thread, so a restricted license throws here before
     * any future is created. Otherwise the response returned is the one FutureService gives for
     * the submitted work thread.
     */
    public FutureResponse<CustomMetricResult> startTest(DSSAuthCtx owner, String projectKey, SerializedRecipe recipe,
                                                        AbstractGenAIEvaluationRecipePayloadParams recipeDesc,
                                                        SerializedDataset serializedInputDataset,
                                                        int metricIndex,
                                                        boolean isConversationMetric) throws Exception {
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = licenseEnforcementService.getFeaturesStatus();
        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("LLM Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
        }
        // The metric is resolved eagerly only to label the payload; testMetric_NT looks it up
        // again by the same index and flag.
        GenAiCustomEvaluationMetric metric = recipeDesc.getMetric(metricIndex, isConversationMetric);
        return futureService.runFuture(
                new BaseProgressingWorkThread<CustomMetricResult>(owner) {
                    // Written by execute on the worker thread and read back through getResult; it
                    // stays null until testMetric_NT returns.
                    CustomMetricResult result;

                    @Override
                    public FuturePayload getPayload() {
                        FuturePayload payload = FuturePayload.newSimple("custom_metric_test", "Test Custom metric");
                        // The metric index is appended directly to the recipe's full id, so each
                        // metric of a recipe gets its own target entry.
                        payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, recipe.getFullId() + metricIndex, "Custom metric test : " + metric.name, null));
                        return payload;
                    }

                    @Override
                    public double getDangerosity() {
                        return 0;
                    }

                    @Override
                    public CustomMetricResult getResult() {
                        return result;
                    }

                    public void execute() throws Exception {
                        // The try-with-resources closes the progress state when execute ends,
                        // whether the test returns or throws.
                        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Custom metric test", 100.0, FutureProgressState.StateUnit.NONE)) {
                            // The state is stored in the inherited percentageProgressState field
                            // before the test runs, so it is already set while testMetric_NT
                            // advances it.
                            percentageProgressState = state;
                            result = testMetric_NT(owner, state, recipe, recipeDesc, serializedInputDataset, metricIndex, isConversationMetric);
                        }
                    }
                },
                0,
                new TypeToken<FutureResponse<CustomMetricResult>>() {
                });
    }

    /**
     * The compile check comes before any kernel work so syntax errors come back as a result, not
     * an exception. Kernel failures and timeouts propagate as exceptions.
     */
    private CustomMetricResult testMetric_NT(DSSAuthCtx owner, FutureProgressState percentageProgressState, SerializedRecipe recipe,
                                             AbstractGenAIEvaluationRecipePayloadParams recipeDesc, SerializedDataset serializedInputDataset,
                                             int metricIndex, boolean isConversationMetric) throws Exception {
        GenAIEvaluationRecipeParams recipeParams = recipe.getParamsAs(GenAIEvaluationRecipeParams.class);
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Compiles the selected metric's code against the code env named in the recipe's own
        // params, collecting problems into messages.
        PythonRecipeStatusComputerBase.checkPythonCompile(messages, recipeDesc.getMetric(metricIndex, isConversationMetric).metricCode, recipeParams.getCodeEnvSelection().envName, recipe.getProjectKey());
        // Only fatal messages stop the test; the first one supplies the details, line and column
        // reported back.
        if (messages.anyFatal()) {
            InfoMessage fatalMessage = messages.firstFatal();
            return new CustomMetricSyntaxError(fatalMessage.details, fatalMessage.line, fatalMessage.column);
        }
        // Marks 10 of the 100 units done once compilation passes; this method advances progress no
        // further.
        percentageProgressState.increment(10);
        Dataset inputDataset = Dataset.fromSerialized(serializedInputDataset);
        // Defaults to 5 minutes when the parameter is not set; the same value bounds the kernel
        // call and appears in the timeout message.
        int timeoutInMinutes = ApplicationConfigurator.getParams().getIntParam("dku.llm.eval.testMetric.timeoutInMinutes", 5);
        try {
            return testCustomMetricKernelPool.testCustomMetric(owner, recipe, recipeDesc, metricIndex, inputDataset, timeoutInMinutes, isConversationMetric);
        } catch (TimeoutException timeoutException) {
            // Rethrown as a new TimeoutException so the message states the limit, for example
            // "less than 5 minutes" with the default.
            throw new TimeoutException("Timeout: Custom metric did not complete in less than " + timeoutInMinutes + " minutes");
        }
    }

    /**
     * Result returned when the metric code fails to compile, carrying the compiler's message and
     * its position.
     */
    static class CustomMetricSyntaxError extends CustomMetricResult {
        public String error;
        public int line;
        public int column;
        public CustomMetricSyntaxError(String error, int line, int column) {
            // Chains to the no-argument constructor so didSucceed is set to false on this path as
            // well.
            this();
            this.error = error;
            this.line = line;
            this.column = column;
        }

        public CustomMetricSyntaxError() {
            this.didSucceed = false;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.evaluation.custommetrics.service");
}
