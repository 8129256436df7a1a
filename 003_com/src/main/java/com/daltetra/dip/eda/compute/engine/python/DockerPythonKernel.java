/*
 * Runs a Python kernel inside a Docker container and talks to it through a responder link that
 * listens on a local port guarded by a secret. start() creates the link and an API ticket, records
 * the link details for this run, launches docker run as a process, then blocks until the kernel
 * connects. The process's kill methods stop the named container through Docker, so killing reaches
 * the container and not only the client. close() closes the link, kills the process unless already
 * killed, and always closes the temporary work directory. start() may run once per instance and
 * calls close() itself when it fails.
 */
package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.containers.exec.ContainerExecImagesHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DockerPythonKernel extends DSSKernelBase implements PythonKernel {
    private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.python.docker");

    /**
     * Supplies the base image, the optional repository URL and the Docker environment used to
     * build and run the command.
     */
    private final ContainerExecRuntimeConfig containerConfig;
    /** Responder link to the kernel */
    private ResponderKernelLink link;
    /**
     * Small random key shared by the ticket name and the execution id.
     */
    private final String identifier;
    /**
     * Normalized form of "eda-" plus identifier; the container name is built from it, so all three
     * names match.
     */
    private final String executionId;
    private final String projectKey;
    private final AuthCtx authCtx;
    private final File workDir;
    /**
     * Used both for --name and for the kill calls, which is how niceKill and evilKill find this
     * container.
     */
    private final String containerName;

    public DockerPythonKernel(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig) throws IOException {
        super("eda-docker");
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.identifier = SecretKeyGenerator.generateSmall();
        this.executionId = KubernetesExecUtils.getNormalizedExecutionId("eda-" + identifier);
        this.containerName = "dku_exec-" + executionId;
        this.containerConfig = containerConfig;
        // Temporary folder named after the container; it is the process working directory, and
        // close() casts it to AutoDelete to remove it.
        this.workDir = DSSTempUtils.getTempFolder(containerName);

    }

    public void start() throws IOException, InterruptedException, CodedException {
        // A non-null link means start already ran; close() does not reset link, so a closed kernel
        // cannot be started again either.
        if (this.link != null) {
            throw new IllegalStateException("Kernel already started");
        }
        // One-unit progress state set to 0 here and to 1 only after the kernel connects;
        // try-with-resources pops it on every exit.
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing docker kernel", 1.0, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0);

            link = new ResponderKernelLink();

            final APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            final APITicketService.Ticket ticket = ticketService.createTicket(authCtx, "eda-" + projectKey + "-" + identifier, null);
            // Expiring the ticket on shutdown keeps it from outliving the kernel.
            addOnShutdown(new Runnable() {
                public void run() {
                    ticketService.expireTicket(ticket);
                }
            });

            JsonObject definition = new JsonObject();
            definition.addProperty("port", link.getPort());
            definition.addProperty("secret", link.getSecret());
            definition.addProperty("module", "daltetra.eda.server");
            // This records port, secret and the module daltetra.eda.server under executionId, which
            // is also the last argument of docker run.
            RemoteRunsRegistry.add(executionId, authCtx, projectKey, null, null, RemoteRunsRegistry.ExecutionType.EDA_PYTHON, definition.toString(), null, null, null);
            String imageTag =
                    ContainerExecImagesHelper.getBaseImageTag(containerConfig.baseImage, ContainerExecUtils.BaseImageType.EXEC);
            // With a repository URL, its slash-normalized form is put in front of the tag;
            // otherwise the bare tag is used.
            if (StringUtils.isNotBlank(containerConfig.repositoryURL)) {
                imageTag = PathUtils.slashes(containerConfig.repositoryURL, false, true, true, "") + imageTag;
            }
            // "-e DKU_API_TICKET" has no value, so Docker copies it from the client's environment,
            // set below, which keeps the ticket secret off the command line.
            final List<String> dockerRunCmd = DockerExecUtils.getDockerRunCommand(authCtx,
                    RemoteRunsRegistry.ExecutionType.EDA_PYTHON, projectKey,
                    null, null, containerConfig,
                    "--name", containerName,
                    "-e", "DKU_API_TICKET",
                    "-e", "DKU_BACKEND_PORT=" + RemoteRunNetworkingUtils.getBackendPort(),
                    "-e", "DKU_BACKEND_HOST=" + RemoteRunNetworkingUtils.getBackendHost(),
                    "-e", "DKU_SERVER_KIND=" + RemoteRunNetworkingUtils.getServerKind(),
                    "-e", "DKU_SERVER_PORT=" + RemoteRunNetworkingUtils.getServerPort(),
                    "-e", "DKU_SERVER_HOST=" + RemoteRunNetworkingUtils.getBackendHost(),
                    imageTag, executionId);
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(workDir);
            pb.command(dockerRunCmd);
            ContainerExecUtils.enrichDockerEnv(containerConfig, pb.environment());
            pb.environment().put("DKU_API_TICKET", ticket.getSecret());
            // niceKill only asks Docker to stop the container; evilKill force-kills it and then
            // also kills the local docker client process.
            process = new RegularProcess(pb, workDir) {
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
            startStandardTailers();

            // While starting, a monitored failure closes this kernel; the finally block clears
            // that hook once start ends, whatever the outcome.
            monitorThread = new KernelMonitorThread();
            monitorThread.setCloseOnFailure(this);
            monitorThread.start();
            // Blocks until the containerized kernel connects back to the link's port.
            link.waitForProcess();
            FutureProgress.updateState(1);
        } catch (Exception e) {
            close();
            throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "EDA docker kernel failed to start", e);
        } finally {
            if (monitorThread != null) {
                monitorThread.setCloseOnFailure(null);
            }
        }
    }

    public JavaBlockLink getLink() {
        return link.getBlockLink();
    }

    public boolean isAlive() {
        // Alive only while not killed, the link is connected and the process has not finished.
        return !killed && link.isConnected() && !isFinished();
    }

    @Override
    public AuthCtx getAuthCtx() {
        return this.authCtx;
    }

    @Override
    public void close() throws IOException {
        logger.info("Killing EDA kernel");
        try {
            // A link close error is only logged so the container kill below still runs.
            try {
                if (link != null) {
                    link.close();
                }
            } catch (IOException e) {
                logger.error("Could not close Javalink", e);
            }

            try {
                if (!killed) {
                    killWithoutMercy();
                }
            } catch (InterruptedException e) { //NOSONAR: properly handled via throw IOException
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while killing docker kernel", e);
            }
        } finally {
            ((AutoDelete) workDir).close();
        }
    }
}
