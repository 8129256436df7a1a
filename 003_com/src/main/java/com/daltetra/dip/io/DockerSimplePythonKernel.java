/*
 * Runs a Python kernel inside a Docker container and links it back to this server over an
 * encrypted responder link. Callers set extra environment variables, readable paths and an
 * execution path through the with* methods, then call start once. start opens the link, creates an
 * API ticket, picks or builds the container image, registers the run in RemoteRunsRegistry, builds
 * the docker run command and its environment, launches it as a RegularProcess and blocks until the
 * container connects back. close closes the link, kills the container, unregisters the run and
 * deletes the work folder unless configured to keep it.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class DockerSimplePythonKernel extends DSSKernelBase implements SimplePythonKernel {
    private final ContainerExecRuntimeConfig containerConfig;

    /**
     * Null until start runs; start uses it as its already-started guard, and getLink and close
     * check it for null.
     */
    private ResponderKernelLink link;
    private final String identifier;
    private final String executionId;
    private final String projectKey;
    private final AuthCtx authCtx;
    private final File workDir;
    private final String containerName;
    private final String pythonModule;
    private final String prefix;
    private final ContainerExecImageBuildConfig buildConfig;
    private final CodeEnvModel.UsedCodeEnvRef codeEnvRef;
    private final Boolean loadInstanceLibs;
    private final Boolean loadProjectLibs;
    private final DKULogger logger;

    private final Map<String, String> extraEnv = new HashMap<>();
    private final List<String> readablePaths = new ArrayList<>();

    private String executionPath;

    private APITicketService.Ticket ticket;

    DockerSimplePythonKernel(String id, AuthCtx authCtx, String projectKey, ContainerExecImageBuildConfig buildConfig,
            ContainerExecRuntimeConfig containerConfig, CodeEnvModel.UsedCodeEnvRef codeEnvRef, String pythonModule, String prefix, boolean loadInstanceLibs, boolean loadProjectLibs,
            boolean additiveLogging) throws IOException {
        super(id);
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        // Random short identifier shared by the execution id and the ticket name, so each kernel
        // instance gets its own container name, temp folder, registry entry and ticket.
        this.identifier = SecretKeyGenerator.generateSmall();
        // The normalized id is the RemoteRunsRegistry key, the env job id, the suffix of the
        // container name and the final argument passed to the container by docker run.
        this.executionId = KubernetesExecUtils.getNormalizedExecutionId(prefix + identifier);
        this.containerName = "dku_exec-" + executionId;
        this.containerConfig = containerConfig;
        // Named after the container; close casts this File to AutoDelete to delete it, so
        // getTempFolder has to keep returning that type.
        this.workDir = DSSTempUtils.getTempFolder(containerName);
        this.pythonModule = pythonModule;
        this.prefix = prefix;
        this.loadInstanceLibs = loadInstanceLibs;
        this.loadProjectLibs = loadProjectLibs;
        this.buildConfig = buildConfig;
        this.codeEnvRef = codeEnvRef;
        // Chooses one of the two static loggers at the end of the class; the not-additive one does
        // not pass its events to parent loggers.
        logger = additiveLogging ? loggerAdditive : loggerNotAdditive;
    }

    @Override
    public DockerSimplePythonKernel withExtraEnv(Map<String, String> extraEnv) {
        // Entries from repeated calls accumulate and later keys override earlier ones; they are
        // only read in start, so this must be called before start to take effect.
        this.extraEnv.putAll(extraEnv);
        return this;
    }

    @Override
    public DockerSimplePythonKernel withReadablePaths(List<String> readablePaths) {
        this.readablePaths.addAll(readablePaths);
        return this;
    }

    @Override
    public DockerSimplePythonKernel withExecutionPath(String executionPath) {
        this.executionPath = executionPath;
        return this;
    }

    @Override
    public void start() throws IOException, InterruptedException, CodedException {
        if (link != null) {
            throw new IllegalStateException("Kernel already started");
        }

        // Start of usage is reported once the process is launched and completion once the
        // container has connected; on failure it is only marked complete.
        ComputeResourceUsage computeResourceUsage = new ComputeResourceUsage();
        // Two progress steps: state 0 while the link, ticket and image are prepared, 1 once the
        // image tag is known, 2 once the container has connected back.
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing docker kernel", 2, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0);

            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            // The link listens on a port from the configured port range; its port and secret reach
            // the container through the run definition built below.
            link = new ResponderKernelLink(dssPortRange, EncryptedRPC.getSSLContext());

            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            // Ticket name is prefix + projectKey + "-" + identifier; its secret is handed to the
            // container through the DKU_API_TICKET variable.
            ticket = ticketService.createTicket(authCtx, prefix + projectKey + "-" + identifier, null);
            // Expiry of the ticket is added to the base class's shutdown actions.
            addOnShutdown(new Runnable() {
                @Override
                public void run() {
                    ticketService.expireTicket(ticket);
                }
            });

            List<CodeEnvModel.EnvFullRef> codeEnvs;
            String imageTag;
            // Without a code env, the base exec image is used and no env is registered; with one,
            // the env version for image lookup is resolved, the image is fetched or rebuilt, and
            // the tag is prefixed with the repository URL.
            if (codeEnvRef == null) {
                codeEnvs = Collections.emptyList();
                imageTag = ContainerExecImagesHelper.getBaseImageTag(buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC).getFullTag();
            } else {
                final String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class)
                        .getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, projectKey);
                final CodeEnvModel.EnvFullRef envRef = new CodeEnvModel.EnvFullRef(CodeEnvModel.EnvLang.PYTHON, codeEnvRef.envName, envVersion);
                codeEnvs = Collections.singletonList(envRef);
                final ContainerExecImagesHelper.ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
                imageTag = ContainerExecImagesHelper.withRepositoryURL(containerConfig.dockerRuntimeConfig, buildConfig, imageTagRef);
            }
            FutureProgress.updateState(1);

            JsonObject definition = new JsonObject();
            definition.addProperty("port", link.getPort());
            definition.addProperty("secret", link.getSecret());
            definition.addProperty("server_cert", EncryptedRPC.getPEMCertificateTextB64orNA());
            definition.addProperty("module", pythonModule);
            definition.addProperty("load_instance_libs", loadInstanceLibs);
            definition.addProperty("load_project_libs", loadProjectLibs);
            // Registered before the container is launched, since the container only receives
            // executionId; the finally block of close removes this entry.
            RemoteRunsRegistry.add(executionId, authCtx, projectKey, null, executionPath, RemoteRunsRegistry.ExecutionType.SIMPLE_PYTHON, definition.toString(), null, readablePaths, Collections.emptyList(),
                    codeEnvs);

            EnvironmentStash environmentStash = new EnvironmentStash();
            environmentStash.fillDefaultForRemote().fillCommunicationVars();
            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            environmentStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.runsRemotely = true;
            envResource.jobId = executionId;
            // Fetches the entry just added to attach the environment definition that goes with the
            // run.
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            // Extra env is merged after the stash values so user values win on equal names, and
            // the exclusion filter then runs over both, so a forbidden name is dropped even when
            // the user supplied it.
            Map<String, String> env = environmentStash.getAsEnvVariables(false, false, false);
            Pattern excludedEnvVarsPattern = containerConfig.getExcludedEnvVarsPattern();
            // Put user-provided extra env vars
            env.putAll(extraEnv);
            // Filter out environment variables with forbidden names
            env.entrySet().removeIf(envEntry -> excludedEnvVarsPattern.matcher(envEntry.getKey()).matches());

            // Each "-e NAME" without a value makes docker copy that variable from the docker
            // client's own environment, so every name listed here has its value set on
            // pb.environment() below, and values such as the ticket secret stay off the command
            // line.
            List<String> dockerArgs = new ArrayList<>();
            dockerArgs.add("--name");
            dockerArgs.add(containerName);
            dockerArgs.add("-e");
            dockerArgs.add("DKU_API_TICKET");
            dockerArgs.add("-e");
            dockerArgs.add("DKU_CURRENT_PROJECT_KEY");
            env.keySet().stream().forEach(k -> {
                dockerArgs.add("-e"); dockerArgs.add(k);
            });

            List<String> dockerRunCommand = DockerExecUtils.getDockerRunCommand(authCtx, RemoteRunsRegistry.ExecutionType.SIMPLE_PYTHON, projectKey, null, null, containerConfig, dockerArgs.toArray(new String[0]));
            dockerRunCommand.addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));

            // Image tag, then the execution id as the argument passed to the container.
            dockerRunCommand.addAll(Lists.newArrayList(imageTag, executionId));

            final ProcessBuilder pb = new ProcessBuilder();
            pb.directory(workDir); // probably irrelevant
            pb.command(dockerRunCommand);
            // Runtime docker settings go in first, so the ticket, project key and kernel env put
            // after them override any variable with the same name.
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
            pb.environment().put("DKU_API_TICKET", ticket.getSecret());
            pb.environment().put("DKU_CURRENT_PROJECT_KEY", projectKey);
            pb.environment().putAll(env);

            // niceKill stops the container by name without forcing; evilKill forces the container
            // kill, then also kills the local docker client process through the base class.
            this.process = new RegularProcess(pb, workDir) {
                @Override
                public void niceKill() {
                    ContainerExecUtils.killDockerContainer(containerName, false, pb.environment(), logger);
                }

                @Override
                public void evilKill() throws IOException {
                    ContainerExecUtils.killDockerContainer(containerName, true, pb.environment(), logger);
                    super.evilKill();
                }
            };
            process.start();

            computeResourceUsage.reportStartNoFail();
            startStandardTailers();
            monitorThread = new KernelMonitorThread(this);
            // During startup a monitor failure closes the kernel; the finally block clears this so
            // the setting only covers the startup phase.
            monitorThread.setCloseOnFailure(this);
            monitorThread.start();

            // Blocks until the process in the container connects to the link.
            link.waitForProcess();
            FutureProgress.updateState(2);
            computeResourceUsage.reportCompleteNoFail();
        } catch (Exception e) {
            computeResourceUsage.markComplete();
            close();
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Docker kernel failed to start", e);
        } finally {
            if (monitorThread != null) {
                monitorThread.setCloseOnFailure(null);
            }
        }
    }

    @Override
    protected void startStandardTailers() throws IOException {
        // Both stdout and stderr are logged at INFO and fed to the smart log tail used by
        // getSmartLogTailBuilder.
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    @Override
    public APITicketService.Ticket getTicket() {
        return ticket;
    }

    @Override
    public String getType() {
        return "docker";
    }

    @Override
    public JavaBlockLink getLink() {
        // Null before start.
        return link != null ? link.getBlockLink() : null;
    }

    @Override
    public boolean isAlive() {
        return !killed && link.isAlive() && !isFinished();
    }

    @Override
    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public void close() throws IOException {
        logger.info("Killing docker kernel");

        // Each teardown step is guarded on its own: a link close error is only logged, and
        // interruption during the kill restores the interrupt flag and surfaces as IOException,
        // while the finally block always unregisters the run.
        try {
            try {
                if (link != null) {
                    link.close();
                }
            } catch (IOException e) {
                logger.error("Could not close Javalink", e);
            }
            try {
                // The killed flag keeps the container from being killed twice, such as when close
                // runs after the process is already down.
                if (!killed) {
                    killWithoutMercy();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while killing docker kernel", e);
            }
        } finally {
            RemoteRunsRegistry.remove(executionId);

            // The dku.pythonKernel.keepTempFolder parameter, false by default, keeps the work
            // folder on disk after close.
            boolean keepTempFolder = DKUApp.getParams().getBoolParam("dku.pythonKernel.keepTempFolder", false);
            if (!keepTempFolder) {
                ((AutoDelete) workDir).close();
            }
        }
    }

    @Override
    public void appendKernelLogsToLogFile(File deploymentLogFile) throws FileNotFoundException {
        // Opens the file in append mode with auto-flush; the writer is not closed here and stays
        // in use while the consumers hold it.
        PrintWriter writer = new PrintWriter(new FileOutputStream(deploymentLogFile, true), true);
        outputConsumer.withOutputConsumer(new DKUtils.OutputWriterSubscription(writer, true));
        outputConsumer.withErrorConsumer(new DKUtils.OutputWriterSubscription(writer, true));
    }

    @Override
    public void appendKernelLogsToSubscription(DKUtils.LineSubscription subscription) {
        outputConsumer.withOutputConsumer(subscription);
        outputConsumer.withErrorConsumer(subscription);
    }

    @Override
    public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() {
        return smartLogTailBuilder;
    }

    private static final DKULogger loggerAdditive = DKULogger.getLogger("com.daltetra.dip.io");
    /**
     * Public so other classes can log to the not-additive logger.
     */
    public static final DKULogger loggerNotAdditive = DKULogger.getLogger("notadditive.com.daltetra.dip.io");
    static {
        // Runs once when the class loads, before any instance chooses a logger, so events sent to
        // this logger are not passed on to its parent loggers.
        loggerNotAdditive.setAdditivity(false);
    }
}
