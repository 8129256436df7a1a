/*
 * Runs one pipeline element of a plugin guardrail by sending each query or response to a Python
 * kernel that executes the plugin's guardrail.py. The kernel is not started in init. Instead, the
 * first process call goes through initOnce, which reads the descriptor from CustomGuardrailMeta
 * and resolves code env, container config, cluster and identity. It then either starts a dedicated
 * dev-mode server or takes a server from the shared PythonGuardrailServerPool. Each process method
 * builds a Query, waits for the server's answer, copies the relevant fields into the framework's
 * response type and normalizes its error. close releases the server, and image generation
 * responses skip the kernel entirely.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsRegistry;
import com.daltetra.dip.llm.langchain.PythonLLMServer;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CustomGuardrailRunner extends GuardrailRunner {
    private static final String ANY_PROJECT_KEY = "__DKU_ANY_PROJECT__"; // kernel project key for cross-project kernels, not tied to a particular project
    /**
     * Server properties that pick the container for cross-project kernels, which have no project
     * to inherit a container setting from.
     */
    private static final String CROSS_PROJECT_KERNELS_CONTAINER_MODE_PROPERTY = "dku.llm.guardrails.custom.crossProjectKernels.containerMode";
    private static final String CROSS_PROJECT_KERNELS_CONTAINER_CONF_NAME_PROPERTY = "dku.llm.guardrails.custom.crossProjectKernels.containerConfName";

    private final DSSAuthCtx authCtx;
    private final String contextProjectKey;

    private final CustomGuardrailMeta meta;
    /**
     * A copy of the element's params, taken at construction. Its config is sent to the kernel, and
     * its containerExecSelection drives the container choice for project-bound kernels.
     */
    private final CustomGuardrailParams params;
    private final GuardrailsPipelineSettings.GuardrailsPipelineElement elt;
    private final String bypassToken;

    /**
     * Null until initOnce succeeds. Every process method except processImageGenerationResponse
     * depends on it.
     */
    protected PythonGuardrailServerAPI serverAPI;

    private static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.custom");

    /**
     * config holds the plugin-defined parameter values that CustomGuardrailMeta.getFlags reads and
     * the kernel receives. containerExecSelection starts as a fresh ContainerExecSelection.
     */
    public static class CustomGuardrailParams implements GuardrailParams {
        public JsonObject config;
        public ContainerExecSelection containerExecSelection = new ContainerExecSelection();
    }

    public CustomGuardrailRunner(DSSAuthCtx authCtx, String contextProjectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt,
                                  String bypassToken) throws Exception {
        this.authCtx = authCtx;
        this.contextProjectKey = contextProjectKey;
        this.params = elt.getParamsCopyAs(CustomGuardrailParams.class);
        // The cast requires elt.type to name a guardrail registered through a CustomGuardrailMeta.
        this.meta = (CustomGuardrailMeta) GuardrailsRegistry.getMeta(elt.type);
        this.elt = elt;
        this.bypassToken = bypassToken;
    }

    /**
     * Synchronized so that concurrent first messages start at most one server per runner.
     * serverAPI is assigned only after a successful start or pool lookup, so a failure leaves it
     * null and the next call tries again.
     */
    protected synchronized void initOnce() throws IOException {
        if (serverAPI == null) {
            try {
                LoadedCustomGuardrail desc = meta.getLoadedDesc();
                String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(desc.ownerPluginId);
                boolean impersonate = desc.getDesc().impersonate;
                boolean crossProjectKernel = desc.getDesc().crossProjectKernel;
                // Cross-project kernels use the sentinel key and pass no project to cluster
                // selection, so neither the key nor the cluster depends on the calling project.
                String kernelProjectKey = (crossProjectKernel ? ANY_PROJECT_KEY : contextProjectKey);
                String containerConfName = getContainerConfName(crossProjectKernel);
                String clusterId = new ClusterSelector().selectForProject(authCtx, crossProjectKernel ? null : contextProjectKey).getClusterId();

                IPluginsRegistryService pluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
                File pluginFolder = pluginsService.getActualPluginFolder(desc.ownerPluginId);
                File codeFolder = new File(pluginFolder, desc.folderName);

                CustomGuardrailsService customGuardrailsService = SpringUtils.getBean(CustomGuardrailsService.class);
                String libFolder = customGuardrailsService.getPythonLibFolder(desc.getType());

                // The plugin's entry point is guardrail.py in the guardrail's folder inside the
                // plugin. A missing file fails here and is wrapped in the IOException below.
                String code = DKUFileUtils.readFileToStringUTF8(new File(codeFolder, "guardrail.py"));

                PluginSettings settings = pluginsService.getSettings(desc.ownerPluginId);
                JsonObject pluginConfig = settings.config;

                // Without impersonation, the kernel runs under an internal admin identity instead
                // of the caller's.
                DSSAuthCtx kernelAuthCtx = authCtx;
                if (!impersonate) {
                    kernelAuthCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
                }

                // Dev mode starts a private server per runner and keeps its logs on disk for
                // getKernelLog. Otherwise the pool supplies the server, keyed by the arguments
                // passed to it.
                boolean forceDevMode = DKUApp.getParams().getBoolParam("dku.llm.guardrails.custom.forceDevMode", false);
                if (forceDevMode) {
                    // The random suffix keeps the log folders of several dev-mode servers for the
                    // same plugin and project apart.
                    String idForLogs = SecretKeyGenerator.generate(6);
                    File logBaseDir = DKUApp.getFile("python-guardrails", kernelProjectKey, desc.ownerPluginId + idForLogs, "dev-logs");

                    PythonGuardrailServer grServer = new PythonGuardrailServer(kernelAuthCtx, kernelProjectKey, code,
                            envName, containerConfName, desc.ownerPluginId, libFolder, params.config, pluginConfig, false, impersonate);
                    try {
                        grServer.start(true, logBaseDir);
                    } catch (Exception e) {
                        logger.warn("Kernel failed to start, closing it", e);
                        // Closing before rethrowing avoids leaving a half-started kernel running,
                        // and serverAPI stays null.
                        IOUtils.closeQuietly(grServer, null);
                        throw e;
                    }
                    serverAPI = grServer;
                } else {
                    PythonGuardrailServerPool kernelPool = SpringUtils.getBean(PythonGuardrailServerPool.class);
                    serverAPI = kernelPool.getServerAPI(kernelAuthCtx, kernelProjectKey, elt, code, desc.ownerPluginId, libFolder, false, params.config, pluginConfig, envName, containerConfName, clusterId, impersonate);
                }
            } catch (CustomPythonKernelException e) {
                throw e; // propagate as is
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python Guardrail", e);
            }
        }
    }

    /**
     * Project-bound kernels follow the element's own container selection within the project.
     * Cross-project kernels read the mode property (default INHERIT), trimmed and upper-cased, so
     * " explicit_container " selects EXPLICIT_CONTAINER, and an unknown name makes valueOf throw
     * IllegalArgumentException. NONE returns null, INHERIT resolves with no project, and
     * EXPLICIT_CONTAINER returns the name property, failing when that property is blank.
     */
    private @Nullable String getContainerConfName(boolean crossProjectKernel) throws Exception {
        if (!crossProjectKernel) {
            return new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, contextProjectKey, params.containerExecSelection);
        }

        String configuredMode = DKUApp.getParams().getParam(
                CROSS_PROJECT_KERNELS_CONTAINER_MODE_PROPERTY,
                ContainerExecSelection.ContainerExecMode.INHERIT.name()
        );
        return switch (ContainerExecSelection.ContainerExecMode.valueOf(configuredMode.trim().toUpperCase(Locale.ROOT))) {
            case NONE -> null;
            case INHERIT -> new ContainerExecConfigSelector().selectConfName_autoTXN(
                    authCtx,
                    null,
                    new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT)
            );
            case EXPLICIT_CONTAINER -> {
                String containerConfName = DKUApp.getParams().getParam(CROSS_PROJECT_KERNELS_CONTAINER_CONF_NAME_PROPERTY);
                if (StringUtils.isBlank(containerConfName)) {
                    throw new IOException("Missing property " + CROSS_PROJECT_KERNELS_CONTAINER_CONF_NAME_PROPERTY);
                }
                yield containerConfName;
            }
        };
    }

    /**
     * Starts the kernel if needed, even outside dev mode, before deciding what to return.
     */
    public SmartLogTail getKernelLog() throws Exception {
        initOnce();

        boolean forceDevMode = DKUApp.getParams().getBoolParam("dku.llm.guardrails.custom.forceDevMode", false);
        if (forceDevMode) {
            assert serverAPI instanceof PythonLLMServer;
            return ((PythonLLMServer) serverAPI).getKernelLog();
        } else {
            // Outside dev mode, the pooled server's log is not exposed; a one-line placeholder is
            // returned instead.
            SmartLogTail fakeSLT = new SmartLogTail();
            fakeSLT.appendLine("You need to switch to development mode to get logs. Contact support for more info.");
            return fakeSLT;
        }
    }

    /**
     * closeQuietly accepts a null serverAPI, so closing a runner that never processed a message
     * does nothing. With a null handler, close errors are ignored.
     */
    @Override
    public void close() {
        IOUtils.closeQuietly(serverAPI, null);
    }

    @Override
    public void init() throws Exception {
        // Initialization is deferred to the first processed message (see initOnce)
    }

    /**
     * Blocks on the server's future, then copies the rewritten query, the context and the query
     * verdict (action, error, audit data and optional replacement text). The kernel's trace, if
     * any, is attached to the caller's span.
     */
    @Override
    public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
        initOnce();
        PythonGuardrailServerAPI.Query q = new PythonGuardrailServerAPI.Query();
        q.context = context;
        q.completionQuery = query;
        q.bypassToken = this.bypassToken;
        PythonGuardrailServerAPI.Response r = serverAPI.processAsync(q).get();
        CompletionQueryGuardrailResponse ret = new CompletionQueryGuardrailResponse();
        ret.completionQuery = r.completionQuery;
        ret.action = r.queryGuardrailResponse.action;
        ret.error = r.queryGuardrailResponse.error;
        ret.context = r.context;
        ret.auditData = r.queryGuardrailResponse.auditData;
        ret.overriddenResponseText = r.queryGuardrailResponse.overriddenResponseText;
        if (r.trace != null) {
            trace.addObservation(r.trace);
        }
        fixupErrorIfNeeded(ret);
        return ret;
    }

    /**
     * When the kernel reports only a short message, it is copied into detailedMessage so both
     * fields are set. For example, message "blocked" with detailedMessage null gives both
     * "blocked". A null error, or an error that already has a detailedMessage, is left unchanged.
     */
    private void fixupErrorIfNeeded(QueryGuardrailResponse qr) {
        if (qr.error != null) {
            if (qr.error.message != null && qr.error.detailedMessage == null) {
                qr.error.detailedMessage = qr.error.message;
            }
        }
    }

    /**
     * Applies the same rule to response verdicts, which are a separate type.
     */
    private void fixupErrorIfNeeded(ResponseGuardrailResponse qr) {
        if (qr.error != null) {
            if (qr.error.message != null && qr.error.detailedMessage == null) {
                qr.error.detailedMessage = qr.error.message;
            }
        }
    }

    /**
     * Like processCompletionQuery, but the query sent also carries the response. The result takes
     * the response verdict, including updatedMessagesForRetry.
     */
    @Override
    public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response, LLMClient.LLMMeshTraceSpan trace) throws Exception {
        initOnce();
        PythonGuardrailServerAPI.Query q = new PythonGuardrailServerAPI.Query();
        q.context = context;
        q.completionQuery = query;
        q.completionResponse = response;
        q.bypassToken = this.bypassToken;
        PythonGuardrailServerAPI.Response r = serverAPI.processAsync(q).get();
        CompletionResponseGuardrailResponse ret = new CompletionResponseGuardrailResponse();
        ret.completionResponse = r.completionResponse;
        ret.context = r.context;
        ret.action = r.responseGuardrailResponse.action;
        ret.error = r.responseGuardrailResponse.error;
        ret.auditData = r.responseGuardrailResponse.auditData;
        ret.updatedMessagesForRetry = r.responseGuardrailResponse.updatedMessagesForRetry;
        if (r.trace != null) {
            trace.addObservation(r.trace);
        }
        fixupErrorIfNeeded(ret);
        return ret;
    }

    @Override
    public LLMClient.StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(LLMClient.StreamedCompletionResponseConsumer underlying, GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
        // not expected to be called for custom guardrails
        throw new Exception("Unreachable");
    }

    /**
     * Embedding queries take the query verdict but carry no replacement text.
     */
    @Override
    public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context, LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
        initOnce();
        PythonGuardrailServerAPI.Query q = new PythonGuardrailServerAPI.Query();
        q.context = context;
        q.embeddingQuery = query;
        q.bypassToken = this.bypassToken;
        PythonGuardrailServerAPI.Response r = serverAPI.processAsync(q).get();
        EmbeddingQueryGuardrailResponse ret = new EmbeddingQueryGuardrailResponse();
        ret.embeddingQuery = r.embeddingQuery;
        ret.context = r.context;
        ret.action = r.queryGuardrailResponse.action;
        ret.auditData = r.queryGuardrailResponse.auditData;
        ret.error = r.queryGuardrailResponse.error;
        if (r.trace != null) {
            trace.addObservation(r.trace);
        }
        fixupErrorIfNeeded(ret);
        return ret;
    }

    /**
     * Same flow as processEmbeddingQuery, applied to image generation queries.
     */
    @Override
    public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
        initOnce();

        PythonGuardrailServerAPI.Query q = new PythonGuardrailServerAPI.Query();
        q.context = context;
        q.imageGenerationQuery = query;
        q.bypassToken = this.bypassToken;

        PythonGuardrailServerAPI.Response r = serverAPI.processAsync(q).get();

        ImageGenerationQueryGuardrailResponse ret = new ImageGenerationQueryGuardrailResponse();
        ret.imageGenerationQuery = r.imageGenerationQuery;
        ret.context = r.context;
        ret.action = r.queryGuardrailResponse.action;
        ret.auditData = r.queryGuardrailResponse.auditData;
        ret.error = r.queryGuardrailResponse.error;
        if (r.trace != null) {
            trace.addObservation(r.trace);
        }
        fixupErrorIfNeeded(ret);
        return ret;
    }

    /**
     * Does not call initOnce, so this path never starts a kernel.
     */
    @Override
    public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(
            GuardrailContext context,
            LLMClient.ImageGenerationQuery query,
            LLMClient.ImageGenerationResponseOrError response,
            LLMClient.LLMMeshTraceSpan trace) {
        // Image generation responses are passed through unchanged
        return ImageGenerationResponseGuardrailResponse.pass(context, response);
    }
}
