/*
 * Runs project standards checks in pooled Python kernels, grouping kernels under a key derived
 * from plugin settings, owner, cluster and container configuration. runCheck turns a request into
 * a KernelDesc and an ExecuteCheckCommand, hands both to the KernelPool and waits for the last
 * streamed CheckResultResponse. The controller built in createKernelPool tells the pool how to
 * create a kernel (local or container setup), start it and send InitKernelServerCommand with the
 * plugin folder and config, cap kernel counts, and kill it. In unsupported processes the pool and
 * its executor stay null, and invalidateKernels checks for that and does nothing.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class ProjectStandardsKernelPool {
    /**
     * Upper bound on kernels across the whole pool, read by getGlobalMaxKernelCount each time it
     * is called.
     */
    public static final String KERNEL_MAX_TOTAL_CONFIG_KEY = "dku.projectStandards.kernels.maxTotal";
    public static final int KERNEL_MAX_TOTAL_DEFAULT = 10;

    /**
     * Read by getAutoscaleTimeWindowSeconds; the default 10 * 60 gives 600 seconds, which is ten
     * minutes.
     */
    public static final String IDLE_TIMEOUT_SECONDS_CONFIG_KEY = "dku.projectStandards.idle.timeoutSeconds";
    private static final int IDLE_TIMEOUT_SECONDS_DEFAULT = 10 * 60;

    /** Python package run by the kernels */
    public static final String PYTHON_PACKAGE = "daltetra.project_standards.server";

    /**
     * Runs kernel start and stop work off the caller's thread; its threads are named
     * project-standards-kernel-pool-startstop-0, -1 and so on.
     */
    private final ExecutorService executorService;
    private final KernelPool<SimplePythonKernel, KernelDesc, KernelDesc> manager;
    private static final DKULogger logger = DKULogger.getLogger("dku.projectStandards.pool");

    /**
     * Blocks until the check answers or fails, and expects request.pluginParams to be set because
     * KernelDesc reads it directly. The resource-usage and job contexts are captured here on the
     * calling thread, so a kernel start on an executor thread can apply them later.
     */
    public CheckResultResponse runCheck(ProjectStandardsCheckRunRequest request, long executionTimeoutMinutes) throws Exception {
        assert isProcessTypeSupported() : "Project standards checks cannot be performed in " + DKUApp.getProcessType();

        var authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        var kernelDesc = new KernelDesc(request, authCtx, CurrentComputeResourceUsageContext.get(), JobContext.getCurrentJobContext());
        var command = new ExecuteCheckCommand(
                request.projectKey,
                request.check.id,
                request.codeFileRelativePath,
                request.checkParams);
        // The lambda sends the command as a streamed request, fails the stream when no answer
        // arrives in time (30 minutes gives Duration.ofMinutes(30)), and keeps only the final
        // streamed item as the future's value.
        CompletableFuture<CheckResultResponse> result = manager.handle(
                (kernel) -> {
                    return kernel.getLink().getAsyncLink().asyncStreamRequest(command, CheckResultResponse.class)
                            .timeout(Duration.ofMinutes(executionTimeoutMinutes))
                            .last()
                            .toFuture();
                },
                kernelDesc, kernelDesc.getPoolKey(), command);
        // Resolves the future into the response returned to the caller.
        return DKUCompletableFuture.collectResponse(result);
    }

    /**
     * Drops every kernel whose pluginId matches, with reason OUTDATED, so later checks for that
     * plugin cannot reuse them.
     */
    public void invalidateKernels(String pluginId) {
        if (manager != null) {
            manager.clearKernels(k -> k.pluginId.equals(pluginId), KernelPool.DeathReason.OUTDATED);
        }
    }

    /**
     * Describes what a kernel needs. pluginId, clusterId, containerConfName, pluginSettings and
     * the owner's identifier form the pool key; cruContext and jobContext do not affect the key
     * and are only applied when a kernel starts.
     */
    static class KernelDesc {
        final String clusterId;
        final String pluginId;
        final String containerConfName;
        final boolean isRunningLocally;
        final PluginSettings pluginSettings;
        final DSSAuthCtx kernelOwner;

        ComputeResourceUsageContext cruContext;
        JobContext jobContext;

        public KernelDesc(ProjectStandardsCheckRunRequest request,
                          DSSAuthCtx kernelOwner,
                          ComputeResourceUsageContext cruContext,
                          JobContext jobContext) {
            this.clusterId = request.clusterId;
            this.containerConfName = request.containerConfName;
            this.pluginId = request.pluginParams.pluginId;
            this.pluginSettings = request.pluginParams.pluginSettings;
            this.kernelOwner = kernelOwner;
            this.cruContext = cruContext;
            this.jobContext = jobContext;
            // A null or empty container configuration means a local process; this flag later picks
            // plugin folders on disk instead of the fixed container paths.
            this.isRunningLocally = StringUtils.isEmpty(containerConfName);
        }

        /**
         * Hashes four settings with SHA-256 and keeps the first 10 hex characters; for plugin p1
         * the key is project-standards_p1_ followed by those 10 characters. Equal settings and
         * owner give the same key, while any change in plugin settings yields a different one.
         */
        public String getPoolKey() {
            MessageDigest digest = DigestUtils.getSha256Digest();
            JSON.updateDigest(digest, clusterId);
            JSON.updateDigest(digest, containerConfName);
            JSON.updateDigest(digest, pluginSettings);
            JSON.updateDigest(digest, kernelOwner.getIdentifier());
            return "project-standards_" + pluginId + "_" + Hex.encodeHexString(digest.digest()).substring(0, 10);
        }
    }

    /**
     * Commands are written as JSON with a type discriminator: InitKernelServer for kernel setup
     * and ExecuteCheck for a check run.
     */
    @PolyJSON({
            @Mapping(value = InitKernelServerCommand.class, type = "InitKernelServer"),
            @Mapping(value = ExecuteCheckCommand.class, type = "ExecuteCheck")
    })
    abstract static class Command {
    }

    /**
     * Sent from startKernel right after the kernel process starts, carrying the plugin folder to
     * load and the plugin configuration.
     */
    static class InitKernelServerCommand extends Command {
        /** Path of the plugin folder to load */
        String pluginFolderPath;
        JsonObject pluginConfig;

        public InitKernelServerCommand(String pluginFolderPath, JsonObject pluginConfig) {
            this.pluginFolderPath = pluginFolderPath;
            this.pluginConfig = pluginConfig;
        }

        private InitKernelServerCommand() {
        }
    }

    /**
     * Built by runCheck from the request; the project key travels here rather than in the kernel
     * setup, so one kernel can serve checks on different projects.
     */
    static class ExecuteCheckCommand extends Command {
        /** the project key of the project to run the check on */
        String projectKey;
        /** the id of the check to run */
        String checkId;

        /**
         * Copied from the request's codeFileRelativePath, which stays null if the caller never set
         * it.
         */
        String codeFileRelativePath;

        /** the parameters to pass to the check */
        JsonObject checkParams;

        public ExecuteCheckCommand(String projectKey, String checkId, String codeFileRelativePath, JsonObject checkParams) {
            this.projectKey = projectKey;
            this.checkId = checkId;
            this.codeFileRelativePath = codeFileRelativePath;
            this.checkParams = checkParams;
        }

        private ExecuteCheckCommand() {
        }
    }

    /**
     * Responses use the same discriminated JSON; runCheck only asks for CheckResult, and the init
     * reply is read as InitKernelServerDoneResponse.
     */
    @PolyJSON({
            @Mapping(value = InitKernelServerDoneResponse.class, type = "InitKernelServerDone"),
            @Mapping(value = CheckResultResponse.class, type = "CheckResult")
    })
    abstract static class Response {
    }

    static class InitKernelServerDoneResponse extends Response {
    }

    /**
     * Both fields are nullable, so a response may carry a run result, an error message, or
     * neither.
     */
    public static class CheckResultResponse extends Response {
        public @Nullable ProjectStandardsCheckRunResult checkRunResult;
        public @Nullable String error;

        @Override
        public String toString() {
            return "CheckResultResponse{" +
                    "checkRunResult=" + checkRunResult +
                    ", error='" + error + '\'' +
                    '}';
        }
    }

    /**
     * Builds the executor and pool only in supported processes; elsewhere both stay null.
     */
    public ProjectStandardsKernelPool() {
        if (isProcessTypeSupported()) {
            this.executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("project-standards-kernel-pool-startstop-%d").build());
            this.manager = createKernelPool();
        } else {
            this.executorService = null;
            this.manager = null;
        }
    }

    /**
     * Used by the constructor to decide whether to build the pool, and by the assertion in
     * runCheck.
     */
    private boolean isProcessTypeSupported() {
        // Not supported in CDE processes
        return (DKUApp.getProcessType() != MainLoggingConfigurator.ProcessType.CDE)
                // nor when running in a Spark driver
                && !ApplicationConfigurator.isInSparkDriver();
    }

    private KernelPool<SimplePythonKernel, KernelDesc, KernelDesc> createKernelPool() {
        // Tells the generic KernelPool how to create, start, count, limit, kill and identify
        // project standards kernels.
        var controller = new KernelPool.KernelController<SimplePythonKernel, KernelDesc, KernelDesc>() {
            @Override
            public @NonNull SimplePythonKernel createKernel(KernelDesc desc) {
                try {
                    IPluginsRegistryService pluginsRegistryService = SpringUtils.getBean(IPluginsRegistryService.class);
                    // This host folder is passed as plugin-lib through pythonLibsForLocal.
                    String pythonlibFolderPath = pluginsRegistryService.getPluginPythonlibFolder(desc.pluginId).getAbsolutePath();

                    // In a container the plugin resource folder sits at a fixed path, so the host
                    // path only applies locally; the chosen path reaches the kernel as the custom
                    // resource folder environment variable.
                    String resourceFolderPath = desc.isRunningLocally ?
                            pluginsRegistryService.getPluginResourceFolder(desc.pluginId).getAbsolutePath() :
                            "/home/daltetra/plugin/resource";

                    // A random short suffix keeps kernel IDs distinct for the same plugin, e.g.
                    // project-standards-p1- followed by the generated value.
                    String kernelId = String.format("project-standards-%s-%s", desc.pluginId, SecretKeyGenerator.generateSmall());

                    var extraEnv = Map.of(
                            "DKU_CUSTOM_RESOURCE_FOLDER", resourceFolderPath,
                            "DKU_PLUGIN_ID", desc.pluginId
                    );

                    ContainerExecRuntimeConfig containerRuntime = null;
                    ContainerExecImageBuildConfig imageBuild = null;

                    // Container settings are resolved only when a configuration is named: the
                    // cluster is selected under an internal admin context, the runtime config is
                    // found by name, and its imageBuildConfig picks the image build config.
                    if (StringUtils.isNotEmpty(desc.containerConfName)) {
                        ContainerSettings containerSettings = new ClusterSelector()
                                .selectForCluster(
                                        DSSAuthCtx.internalAdminAuth(), "__builtin__", desc.clusterId)
                                .getContainerSettings();
                        containerRuntime = containerSettings
                                .getExecRuntimeConfigByName(desc.containerConfName);
                        imageBuild = containerSettings
                                .getImageBuildConfigByName(containerRuntime.imageBuildConfig);
                    }

                    // The code environment comes from the plugin settings, and both container
                    // configs stay null for local runs.
                    return SimplePythonKernelFactory.builder(desc.kernelOwner, kernelId)
                            .projectKey("__DKU_ANY_PROJECT__")
                            .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.PROJECT_STANDARDS)
                            .pythonPackage(PYTHON_PACKAGE)
                            .envName(desc.pluginSettings.codeEnvName)
                            .pythonLibsForLocal(ImmutableMap.of(
                                    "plugin-lib", pythonlibFolderPath))
                            .containerConfig(imageBuild, containerRuntime)
                            .extraEnv(extraEnv)
                            .build();
                } catch (Exception e) {
                    // Any failure while building is rethrown unchecked, with the messages of its
                    // whole cause chain in the text.
                    throw new RuntimeException("Error while creating python kernel for project standards: %s".formatted(ExceptionUtils.getMessageWithCauses(e)), e);
                }
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(SimplePythonKernel kernel,
                                                                KernelDesc desc) {
                // The nested diagnostic context tags startup log lines with the kernel ID and is
                // popped in finally, so pooled threads do not keep it.
                return CompletableFuture.runAsync(() -> {
                    NDC.push("start-project-standards-kernel: " + kernel.getId());
                    try {
                        // Applies the contexts captured in runCheck on this executor thread before
                        // the kernel process starts.
                        DSSKernelUtils.setKernelContext(desc.cruContext, desc.jobContext, logger);
                        kernel.start();

                        // Locally, we use the actual folder of the plugin
                        // In a container, we use the fixed path of the plugin folder
                        String pluginFolderPath;
                        if (desc.isRunningLocally) {
                            IPluginsRegistryService pluginsRegistryService = SpringUtils.getBean(IPluginsRegistryService.class);
                            pluginFolderPath = pluginsRegistryService.getActualPluginFolder(desc.pluginId).getAbsolutePath();
                        } else {
                            pluginFolderPath = "/home/daltetra/plugin";
                        }

                        // Initialization follows start; the container path matches the fixed
                        // resource folder layout used in createKernel.
                        sendStartCommand(kernel, pluginFolderPath, desc.pluginSettings.config);
                    } catch (Exception e) {
                        throw new RuntimeException("Error while starting python kernel for project standards: %s".formatted(ExceptionUtils.getMessageWithCauses(e)), e);
                    } finally {
                        NDC.pop();
                    }
                }, executorService);
            }

            // Without a configured value the pool allows 10 kernels overall.
            public int getGlobalMaxKernelCount() {
                return DKUApp.getParams().getIntParam(KERNEL_MAX_TOTAL_CONFIG_KEY, KERNEL_MAX_TOTAL_DEFAULT);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc desc) {
                return DKUApp.getParams().getIntParam(IDLE_TIMEOUT_SECONDS_CONFIG_KEY, IDLE_TIMEOUT_SECONDS_DEFAULT);
            }

            // Hard and soft limits of one mean each kernel serves a single request at a time, so
            // parallel checks need more kernels, up to the global cap.
            @Override
            public int getHardMaxParallelRequests(KernelDesc desc) {
                return 1;
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc desc) {
                return 1;
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(SimplePythonKernel kernel) {
                // Closing also runs on the executor; errors are only logged, so the returned
                // future still completes normally.
                return CompletableFuture.runAsync(() -> {
                    NDC.push("stop-project-standards-kernel: " + kernel.getId());
                    try {
                        kernel.close();
                    } catch (Exception e) {
                        logger.error("Error while closing project standards kernel", e);
                    } finally {
                        NDC.pop();
                    }
                }, executorService);
            }

            @Override
            public boolean isAlive(SimplePythonKernel kernel) {
                return kernel.isAlive();
            }

            @Override
            public String getKernelId(SimplePythonKernel kernel) {
                return kernel.getId();
            }

            // The strategy ignores both the descriptor and the error type, so a timeout raised in
            // runCheck leads to the same outcome.
            @Override
            public KernelPool.FailureHandlingStrategy kernelActionOnRequestFailure(KernelDesc s, Throwable t) {
                // Always kill the kernel after a failed request
                return KernelPool.FailureHandlingStrategy.KILL_KERNEL;
            }

            // The parameter named checksFolderPath receives the plugin folder path chosen in
            // startKernel.
            private void sendStartCommand(SimplePythonKernel kernel,
                                          String checksFolderPath, JsonObject pluginConfig) {
                kernel.getLink().getAsyncLink().request(
                        new InitKernelServerCommand(checksFolderPath, pluginConfig),
                        InitKernelServerDoneResponse.class);
            }
        };

        // Names the pool project-standards and shares this class's logger with it.
        return new KernelPool<>(controller, "project-standards", logger);
    }
}
