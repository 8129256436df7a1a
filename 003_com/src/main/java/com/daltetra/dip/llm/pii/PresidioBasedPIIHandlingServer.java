/*
 * Runs PII detection for LLM traffic in a separate Python kernel that loads the
 * daltetra.llm.pii.presidio_server package. Calls must go in this order: construct, start(), any
 * processAsync calls, then close(). start() builds and launches the kernel, then sends the
 * detection settings once as a blocking StartCommand. Each processAsync overload sends one command
 * over the kernel's async link and gets a typed response future. Any failure is rewrapped by
 * piiErrorMapper, and empty completion responses or embedding queries skip the kernel entirely.
 */
package com.daltetra.dip.llm.pii;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.governance.GuardrailsCodes;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.io.commands.ProcessSingleEmbeddingCommand;
import com.daltetra.dip.llm.io.commands.ProcessSingleImageGenerationCommand;
import com.daltetra.dip.llm.io.commands.ProcessSinglePromptCommand;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Wraps a Python kernel running the daltetra.llm.pii.presidio_server package. Every processAsync
 * call and isAlive go through the kernel field, which stays null until start() has run, so
 * processAsync called before start() throws a NullPointerException.
 */
public class PresidioBasedPIIHandlingServer implements PIIClient {
    /**
     * Stored as DSSAuthCtx because the constructor casts the given AuthCtx, so passing any other
     * implementation throws ClassCastException at construction.
     */
    private final DSSAuthCtx authCtx;
    private final String projectKey;
    private final String envName;
    private final PresidioBasedPIIHandlingSettings settings;
    /**
     * Fixed per instance as "pii-presidio-" plus a small random key; it names the kernel built in
     * start() and is exposed through getKernelId.
     */
    private final String kernelId;
    /**
     * Only assigned by start(); processAsync, isAlive and close all read this shared field.
     */
    private SimplePythonKernel kernel;
    private final String containerConfName;

    public PresidioBasedPIIHandlingServer(AuthCtx authCtx, String projectKey, PresidioBasedPIIHandlingSettings settings, String envName, String containerConfName) {
        this.authCtx = (DSSAuthCtx) authCtx;
        this.projectKey = projectKey;
        this.settings = settings;
        this.envName = envName;
        this.containerConfName = containerConfName;
        this.kernelId = "pii-presidio-" + SecretKeyGenerator.generateSmall();
    }

    /**
     * Safe to call when start() never ran; any Throwable from closing the kernel is logged rather
     * than thrown, and the field is left set.
     */
    public void close() {
        if (kernel != null) {
            try {
                kernel.close();
            } catch (Throwable e) {
                logger.error("Failed to kill kernel", e);
            }
        }
    }

    public String getKernelId() {
        return kernelId;
    }

    /**
     * First message sent to the kernel; the constant type "start" tags the command and the whole
     * settings object travels with it.
     */
    public static class StartCommand {
        public final String type = "start";
        public final PresidioBasedPIIHandlingSettings settings;
        public StartCommand(PresidioBasedPIIHandlingSettings settings) {
            this.settings = settings;
        }
    }

    /**
     * Sent as a whole inside StartCommand; no Java code here reads these fields, so the defaults
     * (six languages, threshold 0.2, FAIL action, ALL entities, IGNORE for unsupported languages)
     * only take effect on the kernel side.
     */
    public static class PresidioBasedPIIHandlingSettings {
        public boolean enabled;
        public String language;
        public List<String> supportedLanguages = Lists.newArrayList("en", "fr", "de", "nl", "es", "it");
        public double confidenceThreshold = 0.2;
        public PIIDetectionAction detectionAction = PIIDetectionAction.FAIL;
        public AnalyzerDetectionEntitiesMode entitiesMode = AnalyzerDetectionEntitiesMode.ALL;
        public PIIDetectionUnsupportedLangueAction unsupportedLanguageAction = PIIDetectionUnsupportedLangueAction.IGNORE;
        public int charsToMask = 12;
        public List<String> includedEntities = new ArrayList<>();
        public List<String> excludedEntities = new ArrayList<>();
    }

    /**
     * Carries a completion response to the kernel under the type tag
     * "process-completion-response".
     */
    @PyModel
    public static class ProcessCompletionResponseCommand {
        public final String type = "process-completion-response";
        public LLMClient.SimpleCompletionResponseOrError completionResponse;
    }

    /**
     * Unlike the completion-response and embedding overloads, the query is always sent even when
     * it has no text; the command's other two arguments are passed as null and false.
     */
    public CompletableFuture<CompletionQueryPIIDetectionResponse> processAsync(LLMClient.SingleCompletionQuery completionQuery) {
        return kernel.getAsyncLink().asyncSendRequest(
                new ProcessSinglePromptCommand(completionQuery, null, false),
                CompletionQueryPIIDetectionResponse.class, (Function<Throwable, Throwable>) PresidioBasedPIIHandlingServer::piiErrorMapper);
    }

    public CompletableFuture<CompletionResponsePIIDetectionResponse> processAsync(LLMClient.SimpleCompletionResponseOrError completionResponse) {
        // Empty or null text returns an already-completed future holding the unchanged response,
        // with no kernel round trip.
        if (Strings.isNullOrEmpty(completionResponse.text)) {
            logger.info("Skipping PII detection of empty completionResponse: " + JSON.log(completionResponse));
            CompletionResponsePIIDetectionResponse ret = new CompletionResponsePIIDetectionResponse();
            ret.redactedResponse = completionResponse;
            return CompletableFuture.completedFuture(ret);
        }
        ProcessCompletionResponseCommand preq = new ProcessCompletionResponseCommand();
        preq.completionResponse = completionResponse;
        return kernel.getAsyncLink().asyncSendRequest(
                preq,
                CompletionResponsePIIDetectionResponse.class, (Function<Throwable, Throwable>) PresidioBasedPIIHandlingServer::piiErrorMapper);
    }

    public CompletableFuture<EmbeddingQueryPIIDetectionResponse> processAsync(LLMClient.EmbeddingQuery query) {
        if (Strings.isNullOrEmpty(query.text)) {
            // Logs the safe-for-logging copy rather than the query itself.
            logger.info("Skipping PII detection of empty embedding query: " + JSON.log(query.getSafeForLoggingCopy()));
            EmbeddingQueryPIIDetectionResponse ret = new EmbeddingQueryPIIDetectionResponse();
            ret.redactedQuery = query;
            return CompletableFuture.completedFuture(ret);
        }
        return kernel.getAsyncLink().asyncSendRequest(
                new ProcessSingleEmbeddingCommand(query, null),
                EmbeddingQueryPIIDetectionResponse.class, (Function<Throwable, Throwable>) PresidioBasedPIIHandlingServer::piiErrorMapper);
    }

    /**
     * Sent with no empty-input short-circuit.
     */
    @Override
    public CompletableFuture<ImageGenerationQueryPIIDetectionResponse> processAsync(LLMClient.ImageGenerationQuery imageGenQuery) {
        return kernel.getAsyncLink().asyncSendRequest(
            new ProcessSingleImageGenerationCommand(imageGenQuery),
            ImageGenerationQueryPIIDetectionResponse.class, (Function<Throwable, Throwable>) PresidioBasedPIIHandlingServer::piiErrorMapper);
    }

    public boolean isAlive() {
        return kernel != null && kernel.isAlive();
    }

    /**
     * Builds the kernel as an ML_KERNEL cgroup process in the given code env and container
     * configuration; any failure to build, start or configure propagates to the caller.
     */
    public void start() throws Exception {
        kernel = SimplePythonKernelFactory.builder(authCtx, kernelId)
            .projectKey(projectKey)
            .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
            .pythonPackage("daltetra.llm.pii.presidio_server")
            .envName(envName)
            .containerConfName(containerConfName)
            .build();
        kernel.start();
        // Blocking request, so start() returns only once the kernel has answered the settings
        // command; the JsonElement reply is discarded.
        kernel.getAsyncLink().request(new StartCommand(settings), JsonElement.class);
    }

    /**
     * Shared by all four processAsync overloads, so any throwable becomes an
     * LLMUsageEnforcerException with source QUERY_PII_DETECTION and code ERR_LLM_QUERY_PII; only
     * the original message is kept, not the throwable as cause.
     */
    private static Throwable piiErrorMapper(Throwable t) {
        return new GuardrailsPipelineRunner.LLMUsageEnforcerException(LLMClient.LLMResponseErrorSource.QUERY_PII_DETECTION, GuardrailsCodes.ERR_LLM_QUERY_PII, "PII detection rejected query: " + t.getMessage());
    }

    public enum PIIDetectionAction { FAIL, REPLACE, HASH, REDACT, MASK, FLAG_ONLY }
    public enum PIIDetectionUnsupportedLangueAction { FAIL, IGNORE }
    public enum AnalyzerDetectionEntitiesMode { ALL, EXPLICIT_INCLUDE, EXPLICIT_EXCLUDE }

    private static final Logger logger = Logger.getLogger("dku.llm.pii.server");
}
