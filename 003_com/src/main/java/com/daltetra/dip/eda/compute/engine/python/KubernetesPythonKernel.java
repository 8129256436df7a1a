/*
 * Runs the EDA Python kernel as a Kubernetes job and talks to it over a ResponderKernelLink whose
 * port and secret are registered under a random execution id. start() creates an API ticket,
 * writes the ticket secret and job descriptors into a per-kernel temp folder, launches the job and
 * blocks until the Python side connects. A monitor thread waits for the job to end, records its
 * outcome in savedReturnCode and processExitException, and clears process.
 * maybeRethrowAsProcessDied reads that outcome to turn EOF errors into ProcessDiedException, and
 * close() tears down the link, the job and the temp folder.
 */
package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.containers.exec.ContainerExecImagesHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PathUtils;
import com.google.gson.JsonObject;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class KubernetesPythonKernel extends DSSKernelBase implements PythonKernel {
    private final ContainerExecRuntimeConfig containerConfig;
    private ResponderKernelLink link;
    private final String identifier;
    private final String executionId;
    private final String projectKey;
    private final AuthCtx authCtx;
    private final File workDir;
    private final String containerName;

    public KubernetesPythonKernel(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig) throws IOException {
        super("eda-k8s");
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.identifier = SecretKeyGenerator.generateSmall();
        // The execution id is derived once from the random identifier; the container name, temp
        // folder, registry entry, ticket secret and job name are all built from it, so the
        // monitor's later getJobName(executionId) finds the same job that start() launched.
        this.executionId = KubernetesExecUtils.getNormalizedExecutionId("eda-" + identifier);
        this.containerName = "dku_exec-" + executionId;
        this.containerConfig = containerConfig;
        this.workDir = DSSTempUtils.getTempFolder(containerName);
    }

    @Override
    public void start() throws IOException, InterruptedException, CodedException {
        // A non-null link marks a kernel that has already started, so a second start() call is
        // refused.
        if (link != null) {
            throw new IllegalStateException("Kernel already started");
        }
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing kubernetes kernel", 1.0, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0.0);

            this.link = new ResponderKernelLink();

            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            final APITicketService.Ticket ticket =  ticketService.createTicket(authCtx,"eda-" + projectKey + "-" + identifier, null);
            // The ticket expires through the kernel's shutdown hooks rather than at the end of
            // start(), so it outlives startup for the job to use.
            addOnShutdown(new Runnable() {
                @Override
                public void run() {
                    ticketService.expireTicket(ticket);
                }
            });

            JsonObject definition = new JsonObject();
            definition.addProperty("port", link.getPort());
            definition.addProperty("secret", link.getSecret());
            definition.addProperty("module", "daltetra.eda.server");

            // Registers the link port, secret and Python module under executionId as an EDA_PYTHON
            // run, before the job is launched.
            RemoteRunsRegistry.add(executionId, authCtx, projectKey, null, null, RemoteRunsRegistry.ExecutionType.EDA_PYTHON,
                    definition.toString(), null, null, null);

            File secretFile = new File(workDir, "secret.yaml");
            File jobFile = new File(workDir, "job.yaml");
            Map<String, String> env = new HashMap<String, String>();
            env.put("DKU_CURRENT_PROJECT_KEY", projectKey);

            String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, ticket.getSecret());

            String imageTag = ContainerExecImagesHelper.getBaseImageTag(containerConfig.baseImage, ContainerExecUtils.BaseImageType.EXEC);
            // A blank repository URL leaves the bare base image tag; otherwise the URL is
            // normalized by PathUtils.slashes and prefixed to the tag.
            if(StringUtils.isNotBlank(containerConfig.repositoryURL)) {
                imageTag = PathUtils.slashes(containerConfig.repositoryURL, false, true, true, "") + imageTag;
            }

            String jobDesc = KubernetesExecUtils.getJobConf(authCtx, executionId, projectKey, "NA", identifier, env, imageTag, containerConfig);
            String jobName = KubernetesExecUtils.getJobName(executionId);

            // Both descriptors must be on disk before the KubernetesJob is built, because the job
            // is given their absolute paths.
            DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
            DKUFileUtils.writeFileUTF8(jobFile, jobDesc);

            process = new KubernetesExecUtils.KubernetesJob(jobName, containerConfig, secretFile.getAbsolutePath(), jobFile.getAbsolutePath());
            process.start();

            startStandardTailers();

            // While start() is waiting, setCloseOnFailure(this) hands this kernel to the monitor,
            // so a job that ends during startup does not leave link.waitForProcess() waiting for
            // good.
            monitorThread = new K8SKernelMonitorThread();
            monitorThread.setCloseOnFailure(this);
            monitorThread.start();
            link.waitForProcess();
            FutureProgress.updateState(1.0);
        } catch (Exception e) {
            close();
            throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "EDA kubernetes kernel failed to start", e);
        } finally {
            // Withdraws the close-on-failure target once startup is over, whether it succeeded or
            // not, so a later job end no longer closes the kernel from the monitor.
            if (monitorThread != null) {
                monitorThread.setCloseOnFailure(null);
            }
        }
    }

    @Override
    public IOException maybeRethrowAsProcessDied(IOException e) {
        logger.info("Kubernetes: Trying to enrich exception: " + e + " from kernel " + this + " process=" + process + " pid=" + (process != null ? process.getWorkingPid() : null) + " retcode=" + savedReturnCode);
        // Only EOF errors, on their own or as the direct cause, are enriched; any other
        // IOException is returned unchanged.
        if (e instanceof EOFException || e.getCause() instanceof EOFException) {
            Integer returnCode = null;
            // Polls once a second, at most 20 times, about 20 seconds in all, for the monitor
            // thread to publish savedReturnCode.
            for (int i = 0; i < 20; i++) {
                logger.debug("Trying to enrich exception, still waiting for job to complete ...");
                DKUtils.unsafeSleep(1000);
                returnCode = savedReturnCode;

                if (returnCode != null) {
                    break;
                }
            }

            // The monitor stores 0 for a job with no error and 1 otherwise, so only a failed job
            // gives a ProcessDiedException carrying the job error and the log tail; a clean exit
            // or a timeout returns the original exception.
            if (returnCode != null && returnCode != 0) {
                return new ProcessDiedException("Kubernetes job failed: " + ExceptionUtils.getMessageWithCauses(processExitException), getLogTail(), null);
            } else {
                logger.warn("Still did not get a return code after EOF exception");
                return e;
            }
        } else {
            return e;
        }
    }

    protected class K8SKernelMonitorThread extends KernelMonitorThread {
        protected K8SKernelMonitorThread() {
            super();
        }

        @Override
        public void run() {
            Thread.currentThread().setName("KNL-" + id + "-k8smonitor-" + Thread.currentThread().getId());
            try {
                // Output consumption starts before waiting on the job so the job's streams are
                // drained while it runs.
                outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());

                logger.info("Waiting for K8S job termination");

                Exception k8sJobException = KubernetesExecUtils.waitForJob(KubernetesExecUtils.getJobName(executionId), containerConfig);

                logger.info("K8S Job terminated, exception:" + k8sJobException);

                // After the job ends, waits for the local log-handling process so all output is
                // read before the outcome is published.
                int logHandlerReturnValue = process.waitFor();

                logger.info("Log handling process done with code " + logHandlerReturnValue);

                // The exception is stored before savedReturnCode so that
                // maybeRethrowAsProcessDied, which stops polling as soon as a code appears, reads
                // the matching exception.
                KubernetesPythonKernel.this.processExitException = k8sJobException;

                // The return code is set and process cleared under the kernel's lock, as one
                // change.
                synchronized(KubernetesPythonKernel.this) {
                    if (k8sJobException == null) {
                        savedReturnCode = 0;
                    } else {
                        savedReturnCode = 1;
                    }
                    process = null;
                }
                tryUnregisterHook();
                outputConsumer.finish();
            } catch (Exception e) {
                logger.error("Failure while monitoring K8S job", e);
            } finally {
                // Runs even when monitoring throws, so a thread or resource registered with the
                // monitor is still interrupted or closed when monitoring ends.
                synchronized (this) {
                    if (toInterrupt != null) {
                        logger.info("K8SKernelMonitorThread done: Interrupting : " + toInterrupt);
                        toInterrupt.interrupt();
                    }
                    if (toClose != null) {
                        logger.error("K8SKernelMonitorThread done:  Closing: " + toClose);
                        IOUtils.closeQuietly(toClose);
                    }
                }
            }
        }

    }

    @Override
    public JavaBlockLink getLink() {
        return link.getBlockLink();
    }

    @Override
    public boolean isAlive() {
        // Alive means not killed, the link still connected and the process not finished; any one
        // failing reports a dead kernel.
        return !killed && link.isConnected() && !isFinished();
    }

    @Override
    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public void close() {
        // Safe to call before start() or after a failed start, and it does not throw: link and
        // kill errors are logged rather than thrown.
        logger.info("Killing EDA kernel");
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
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while killing kubernetes kernel", e);
        } catch (IOException e) {
            logger.error("Could not kill the kubernetes kernel", e);
        }
        ((AutoDelete) workDir).close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.python.kubernetes");
}
