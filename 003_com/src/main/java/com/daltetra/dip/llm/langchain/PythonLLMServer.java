/*
 * Owns one Python kernel process that runs an agent or LLM server, and forwards completion
 * requests to it. The constructor only records settings, checks that exactly one of code or class
 * is given, and generates a kernel id. start() builds the kernel, prepares a log folder and a
 * rotating log file, starts the process, tags its ticket as an agent workload, and sends a
 * start-agent-server command carrying the code or class and the configs. processAsync and
 * streamProcessAsync use the kernel's async link, and close() stops the kernel. Both log helpers
 * are public statics that depend only on their arguments.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.io.PythonRequestUtils;
import com.daltetra.dip.llm.io.commands.ProcessSinglePromptCommand;
import com.daltetra.dip.llm.io.commands.StartResponse;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Runs one Python kernel hosting the daltetra.llm.python.server package. The kernel is null until
 * start() is called, so requests must only be sent after a successful start.
 */
public class PythonLLMServer implements PythonLLMServerAPI {
    private final DSSAuthCtx authCtx;
    private final String projectKey;
    private final String savedModelId;
    private final String savedModelVersionId;
    private final String pyClazz;
    private final String code;
    private final String envName;
    private final String containerConfName;
    private final File logBaseDir;
    private final String pluginId;
    private final String pluginPythonLibFolderPath;
    private final List<String> additionalPythonLibFolders;

    private final JsonObject config;
    private final JsonObject pluginConfig;
    private final boolean devMode;
    private final boolean devKernel;
    private final boolean loadPythonLibs;
    /**
     * Has the form "python-llm-agent-<projectKey>-<random>". It names the kernel, and outside dev
     * mode it also forms part of the log folder name.
     */
    private final String kernelId;
    /**
     * This is the only mutable field: it is null until start() runs and stays set even if that
     * start fails.
     */
    private SimplePythonKernel kernel;

    public PythonLLMServer(DSSAuthCtx authCtx,
                           String projectKey,
                           String savedModelId,
                           String savedModelVersionId,
                           String pyClazz,
                           String code,
                           String envName,
                           String containerConfName,
                           String pluginId, String pluginPythonLibFolderPath,
                           File logBaseDir,
                           JsonObject config,
                           JsonObject pluginConfig,
                           boolean devMode,
                           boolean devKernel,
                           boolean loadPythonLibs,
                           List<String> additionalPythonLibFolders) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.savedModelId = savedModelId;
        this.savedModelVersionId = savedModelVersionId;
        this.pyClazz = pyClazz;
        this.code = code;
        this.envName = envName;
        this.logBaseDir = logBaseDir;
        this.devMode = devMode;
        this.devKernel = devKernel;
        this.containerConfName = containerConfName;
        this.pluginId = pluginId;
        this.pluginPythonLibFolderPath = pluginPythonLibFolderPath;
        this.config = config;
        this.pluginConfig = pluginConfig;
        this.kernelId = "python-llm-agent-" + projectKey + "-" + SecretKeyGenerator.generateSmall();
        this.loadPythonLibs = loadPythonLibs;
        this.additionalPythonLibFolders = additionalPythonLibFolders;

        // This is an exclusive-or check. Code "x" with a null class passes. Two blank values, or
        // two non-blank values, throw.
        if (StringUtils.isBlank(code) == StringUtils.isBlank(pyClazz)) {
            throw new IllegalArgumentException("One of agent code or class is required");
        }

        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void close() {
        // Before start() there is no kernel, so only the log line runs. Any Throwable from closing
        // is logged and not rethrown.
        logger.info("Closing PythonLLMServer, kernel=" + kernel);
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

    public boolean isAlive() {
        return kernel != null && kernel.isAlive();
    }


    @Override
    public SmartLogTail getKernelLog() {
        // Returns null before start(), so callers must handle a missing log tail.
        if (kernel == null) {
            return null;
        }
        return kernel.getSmartLogTailBuilder().get();
    }

    @Override
    public CompletableFuture<LLMClient.SimpleCompletionResponse> processAsync(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {
        ProcessSinglePromptCommand command = new ProcessSinglePromptCommand(query, settings, false);
        // The kernel's reply is consumed as a stream, and only its last element becomes the
        // response. Calling this before start() throws on the null kernel.
        return kernel.getAsyncLink().asyncStreamRequest(command, LLMClient.SimpleCompletionResponse.class).last().toFuture();
    }

    @Override
    public CompletableFuture<Integer> streamProcessAsync(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.StreamedCompletionResponseConsumer consumer) {
        // Streaming is delegated to PythonRequestUtils, which feeds chunks to the consumer. It
        // also needs a started kernel.
        return PythonRequestUtils.asyncStreamRequest(kernel.getAsyncLink(), query, settings, consumer);
    }

    @PyModel
    private static class StartAgentServerCommand {
        public final String type = "start-agent-server";
        public String projectKey;
        public String code;
        public String pyClazz;
        public boolean isPlugin;

        public JsonObject config;
        public JsonObject pluginConfig;
    }

    public void start() throws Exception {
        // DKU_PLUGIN_ID is exported only for plugin agents; otherwise no extra environment is
        // passed.
        Map<String, String> extraEnv = null;
        if (StringUtils.isNotBlank(pluginId)) {
            extraEnv = Map.of("DKU_PLUGIN_ID", pluginId);
        }
        Map<String, String> libs = Maps.newHashMap();
        if (StringUtils.isNotBlank(pluginPythonLibFolderPath)) {
            libs.put("plugin-libs", pluginPythonLibFolderPath);
        }

        // The list index is used in the key, so keys stay distinct. Blank entries are skipped but
        // still use up their index: ["", "/x"] gives only "additional-plugin-libs-1". A null list
        // throws here.
        for (int i = 0; i < additionalPythonLibFolders.size(); i++) {
            String libFolder = additionalPythonLibFolders.get(i);
            if (StringUtils.isNotBlank(libFolder)) {
                libs.put("additional-plugin-libs-" + i, libFolder);
            }
        }

        // loadPythonLibs controls both the project libs for local runs and the instance libs in
        // containers.
        kernel = SimplePythonKernelFactory.builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.llm.python.server")
                .envName(envName)
                .impersonateKernel()
                .useProjectLibs(loadPythonLibs)
                .pythonLibsForLocal(libs)
                .loadInstanceLibsInContainer(loadPythonLibs)
                .containerConfName(containerConfName)
                .extraEnv(extraEnv)
                .build();

        int maxDevKeptFiles =
                DKUApp.getParams().getIntParam("dku.llm.python.logs.maxDevKeptFiles", 10);
        File logDir = initKernelLogDir(logBaseDir, kernelId, devMode, devKernel, maxDevKeptFiles);
        int maxRotated = DKUApp.getParams().getIntParam("dku.llm.python.logs.maxRotatedFiles", 2);
        // The setting is in KB, so the default of 1024 becomes 1,048,576 bytes per file.
        long maxSize =
                DKUApp.getParams().getLongParam("dku.llm.python.logs.maxFileSizeKB", 1024L) * 1024;
        // The tail is enlarged only for dev mode or a dev kernel. A value of 0 leaves the
        // builder's tail size unchanged.
        int maxDevTailLines =
                devMode || devKernel ? DKUApp.getParams().getIntParam("dku.llm.python.logs.maxDevTailLines", 1000) : 0;
        // The log subscription is attached before kernel.start() is called below.
        streamKernelLogsToRotatingFile(kernel, logDir, "llm.log", maxRotated, maxSize, maxDevTailLines);

        try {
            kernel.start();
            // The ticket is tagged as an AGENT workload for this project, keyed
            // "<modelId>-<versionId>".
            kernel.getTicket().localFolderAwareWorkload =
                    new APITicketService.LocalFolderAwareWorkload(
                            APITicketService.LocalFolderAwareWorkloadType.AGENT,
                            projectKey,
                            savedModelId + "-" + savedModelVersionId);


            StartAgentServerCommand startCommand = new StartAgentServerCommand();
            startCommand.code = code;
            startCommand.pyClazz= pyClazz;
            startCommand.projectKey = projectKey;

            startCommand.config = config;
            startCommand.pluginConfig = pluginConfig;
            // isPlugin is derived only from whether pluginConfig is non-null, so the inline agent,
            // which passes null, gets false.
            startCommand.isPlugin = pluginConfig != null;
            kernel.getLink().getAsyncLink().request(startCommand, StartResponse.class);
        } catch (Exception e) {
            // When a log tail builder exists, the error is wrapped in CustomPythonKernelException
            // with the tail attached. Both agent clients rethrow that exception unwrapped.
            // Otherwise the original exception propagates.
            DKUtils.SmartLogTailBuilder sltb = kernel.getSmartLogTailBuilder();
            logger.info("Start failed, with a SLTB: " + sltb);
            if (sltb != null) {
                logger.info("SLTB:\n" + JSON.log(sltb.get()));
                throw new CustomPythonKernelException("Failed to start LLM server", e, sltb.get());
            }
            throw e;
        }
    }

    /**
     * Picks one of three layouts. In dev mode it uses dev-runs/<timestamp>. For a dev kernel it
     * uses dev-runs/<timestamp>__<kernelId>. Otherwise it uses runs/<timestamp>__<kernelId>. Only
     * the two dev layouts prune dev-runs to maxDevKeptFiles, and they do so before the new folder
     * is made; runs is never pruned here.
     */
    public static File initKernelLogDir(File logBaseDir, String kernelId, boolean devMode, boolean devKernel, int maxDevKeptFiles)
            throws IOException {
        final String prodRunsFolder = "runs";
        final String devRunsFolder = "dev-runs";
        File logDir;
        if (devMode) {
            DKUFileUtils.keepLastNItemsInFolder(new File(logBaseDir, devRunsFolder), maxDevKeptFiles);
            logDir =
                    DKUFileUtils.getWithin(
                            logBaseDir,
                            devRunsFolder,
                            DKUDateUtils.isoFormatFileFriendlyLocalNow());
        } else if (devKernel) {
            // Several run folders with max N kept
            DKUFileUtils.keepLastNItemsInFolder(new File(logBaseDir, devRunsFolder), maxDevKeptFiles);
            logDir =
                    DKUFileUtils.getWithin(
                            logBaseDir,
                            devRunsFolder,
                            DKUDateUtils.isoFormatFileFriendlyLocalNow() + "__" + kernelId);
        } else {
            logDir =
                    DKUFileUtils.getWithin(
                            logBaseDir,
                            prodRunsFolder,
                            DKUDateUtils.isoFormatFileFriendlyLocalNow() + "__" + kernelId);
        }
        DKUFileUtils.mkdirs(logDir);
        return logDir;
    }

    public static void streamKernelLogsToRotatingFile(
            SimplePythonKernel kernel, File logDir, String fileName, int maxRotated, long maxSize, int maxTailLines)
            throws IOException {
        // A value of zero or below keeps the tail builder's current line limit.
        if (maxTailLines > 0) {
            kernel.getSmartLogTailBuilder().setMaxLines(maxTailLines);
        }
        // The file rotates according to maxRotated and maxSize in bytes, and every kernel log line
        // is appended to it through this subscription.
        DKUtils.LockedRotatingLoggingSubscription rls =
                new DKUtils.LockedRotatingLoggingSubscription(logDir, fileName, maxRotated, maxSize);
        kernel.appendKernelLogsToSubscription(rls);
    }

    private static final Logger logger = Logger.getLogger("dku.llm.python.server");
}
