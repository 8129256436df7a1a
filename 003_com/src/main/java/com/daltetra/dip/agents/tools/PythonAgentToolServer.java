/*
 * Drives one Python kernel process that hosts an agent tool, given either as a class named by
 * pyClazz or as inline code, and exchanges command objects with it over the kernel's async link.
 * The constructor only stores settings and autowires the instance. start builds and starts the
 * kernel, tags its API ticket with the project and tool, then sends a StartCommand carrying the
 * class or code and both configs. The other operations use the kernel field that start assigns, so
 * start must run first. Each of the four tool operations sends one command with a fixed type
 * string and completes its future with the last item of the streamed reply.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServer;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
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

public class PythonAgentToolServer extends LLMRelatedPoolablePythonServer implements PythonAgentToolServerAPI {
    private final DSSAuthCtx authCtx;
    private final String projectKey;
    private final String agentToolId;

    private final String pyClazz;
    private final String code;
    private final String envName;
    private final String containerConfName;
    private final String pluginId;
    private final String pluginPythonLibFolderPath;
    private final JsonObject config;
    private final JsonObject pluginConfig;
    private final boolean loadPythonLibs;

    private File tmpDir;

    public PythonAgentToolServer(DSSAuthCtx authCtx, String projectKey, String agentToolId, String pyClazz, String code, String envName, String containerConfName, String pluginId, String pluginPythonLibFolderPath, JsonObject config, JsonObject pluginConfig, boolean loadPythonLibs) {
        // The kernel id joins the project key with a generated suffix, e.g.
        // python-tool-P1-<suffix>.
        super("dku.agents.tools.python", "python-tool-" + projectKey + "-" + SecretKeyGenerator.generateSmall());

        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.agentToolId = agentToolId;

        this.pyClazz = pyClazz;
        this.code = code;
        this.envName = envName;
        this.containerConfName = containerConfName;
        this.pluginId = pluginId;
        this.pluginPythonLibFolderPath = pluginPythonLibFolderPath;
        this.config = config;
        this.pluginConfig = pluginConfig;
        this.loadPythonLibs = loadPythonLibs;

        SpringUtils.getInstance().autowire(this);

        // Precondition: exactly one of code and pyClazz is non-blank. This is checked only when
        // assertions are enabled.
        assert StringUtils.isBlank(code) != StringUtils.isBlank(pyClazz);
    }

    /**
     * Sent once by start. isPlugin follows from whether pluginConfig is non-null, not from
     * pluginId.
     */
    public static class StartCommand {
        public String type = "start";
        public String projectKey;
        public String pyClazz;
        public String code;
        public boolean isPlugin;
        public JsonObject config;
        public JsonObject pluginConfig;
    }

    /**
     * Each command class carries a fixed type string, serialised with its payload, which
     * identifies the command to the kernel.
     */
    public static class ProcessToolCallCommand {
        public String type = "invoke";
        public AgentToolRunner.AgentToolInput input;

        public ProcessToolCallCommand(AgentToolRunner.AgentToolInput input) {
            this.input = input;
        }
    }

    public static class GetDescriptorCommand {
        public String type = "get-descriptor";
        public AgentTool tool;

        public GetDescriptorCommand(AgentTool tool) {
            this.tool = tool;
        }
    }

    /**
     * Sends the tool, its function descriptor and the call input together, so the reply describes
     * that specific call.
     */
    public static class DescribeToolCallCommand {
        public String type = "describe-tool-call";
        public AgentTool tool;
        public LLMClient.FunctionTool descriptor;
        public AgentToolRunner.AgentToolInput input;

        public DescribeToolCallCommand(AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
            this.tool = tool;
            this.descriptor = descriptor;
            this.input = input;
        }
    }

    public static class LoadSampleCommand {
        public String type = "load-sample-query";
        public AgentTool tool;

        public LoadSampleCommand(AgentTool tool) {
            this.tool = tool;
        }
    }

    @Override
    public CompletableFuture<AgentToolRunner.AgentToolOutput> runAsync(AgentToolRunner.AgentToolInput input) {
        ProcessToolCallCommand preq = new ProcessToolCallCommand(input);
        return kernel.getLink().getAsyncLink()
                .asyncStreamRequest(preq, AgentToolRunner.AgentToolOutput.class)
                .last().doOnNext(scr -> {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Got response: " + JSON.log(scr));
                    }
                }).toFuture();
    }

    @Override
    public CompletableFuture<AgentToolMeta.ToolDescriptor> getResultingDescriptorAsync(AgentTool tool) {
        GetDescriptorCommand preq = new GetDescriptorCommand(tool);
        return kernel.getLink().getAsyncLink()
                .asyncStreamRequest(preq, AgentToolMeta.ToolDescriptor.class)
                .last().doOnNext(scr -> logger.info("Got response: " + JSON.log(scr))).toFuture();
    }

    @Override
    public CompletableFuture<AgentToolMeta.ToolCallDescription> getToolCallDescriptionAsync(AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
        DescribeToolCallCommand preq = new DescribeToolCallCommand(tool, descriptor, input);
        return kernel.getLink().getAsyncLink()
                .asyncStreamRequest(preq, AgentToolMeta.ToolCallDescription.class)
                .last().doOnNext(resp -> logger.info("Got response: " + JSON.log(resp))).toFuture();
    }

    @Override
    public CompletableFuture<JsonObject> loadSampleQuery(AgentTool tool) {
        LoadSampleCommand command = new LoadSampleCommand(tool);
        return kernel.getLink().getAsyncLink()
                .asyncStreamRequest(command, JsonObject.class)
                .last().doOnNext(scr -> logger.info("Got response: " + JSON.log(scr))).toFuture();
    }

    @Override
    public SmartLogTail getKernelLog() {
        if (kernel == null) return null;
        return kernel.getSmartLogTailBuilder().get();
    }

    public void start(boolean devKernel, boolean devMode, File logBaseDir) throws Exception {
        // extraEnv stays null without a plugin id; otherwise it passes DKU_PLUGIN_ID to the
        // process. libs gets a plugin-libs entry only when a plugin library folder is set, and is
        // empty otherwise.
        Map<String, String> extraEnv = null;
        if (StringUtils.isNotBlank(pluginId)) {
            extraEnv = Map.of("DKU_PLUGIN_ID", pluginId);
        }
        Map<String, String> libs = Maps.newHashMap();
        if (StringUtils.isNotBlank(pluginPythonLibFolderPath)) {
            libs.put("plugin-libs", pluginPythonLibFolderPath);
        }

        // loadPythonLibs controls both project libs for local runs and instance libs in a
        // container.
        kernel = SimplePythonKernelFactory.builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.llm.agent_tools.server")
                .envName(envName)
                .impersonateKernel()
                .useProjectLibs(loadPythonLibs)
                .pythonLibsForLocal(libs)
                .containerConfName(containerConfName)
                .loadInstanceLibsInContainer(loadPythonLibs)
                .extraEnv(extraEnv)
                .build();

        // Log rotation is set up before the kernel starts, so the kernel's output from its start
        // is covered.
        setLogsWithRotation(logBaseDir, devKernel, devMode);
        try {
            kernel.start();

            // Tags the kernel's API ticket with the project and tool this kernel serves.
            kernel.getTicket().localFolderAwareWorkload = new APITicketService.LocalFolderAwareWorkload(APITicketService.LocalFolderAwareWorkloadType.AGENT_TOOL, projectKey, agentToolId);

            StartCommand sc = new StartCommand();
            sc.pyClazz = pyClazz;
            sc.code = code;
            sc.projectKey = projectKey;
            sc.config = config;
            sc.pluginConfig = pluginConfig;
            sc.isPlugin = pluginConfig != null;

            // The reply to the start request is not used.
            kernel.getLink().getAsyncLink().request(sc, JsonElement.class);
        } catch (Exception e) {
            // The kernel was built before the try, so it is non-null here. With a log tail
            // builder, the failure is wrapped with the kernel's log tail attached; without one,
            // the original exception is rethrown unchanged.
            DKUtils.SmartLogTailBuilder sltb = kernel.getSmartLogTailBuilder();
            logger.info("Start failed, with a SLTB: " + sltb);
            if (sltb != null) {
                logger.info("SLTB:\n" + JSON.log(sltb.get()));
                throw new CustomPythonKernelException("Failed to start Agent Tool server", e, sltb.get());
            } else {
                throw e;
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.agents.tools.python.server");
}
