/*
 * Runs start and stop commands for a plugin-defined cluster, each in its own short-lived Python
 * kernel, and copies the kernel's reply into the shared Cluster object. start and stop first set a
 * transitional state, then call run. On success they write the final state, and start also writes
 * the returned data and settings. On failure they reset the state and rethrow. run creates an API
 * ticket, appends a banner to a per-command log, and starts the kernel and a single-command link.
 * It sends the command and waits for one reply, then kills the kernel, closes the link and expires
 * the ticket. The meta class builds handlers and protects the kernel-managed fields when a user
 * saves the cluster.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PythonPluginClusterHandler implements ClusterHandler {
    
    /**
     * User-supplied configuration; run expands it through getExpandedPluginSettings together with
     * the auth context and project key before sending it to Python.
     */
    public static class PythonPluginClusterParams implements ClusterParams {
        public JsonObject config = new JsonObject();
    }

    /**
     * Connects a loaded plugin cluster descriptor to the cluster framework: it gives the cluster
     * type, the params class and a handler factory.
     */
    public static class PythonPluginClusterMeta implements ClusterMeta, IPluginifiedMeta {
        private final LoadedPythonPluginCluster desc;
        private final String pluginId;
        public PythonPluginClusterMeta(String pluginId, LoadedPythonPluginCluster desc, PythonPluginClustersService pythonPluginClustersService) {
            this.pluginId = pluginId;
            this.desc = desc;
        }

        public LoadedPythonPluginCluster getDesc() {
            return desc;
        }

        @Override
        public Class<? extends ClusterParams> paramsClass() {
            return PythonPluginClusterParams.class;
        }

        @Override
        public String getType() {
            // The cluster type is read from the plugin descriptor, and run uses the same value to
            // look up the code, resource and lib folders.
            return desc.clusterType;
        }

        @Override
        public ClusterHandler buildHandler(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster) {
            // Each handler gets params converted from the stored cluster, so params.config
            // reflects what was saved on that cluster.
            return new PythonPluginClusterHandler(authCtx, projectKey, cluster, pluginId, desc, (PythonPluginClusterParams)cluster.getParamsAs(PythonPluginClusterParams.class));
        }

        @Override
        public Cluster prepareForSaveFromUser(Cluster cluster, Cluster existing) {
            // type, data and state are copied from the stored cluster so a user edit cannot
            // overwrite the fields that start and stop maintain.
            cluster.type = existing.type;
            cluster.data = existing.data;
            cluster.state = existing.state;
            return cluster;
        }

        @Override
        public IElementLoadedDesc getLoadedDesc() {
            return desc;
        }
    }

    /**
     * Not set by the constructor; run depends on both being injected before it is called.
     */
    @Autowired private APITicketService apiTicketService;
    @Autowired private PythonPluginClustersService pythonPluginClustersService;

    private final Cluster cluster;
    private final PythonPluginClusterParams params;
    private final LoadedPythonPluginCluster desc;
    private final String pluginId;
    private final AuthCtx authCtx;
    private final String projectKey;

    /**
     * Refers to the kernel while run is executing and is reset to null in run's finally block;
     * getLogTail reads it.
     */
    private DSSKernelBase runningKernel;

    public PythonPluginClusterHandler(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster, String pluginId, LoadedPythonPluginCluster desc, PythonPluginClusterParams params) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.cluster = cluster;
        this.pluginId = pluginId;
        this.desc = desc;
        this.params = params;
    }

    @Override
    public Cluster getCluster() {
        return cluster;
    }

    public SmartLogTail getLogTail() {
        // Reads the field once into a local, so the null check and the call use the same kernel
        // even if run clears the field in between.
        DSSKernelBase kernel = runningKernel;
        if (kernel != null) {
            return kernel.getLogTail();
        }
        // Returns null when no command is in progress.
        return null;
    }

    @Override
    public void start() throws Exception {
        cluster.state = Cluster.ClusterState.STARTING;
        try {
            // Any failure here, including a missing reply, throws and reaches the catch below.
            PythonClusterKernel.ClusterStartResponse started = run("start", PythonClusterKernel.ClusterStartResponse.class, "Failed to start cluster");
            cluster.state = Cluster.ClusterState.RUNNING;
            // data is stored on the cluster and sent back with later commands, so stop receives
            // what start returned.
            cluster.data = started.data;
            cluster.overrideHadoopSettings = HadoopOverrideMask.fromJsonObject(started.hadoopSettings);
            cluster.overrideHiveSettings = HiveOverrideMask.fromJsonObject(started.hiveSettings);
            cluster.overrideImpalaSettings = ImpalaOverrideMask.fromJsonObject(started.impalaSettings);
            cluster.overrideSparkSettings = SparkOverrideMask.fromJsonObject(started.sparkSettings);
            cluster.overrideContainerSettings = ContainerOverrideMask.fromJsonObject(started.containerSettings);
            // A settings section can parse to null, and the checks below replace it with an empty
            // object, so a successful start leaves no null settings.
            cluster.hadoopSettings = JSON.parse(started.hadoopSettings, HadoopSettings.class);
            cluster.hiveSettings = JSON.parse(started.hiveSettings, HiveSettings.class);
            cluster.impalaSettings = JSON.parse(started.impalaSettings, ImpalaSettings.class);
            cluster.sparkSettings = JSON.parse(started.sparkSettings, SparkSettings.class);
            cluster.containerSettings = JSON.parse(started.containerSettings, ContainerSettings.class);
            if (cluster.hadoopSettings == null) cluster.hadoopSettings = new HadoopSettings();
            if (cluster.hiveSettings == null) cluster.hiveSettings = new HiveSettings();
            if (cluster.impalaSettings == null) cluster.impalaSettings = new ImpalaSettings();
            if (cluster.sparkSettings == null) cluster.sparkSettings = new SparkSettings();
            if (cluster.containerSettings == null) cluster.containerSettings = new ContainerSettings();
        } catch(Exception e) {
            // A failed start always leaves the cluster in NONE, whatever its state was before.
            cluster.state = Cluster.ClusterState.NONE;
            throw e;
        }
    }

    @Override
    public void stop() throws Exception {
        // The previous state is kept so a failed stop can restore it. For example, RUNNING becomes
        // STOPPING, and if the reply has ok false the cluster goes back to RUNNING.
        Cluster.ClusterState oldState = cluster.state;
        try {
            cluster.state = Cluster.ClusterState.STOPPING;
            PythonClusterKernel.ClusterResponse stopped = run("stop", PythonClusterKernel.ClusterResponse.class, "Failed to stop cluster");
            // A reply that arrives with ok false is treated as a failure, the same as an
            // exception.
            if (!stopped.ok) throw new Exception("Stopping the cluster failed. Check the logs.");
            cluster.state = Cluster.ClusterState.NONE;
        } catch(Exception e) {
            cluster.state = oldState;
            throw e;
        }
    }

    /**
     * Runs one named command in a fresh Python kernel and returns the JSON reply parsed as clazz.
     * If no result block arrives before the loop ends, an exception carrying exceptionIfNullMessage
     * is thrown.
     */
    private <T> T run(String command, Class<T> clazz, String exceptionIfNullMessage) throws Exception {
        // Uses the plugin's meta label for logging when it is set and not blank, and falls back to
        // the cluster type otherwise.
        String label = desc.clusterType;
        if (desc.desc.meta != null && StringUtils.isNotBlank(desc.desc.meta.label)) {
            label = desc.desc.meta.label;
        }
        logger.infoV("Running command=%s on cluster id=%s name=%s (type=%s)", command, cluster.id, cluster.name, label);

        // A new ticket is created for each command run and is expired in the outer finally block,
        // whatever the outcome.
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "dss_cluster:" + desc.clusterType, this);

        File workDir = ClustersService.getClusterExecFolder(cluster.id);

        File clusterExecFolder = ClustersService.getClusterExecFolder(cluster.id);
        File clusterLogFolder = ClustersService.getClusterLogFolder(cluster.id);
        // Creates the exec and log folders on first use, because the kernel runs in the exec
        // folder and the log file is opened in the log folder.
        if (!clusterExecFolder.exists()) {
            DKUFileUtils.mkdirs(clusterExecFolder);
        }
        if (!clusterLogFolder.exists()) {
            DKUFileUtils.mkdirs(clusterLogFolder);
        }
        // There is one log file per command name, for example start.log, and it is opened in
        // append mode so earlier runs stay in it.
        File outputLogFile = new File(clusterLogFolder, command + ".log");
        
        try (OutputStream outputLog = new BufferedOutputStream(new FileOutputStream(outputLogFile, true))) {
            // The banner writer is closed before the kernel starts writing to outputLog, so the
            // banner comes before the kernel's output.
            try (PrintWriter writer = new PrintWriter(new FileOutputStream(outputLogFile, true))) {
                writer.println();
                writer.println("*********************************************************");
                writer.println("*********************************************************");
                writer.println("*");
                writer.println("* Run " + command + " on cluster " + cluster.id + " at " + DKUDateUtils.isoFormatLocalNow());
                writer.println("*");
                writer.println("*********************************************************");
                writer.println("*********************************************************");
            }
            PythonClusterKernel kernel = null;
            SingleCommandKernelLink link = null;
            try {
                // A fresh 16-character secret is made for each run to protect this single link.
                String secret = SecretKeyGenerator.generate(16);
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                
                link = new SingleCommandKernelLink(secret, dssPortRange);
                
                String code = pythonPluginClustersService.getCode(desc.clusterType);
                String resourceFolderPath = pythonPluginClustersService.getResourceFolder(desc.clusterType);
                String pythonlibFolderPath = pythonPluginClustersService.getLibFolder(desc.clusterType);

                // get env that should be used
                String envName = new CodeEnvSelector().selectForCustomPythonRecipe(pluginId);

                // The kernel runs with the environment selected for the plugin, in the cluster's
                // exec folder, and writes its output to the command log.
                kernel = new PythonClusterKernel(link, ticket, resourceFolderPath, pythonlibFolderPath, workDir, outputLog, true, null, authCtx, envName);
                // The kernel is published before it starts so that getLogTail can show output
                // while the command runs.
                runningKernel = kernel;
                kernel.start();
                
                final SingleCommandKernelLink fLink = link;
                // If the surrounding operation is aborted, the hook closes the link, which breaks
                // the blocking wait in the loop. The try-with-resources removes the hook when this
                // block exits.
                try(FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fLink.close();
                        } catch (Exception e) {
                            logger.error("Failed to close socket to abort cluster operation", e);
                        }
                    }
                })) {
                    PluginSettingsResolver.ResolvedSettings expandedPluginSettings = pythonPluginClustersService.getExpandedPluginSettings(desc.getType(), authCtx, projectKey, params.config);
                    JsonObject config = expandedPluginSettings.config;
                    JsonObject pluginConfig = expandedPluginSettings.pluginConfig;
                    // The request carries the plugin code, the expanded settings, the current
                    // cluster data and the globally selected cluster for this auth context.
                    PythonClusterKernel.ClusterCommand req = new PythonClusterKernel.ClusterCommand(cluster.id, cluster.name, code, config, pluginConfig, 
                            command, cluster.data, 
                            new ClusterSelector().selectGlobal(authCtx));
                    link.sendRequest(req);
                    // handleResult stores the parsed reply, while handleError throws an exception
                    // built from the Python-side error together with the caller's message.
                    AbstractImpersonableSecretProtectedPythonKernel.LoopWithProgress<T> loop = new AbstractImpersonableSecretProtectedPythonKernel.LoopWithProgress<T>() {
                        T result = null;
                        
                        @Override
                        protected void handleError(SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException {
                            throw SocketBlockLinkInteraction.throwExceptionFromPython(link, exceptionIfNullMessage);
                        }
                        @Override
                        protected void handleResult(SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException {
                            result = link.receiveJsonResponse(clazz);
                        }
                        @Override
                        public AbstractImpersonableSecretProtectedPythonKernel.PythonError getError() {
                            return null;
                        }
                        @Override
                        public T getResult() {
                            return result;
                        }
                    };
                    loop.runUntilDone("cluster", link, kernel);
                    T result = loop.getResult();
                    // Reaching this point with no reply, for example when the loop ends without a
                    // result block, is reported with the caller's failure message.
                    if (result == null) {
                        throw new Exception(exceptionIfNullMessage);
                    }
                    return result;
                }
            } catch (SocketBlockLinkKernelException e) {
                // Attaches the kernel's log tail to the exception before rethrowing it; kernel may
                // still be null if the failure came before it was created.
                e.withLogTail(kernel);
                throw e;
            } finally {
                // The kernel is killed on success too, because each command gets its own kernel.
                // Cleanup errors are logged and not thrown, so they do not hide the result or the
                // original exception.
                if (kernel != null) {
                    try { kernel.killWithoutMercy(); } catch(Throwable t) { logger.error("Failed to kill kernel", t); }
                }
                runningKernel = null;
                if (link != null) {
                    try { link.close(); } catch(Throwable t) { logger.error("Failed to close link", t); }
                }
            }            
        } finally {
            // Expires the ticket last, after the kernel has been killed and can no longer use it.
            apiTicketService.expireTicket(ticket);
        }
    }

    /**
     * Shared logger used for command start messages and cleanup failures.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.cluster.plugin");
}
