/*
 * Runs a retrieval-augmented completion service for one knowledge bank in a separate Python kernel
 * and relays prompts to it. The constructor only records its inputs, picks the code environment
 * and builds a kernel id. init() must run next: it builds the kernel, fits the guardrail settings
 * to the license and the retrieval content, sets up environment and rotating logs, starts the
 * process and sends one start command. After that, processAsync and streamProcessAsync forward
 * queries over the kernel's async link, and mapRAGResponse turns error replies into exceptions.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.filtering.SimpleFilter;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsCodes;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.io.PythonRequestUtils;
import com.daltetra.dip.llm.io.commands.ProcessSinglePromptCommand;
import com.daltetra.dip.llm.langchain.PythonLLMServer;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

public class LangchainBasedRAGServer {
    protected final DSSAuthCtx authCtx;
    protected final String projectKey;
    protected final LLMStructuredRef llmRef;
    protected final RetrievableKnowledge rk;
    protected final String envName;
    protected final File logBaseDir;
    protected final RAGLLMSettings ragSettings;
    protected final LLMClient.CompletionSettings completionSettings;
    private final String containerConfName;
    private SimplePythonKernel kernel;
    private final String kernelId;
    private final boolean devKernel;
    private final LicenseStatusService licenseStatusService;

    public static class RagQueryFilter {
        public SimpleFilter filter;
        public String toolRef;
    }

    public LangchainBasedRAGServer(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef,
                                   RetrievableKnowledge rk, RAGLLMSettings ragSettings, LLMClient.CompletionSettings completionSettings,
                                   CodeEnvSelection codeEnvSelection, String containerConfName,
                                   File logBaseDir, boolean devKernel) throws IOException {
        // The license service is fetched from the Spring context here, so init can read the
        // current licensing status later.
        this.licenseStatusService = SpringUtils.getBean(LicenseStatusService.class);
        // Callers must pass a DSSAuthCtx; any other AuthCtx implementation fails here with a
        // ClassCastException.
        this.authCtx = (DSSAuthCtx) authCtx;
        this.projectKey = projectKey;
        this.llmRef = llmRef;
        this.rk = rk;
        this.ragSettings = ragSettings;
        this.completionSettings = completionSettings;
        this.containerConfName = containerConfName;
        this.envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, codeEnvSelection);
        this.logBaseDir = logBaseDir;
        // The id joins the knowledge bank's project key and id with a short random suffix, for
        // example "rag-PROJ-kb1-" plus the generated key. Two servers on the same bank therefore
        // get distinct kernel ids and distinct log directories.
        this.kernelId = "rag-" + rk.projectKey + "-" + rk.id + "-" + SecretKeyGenerator.generateSmall();
        this.devKernel = devKernel;
    }

    /**
     * Does nothing when init never built a kernel. Any Throwable from closing is logged and not
     * rethrown, so cleanup code calling this never sees it.
     */
    public void close() {
        if (kernel != null) {
            try {
                this.kernel.close();
            } catch (Throwable e) {
                logger.error("Failed to kill kernel", e);
            }
        }
    }

    /**
     * Reports false until init has built the kernel, then follows the kernel's own liveness.
     */
    public boolean isAlive() {
        return kernel != null && kernel.isAlive();
    }

    public String getKernelId() {
        return kernelId;
    }

    /**
     * Returns null before init; otherwise returns the tail produced by the kernel's log tail
     * builder.
     */
    public SmartLogTail getKernelLog() {
        if (this.kernel == null) {
            return null;
        }
        return kernel.getSmartLogTailBuilder().get();
    }

    /**
     * Serialized to JSON as the first request the Python server receives, and the constant type
     * marks it as the start request. noRetrievalKey is read from the application parameters each
     * time a command is built, which is the same value the default conditional-retrieval prompt
     * tells the model to output.
     */
    public static class StartCommand {
        public final String type = "start";
        public LLMStructuredRef llmRef;
        public String knowledgeBankFullId;
        public RAGLLMSettings ragSettings;
        public LLMClient.CompletionSettings defaultCompletionSettings;
        public SimpleFilter filter;
        public final String noRetrievalKey = RAGLLMSettings.SearchInputStrategySettings.getNoRetrievalKey();
    }

    /**
     * Requires init, because kernel is null before it. The reply is parsed as a response-or-error
     * and passed through mapRAGResponse, so error replies become exceptions rather than normal
     * results.
     */
    public CompletableFuture<LLMClient.SimpleCompletionResponse> processAsync(final LLMClient.SingleCompletionQuery query, final LLMClient.CompletionSettings settings) {
        return this.kernel.getLink().getAsyncLink().asyncSendRequest(new ProcessSinglePromptCommand(query, settings, false),
                LLMClient.SimpleCompletionResponseOrError.class, this::mapRAGResponse);
    }

    /**
     * Also requires init. Streamed output goes to the consumer through PythonRequestUtils and does
     * not pass through mapRAGResponse.
     */
    public CompletableFuture<Integer> streamProcessAsync(final LLMClient.SingleCompletionQuery query, final LLMClient.CompletionSettings settings, LLMClient.StreamedCompletionResponseConsumer consumer) {
        return PythonRequestUtils.asyncStreamRequest(this.kernel.getAsyncLink(), query, settings, consumer);
    }

    public void init() throws Exception {
        kernel = SimplePythonKernelFactory.builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.llm.rag.rag_query_server")
                .envName(envName)
                .containerConfName(containerConfName)
                .build();
        StartCommand command = new StartCommand();
        command.defaultCompletionSettings = this.completionSettings;
        command.llmRef = this.llmRef;
        command.knowledgeBankFullId = rk.getFullId();

        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeaturesStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);

        // The license check runs first and switches off all four guardrail checks. These calls
        // change the ragSettings object the caller passed in, not a copy.
        if(!licenseFeaturesStatus.advancedLLMMeshAllowed && ragSettings.hasGuardrailsEnabled()) {
            logger.warn("Guardrails enabled but the current license does not allow advanced LLM Mesh features. Disabling guardrails.");
            ragSettings.disableGuardrails();
        }

        // Only one guardrail family stays on: multimodal checks when the retrieval content can be
        // multimodal, otherwise text checks.
        if(ragSettings.hasGuardrailsEnabled()) {
            if (ragSettings.usesMultimodalRetrievalContent()) {
                logger.info(String.format("Disabling text guardrails for rag model from KB '%s' as its retrieval content can be multimodal.", rk.name));
                ragSettings.disableTextGuardrails();
            } else {
                logger.info(String.format("Disabling multimodal guardrails for rag model from KB '%s' as its retrieval content is only embeddings.", rk.name));
                ragSettings.disableMultimodalGuardrails();
            }
        }

        // withDefaultPrompts returns a deep copy, which already holds the guardrail changes above.
        // The search limits and filled-in default prompts reach only the command.
        command.ragSettings = ragSettings.withDefaultPrompts();
        VectorStoreUtils.applySearchLimits(command.ragSettings);

        // A filter is sent only when filtering is switched on and the filter description would
        // actually filter; otherwise command.filter stays null.
        if (ragSettings.performFiltering && FilterDescUtils.willFilter(ragSettings.filter)) {
            command.filter = SimpleFilter.fromComplexFilter(ragSettings.filter, Optional.empty());
        }

        final Map<String, String> extraEnv = new HashMap<>();
        // Connection details go to the kernel as JSON in an environment variable only when the
        // knowledge bank names a connection; otherwise the map stays empty.
        if (!Strings.isNullOrEmpty(rk.connection)) {
            extraEnv.put("DKU_KB_CONNECTION_INFO", JSON.json(new CodeBasedRecipeDatasetInfoHelper().getConnectionInfoUnsafe_NT(authCtx, rk.connection, projectKey)));
        }
        this.kernel.withExtraEnv(extraEnv);

        int maxDevKeptFiles = DKUApp.getParams().getIntParam("dku.llm.rag.logs.maxDevKeptFiles", 10);
        File logDir = PythonLLMServer.initKernelLogDir(logBaseDir, this.kernelId, false, this.devKernel, maxDevKeptFiles);
        int maxRotated = DKUApp.getParams().getIntParam("dku.llm.rag.logs.maxRotatedFiles", 2);
        // The parameter is in kilobytes, so the default 1024 KB gives 1024 * 1024 = 1,048,576
        // bytes per log file before rotation. Two rotated files are kept by default.
        long maxSize = DKUApp.getParams().getLongParam("dku.llm.rag.logs.maxFileSizeKB", 1024L) * 1024L; //1MB
        // Kernels that are not dev kernels keep no tail lines.
        int maxDevTailLines = this.devKernel ? DKUApp.getParams().getIntParam("dku.llm.rag.logs.maxDevTailLines", 1000) : 0;

        // Log streaming is set up before start, and the start command is sent only after start.
        // The reply to the start request is read as a JsonElement and discarded.
        PythonLLMServer.streamKernelLogsToRotatingFile(this.kernel, logDir, "rag.log", maxRotated, maxSize, maxDevTailLines);
        kernel.start();
        logger.info("Sending start command to server: " + JSON.log(command));
        JavaBlockLink.AsyncJavaLink link = this.kernel.getLink().getAsyncLink();
        link.request(command, JsonElement.class);
    }

    /**
     * An ok reply is returned unchanged. A guardrail rejection, matched on the error code ignoring
     * case, becomes an LLMUsageEnforcerException carrying the error source and code. Any other
     * error becomes a plain Exception with the server's message.
     */
    private LLMClient.SimpleCompletionResponse mapRAGResponse(final LLMClient.SimpleCompletionResponseOrError simpleCompletionResponseOrError) throws Exception {
        if (simpleCompletionResponseOrError.ok) {
            return simpleCompletionResponseOrError;
        }

        if(GuardrailsCodes.ERR_LLM_RESPONSE_GUARDRAIL.toString().equalsIgnoreCase(simpleCompletionResponseOrError.errorCode)) {
            throw new GuardrailsPipelineRunner.LLMUsageEnforcerException(simpleCompletionResponseOrError.errorSource,
                    GuardrailsCodes.valueOf(simpleCompletionResponseOrError.errorCode),
                    "Guardrail rejected query: "+simpleCompletionResponseOrError.errorMessage);
        }

        throw new Exception("Failed processing RAG query: "+simpleCompletionResponseOrError.errorMessage);
    }

    private static final Logger logger = Logger.getLogger("dku.llm.rag.server");
}
