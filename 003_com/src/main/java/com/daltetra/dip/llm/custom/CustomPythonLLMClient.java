/*
 * Runs a plugin-defined LLM in its own Python kernel and forwards completion, streaming,
 * embedding, image-generation and reranking requests to it. The constructor autowires the service,
 * which supplies the plugin's code, library folder and resource folder. init() then builds and
 * starts the kernel and sends a start command carrying the code, the capability and the resolved
 * settings. The kernel field is set only once that command reports ok, so the request methods and
 * close() need init() to have succeeded first. Each request method wraps its query in a command
 * and sends it over the kernel's async link.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.io.PythonRequestUtils;
import com.daltetra.dip.llm.io.commands.ProcessSingleEmbeddingCommand;
import com.daltetra.dip.llm.io.commands.ProcessSingleImageGenerationCommand;
import com.daltetra.dip.llm.io.commands.ProcessSinglePromptCommand;
import com.daltetra.dip.llm.io.commands.ProcessSingleRerankingCommand;
import com.daltetra.dip.llm.io.commands.StartResponse;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonLLMClient {

    /**
     * Filled by the autowire call in the constructor, because instances are created with new
     * rather than by Spring.
     */
    @Autowired
    private CustomPythonLLMsService service;

    private final String kernelId;
    private final LoadedPythonLLM loaded;
    private final CustomLLMConnection.Capability capability;
    private final PluginSettingsResolver.ResolvedSettings settings;
    private final String projectKey;
    private final AuthCtx authCtx;
    /**
     * Stays null until init() succeeds. It remains null after a failed start, so a later init()
     * call tries again from scratch.
     */
    private SimplePythonKernel kernel;

    public CustomPythonLLMClient(AuthCtx authCtx, String projectKey, CustomLLMConnection.Capability capability, PluginSettingsResolver.ResolvedSettings settings, LoadedPythonLLM loaded) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.capability = capability;
        this.settings = settings;
        this.loaded = loaded;
        // The random suffix gives each client its own kernel identifier, which is also passed to
        // the kernel builder.
        this.kernelId = "llm-custompython-" + SecretKeyGenerator.generateSmall();
        // Must run before init(), which reads the code and the folders through the injected
        // service.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Builds the kernel without starting it. The kernel uses the owner plugin's code env, gets the
     * plugin's lib folder as a local Python lib under the key plugin-libs, and has the resource
     * folder exported as DKU_CUSTOM_RESOURCE_FOLDER.
     */
    private SimplePythonKernel createPythonKernel() throws IOException, CodedException, DKUSecurityException {
        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.getOwnerPluginId());
        Map<String, String> pluginLib = Map.of("plugin-libs", service.getLibFolder(loaded.getType()));
        return SimplePythonKernelFactory
                .builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.CUSTOM_PYTHON_DATA_ACCESS_COMPONENT)
                .pythonPackage("daltetra.llm.python.llm_plugin_server")
                .envName(envName)
                .pythonLibsForLocal(pluginLib)
                .extraEnv(Map.of("DKU_CUSTOM_RESOURCE_FOLDER", service.getResourceFolder(loaded.getType())))
                .build();
    }

    /**
     * Payload of the first request sent to a freshly started kernel. The type field names the
     * command; the other fields carry the plugin code, the capability and both config objects.
     */
    @PyModel
    private static class StartCustomLLMServerCommand {
        public final String type = "start-custom-llm-server";
        public String code;
        public CustomLLMConnection.Capability capability;
        public JsonObject config;
        public JsonObject pluginConfig;

        public StartCustomLLMServerCommand(String code, CustomLLMConnection.Capability capability, JsonObject config, JsonObject pluginConfig) {
            this.code = code;
            this.capability = capability;
            this.config = config;
            this.pluginConfig = pluginConfig;
        }

        StartCustomLLMServerCommand() {
        }
    }

    void init() throws Exception {
        if (kernel != null) return;
        // Held in a local variable so that the field is assigned only after the start is
        // confirmed.
        SimplePythonKernel kernel = createPythonKernel();
        kernel.start();
        try {
            StartCustomLLMServerCommand startCommand = new StartCustomLLMServerCommand(service.getCode(loaded.getType()), this.capability, this.settings.config, this.settings.pluginConfig);
            StartResponse response = kernel.getAsyncLink().request(startCommand, StartResponse.class);
            // A reply that is not ok is thrown here so that it takes the same cleanup path as
            // transport errors.
            if (!response.ok) {
                throw new Exception("Kernel failed to start");
            }
        } catch (Exception e) {
            // On any failure, the log tail, when one is available, is attached to a
            // CustomPythonKernelException. When there is no log tail, the original exception is
            // rethrown unchanged.
            DKUtils.SmartLogTailBuilder sltb = kernel.getSmartLogTailBuilder();
            try {
                logger.info("Start failed, with a SLTB: " + sltb);
                if (sltb != null) {
                    logger.info("SLTB:" + System.lineSeparator() + JSON.log(sltb.get()));
                    throw new CustomPythonKernelException("Failed to start custom LLM server", e, sltb.get());
                }
                throw e;
            } finally {
                try {
                    kernel.close();
                } catch (IOException ce) {
                    e.addSuppressed(ce);
                }
            }
        }
        this.kernel = kernel;
    }

    public SimplePythonKernel getKernel() {
        return kernel;
    }

    public String getKernelId() {
        return kernelId;
    }

    public CompletableFuture<LLMClient.SimpleCompletionResponse> asyncComplete(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {
        ProcessSinglePromptCommand command = new ProcessSinglePromptCommand(query, settings, false);
        // Only the last message of the reply stream is kept, so the future completes with the
        // final response. The embedding, image and reranking methods below do the same.
        return kernel.getAsyncLink().asyncStreamRequest(command, LLMClient.SimpleCompletionResponse.class).last().toFuture();
    }

    public CompletableFuture<Integer> streamCompleteAsync(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.StreamedCompletionResponseConsumer consumer) {
        // Streaming is delegated to PythonRequestUtils, which is given the consumer and the same
        // async link.
        return PythonRequestUtils.asyncStreamRequest(kernel.getAsyncLink(), query, settings, consumer);
    }

    public CompletableFuture<LLMClient.SimpleEmbeddingResponse> asyncEmbed(LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings) {
        ProcessSingleEmbeddingCommand command = new ProcessSingleEmbeddingCommand(query, settings);
        return kernel.getAsyncLink().asyncStreamRequest(command, LLMClient.SimpleEmbeddingResponse.class).last().toFuture();
    }

    public CompletableFuture<LLMClient.ImageGenerationResponse> asyncGenerateImages(LLMClient.ImageGenerationQuery query) {
        ProcessSingleImageGenerationCommand command = new ProcessSingleImageGenerationCommand(query);
        return kernel.getAsyncLink().asyncStreamRequest(command, LLMClient.ImageGenerationResponse.class).last().toFuture();
    }

    public CompletableFuture<LLMClient.SingleRerankingResponse> asyncRerank(LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings) {
        ProcessSingleRerankingCommand command = ProcessSingleRerankingCommand.fromRerankingQuery(query, settings);
        return kernel.getAsyncLink().asyncStreamRequest(command, LLMClient.SingleRerankingResponse.class).last().toFuture();
    }

    /**
     * Closes the kernel that init() started.
     */
    public void close() throws IOException {
        kernel.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.plugin.python.client");
}
