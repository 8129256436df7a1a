/*
 * Wraps one Python guardrail kernel process: the constructor only records settings and autowires
 * the instance, start builds and launches the kernel, and processAsync then sends queries to it.
 * start must run before processAsync or getKernelLogTail, since both read the kernel field that
 * start assigns. Right after launch, start sends a StartCommand carrying the guardrail code,
 * project key and both configs, and any failure in launch or that exchange is rethrown from start.
 * Each process call streams over the kernel's async link, and only the last streamed message
 * becomes the future's Response.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServer;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * An instance of the Guardrails server, running in its own Python kernel
 *
 * Each server is attached to ONE and ONLY ONE guardrail
 * (bound to a specific project, plugin, code, config, pluginConfig, env, container,...)
 */
public class PythonGuardrailServer extends LLMRelatedPoolablePythonServer implements PythonGuardrailServerAPI {
    private final DSSAuthCtx kernelAuthCtx;
    private final String projectKey;
    private final String code;
    private final String envName;
    private final String containerConfName;
    private final String pluginId;
    private final String pluginPythonLibFolderPath;
    private final JsonObject config;
    private final JsonObject pluginConfig;
    private final boolean loadPythonLibs;
    private final boolean impersonate;
    private File tmpDir;

    public PythonGuardrailServer(DSSAuthCtx kernelAuthCtx,
                                 String projectKey, String code, String envName, String containerConfName,
                                 String pluginId, String pluginPythonLibFolderPath,
                                 JsonObject config, JsonObject pluginConfig, boolean loadPythonLibs,
                                 boolean impersonate
                                 ) {
        // The random short suffix keeps kernel ids of servers in the same project from being built
        // only from the project key.
        super("dku.llm.guardrails.python", "python-guardrail-" + projectKey + "-" + SecretKeyGenerator.generateSmall());
        this.kernelAuthCtx = kernelAuthCtx;
        this.projectKey = projectKey;
        this.code = code;
        this.envName = envName;
        this.containerConfName = containerConfName;
        this.pluginId = pluginId;
        this.pluginPythonLibFolderPath = pluginPythonLibFolderPath;
        this.config = config;
        this.pluginConfig = pluginConfig;
        this.loadPythonLibs = loadPythonLibs;
        this.impersonate = impersonate;
        // Autowiring is done here because the pool creates servers with new rather than through
        // Spring.
        SpringUtils.getInstance().autowire(this);
    }

    public SmartLogTail getKernelLogTail() {
        return kernel.getSmartLogTailBuilder().get();
    }

    /**
     * First message sent to a freshly started kernel; its type field tells the Python side which
     * command this is.
     */
    public static class StartCommand {
        public String type = "start";
        public String projectKey;
        public String code;
        public boolean isPlugin;
        public JsonObject config;
        public JsonObject pluginConfig;
    }

    /**
     * Sent once per query, always with type "process".
     */
    public static class ProcessCommand {
        public String type = "process";
        public Query input;

        public ProcessCommand(Query input) {
            this.input = input;
        }
    }

    @Override
    public CompletableFuture<Response> processAsync(Query input) {
        ProcessCommand preq = new ProcessCommand(input);
        // last() keeps only the final message of the stream, so the future completes with that
        // Response and each final response is logged at info level.
        return kernel.getLink().getAsyncLink().asyncStreamRequest(preq, Response.class)
                .last()
                .doOnNext(r -> logger.info("Got response from Guardrail: " + JSON.log(r)))
                .toFuture();
    }


    public void start(boolean devMode, File logBaseDir) throws Exception {
        Map<String, String> extraEnv = null;
        // DKU_PLUGIN_ID is exported only for plugin guardrails; otherwise extraEnv stays null.
        if (StringUtils.isNotBlank(pluginId)) {
            extraEnv = Map.of("DKU_PLUGIN_ID", pluginId);
        }

        Map<String, String> libs = Maps.newHashMap();
        // The plugin-libs entry is added only when a lib folder path is given, so non-plugin
        // guardrails get an empty map.
        if (StringUtils.isNotBlank(pluginPythonLibFolderPath)) {
            libs.put("plugin-libs", pluginPythonLibFolderPath);
        }

        // The one loadPythonLibs flag controls both project libs and instance libs in containers.
        kernel = SimplePythonKernelFactory.builder(kernelAuthCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.llm.guardrails.server")
                .envName(envName)
                .impersonateKernel(impersonate)
                .useProjectLibs(loadPythonLibs)
                .pythonLibsForLocal(libs)
                .containerConfName(containerConfName)
                .loadInstanceLibsInContainer(loadPythonLibs)
                .extraEnv(extraEnv)
                .build();

        setLogsWithRotation(logBaseDir, false, devMode);

        try {
            kernel.start();
            StartCommand sc = new StartCommand();
            sc.code = code;
            sc.projectKey = projectKey;
            // True only for a pluginId with non-blank text, e.g. null or "  " gives false.
            sc.isPlugin = StringUtils.isNotBlank(pluginId);
            sc.config = config;
            sc.pluginConfig = pluginConfig;
            kernel.getLink().getAsyncLink().request(sc, JsonElement.class);
        } catch (Exception e) {
            // When a log tail builder exists, its tail is logged and attached to a
            // CustomPythonKernelException; without one the original exception is rethrown
            // unchanged.
            DKUtils.SmartLogTailBuilder sltb = kernel.getSmartLogTailBuilder();
            logger.info("Start failed, with a SLTB: " + sltb);
            if (sltb != null) {
                logger.info("SLTB:\n" + JSON.log(sltb.get()));
                throw new CustomPythonKernelException("Failed to start Guardrails server", e, sltb.get());
            } else {
                throw e;
            }
        }
    }


    private static Logger logger = Logger.getLogger("dku.llm.guardrails.python.server");
}
