/*
 * Runs an ML analysis kernel inside a container, either Docker or Kubernetes, instead of as a
 * local process. The constructor fixes a random per-run execution id and the done and error files
 * in the work directory. start() registers the run, gets or rebuilds the Python image, launches
 * the container with a monitor thread, and blocks until the kernel connects back over the link.
 * status starts at PENDING and becomes READY once connected, or DEAD on a connect timeout or when
 * a crash goes through maybeRethrowAsProcessDied. After the job, waitForResults polls for the done
 * file and waitForError polls for error.json; for Kubernetes, cleanup then deletes the pod.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerService;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Stopwatch;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;

public class AnalysisMLContainerKernel extends AnalysisMLKernel implements IAnalysisMLKernel {

    /**
     * Lifecycle of the kernel's own container: PENDING until start() connects, READY after the
     * link wait succeeds, DEAD on a link timeout or once maybeRethrowAsProcessDied runs.
     */
    public static enum AnalysisMLContainerStatus {
        PENDING,
        READY,
        DEAD
    }

    /**
     * Passed to link.waitForProcess in start(); it is the same number as RESULT_WAIT_TIMEOUT.
     */
    public static final int LINK_WAIT_TIMEOUT = 1800000;
    /**
     * Compared with the stopwatch's elapsed milliseconds in waitForResults; the timeout message
     * divides it by 1000, giving 1800 seconds.
     */
    public static final long RESULT_WAIT_TIMEOUT = 1800000; // 30 minutes
    /**
     * Bounds the wall-clock polling loop in waitForError, which measures time with
     * System.currentTimeMillis.
     */
    public static final long ERROR_WAIT_TIMEOUT = 10000; // 10 seconds

    /**
     * Used for the image lookup or rebuild in start() and for adding the repository URL to the
     * image tag.
     */
    private final ContainerExecImageBuildConfig buildConfig;
    /**
     * Its type selects the Docker or Kubernetes path in start(), maybeRethrowAsProcessDied,
     * cleanup and getContainerUsageMetrics.
     */
    private final ContainerExecRuntimeConfig containerConfig;

    /* Identifier used to generate the execution Id */
    private final String identifier;

    /**
     * Key of the RemoteRunsRegistry entry, suffix of the Docker container name and source of the
     * Kubernetes pod name; the random identifier keeps it distinct between kernels that share the
     * same base.
     */
    private final String executionId;

    /**
     * Marker file whose appearance in workDir tells waitForResults that results are ready.
     */
    private final File testFile;

    /**
     * JSON that waitForError parses into a SerializedError when the run fails.
     */
    private final File errorFile;

    /**
     * Copied into the run definition before the fixed keys, so a same-named key such as "port" or
     * "module" is replaced by the value written afterwards; callers fill it through
     * getAdditionalProperties before start().
     */
    private final JsonObject additionalProperties = new JsonObject();

    /**
     * Registered both as the context path and as the single entry of the registry's context path
     * list.
     */
    private final File contextDir;

    /**
     * Assigned only on the Kubernetes path; start() checks it for null before using the sniffed
     * error, and cleanup uses it only when the type is KUBERNETES.
     */
    private KubernetesExecUtils.KubernetesPod kubernetesPod;

    /**
     * Configured only for Kubernetes jobs; start() reports the start and the K8S monitor reports
     * completion in its finally block.
     */
    private final ComputeResourceUsage cru = new ComputeResourceUsage();

    /**
     * Sent to the container as "module" in the run definition; setPythonModule must be called
     * before start() to take effect.
     */
    private String pythonModule = "daltetra.doctor.server";

    /**
     * Type recorded in the RemoteRunsRegistry entry; the Docker run command itself always passes
     * DOCTOR_PYTHON.
     */
    private RemoteRunsRegistry.ExecutionType executionType = RemoteRunsRegistry.ExecutionType.DOCTOR_PYTHON;

    private AnalysisMLContainerStatus status = AnalysisMLContainerStatus.PENDING;

    public AnalysisMLContainerKernel(SingleCommandKernelLink link, WorkSet.PreprocessingSet pps, String projectKey,
            String envName,
            AuthCtx authCtx,
            File tmpWorkDir, File contextDir,
            ContainerExecImageBuildConfig conf,
            ContainerExecRuntimeConfig containerConfig,
            String executionIdBase
    ) throws FileNotFoundException {
        // The worker pool is created from the same image and runtime configs before any field of
        // this class is set, so it cannot depend on executionId.
        super(link, pps, projectKey, envName, authCtx, tmpWorkDir,
                SpringUtils.getBean(WorkerService.class).createWorkerPool(projectKey, envName,
                        authCtx, conf, containerConfig, true, true, null)
        );
        this.identifier = SecretKeyGenerator.generateSmall();
        // The small random secret is appended to the caller's base, so two kernels with the same
        // base still get different ids.
        this.executionId = KubernetesExecUtils.getNormalizedExecutionId(executionIdBase + this.identifier);
        this.buildConfig = conf;
        this.containerConfig = containerConfig;
        this.contextDir = contextDir;
        // Both files live in the superclass's workDir, which the container run shares with this
        // process.
        this.testFile = new File(workDir, "container_done.txt");
        this.errorFile = new File(workDir, "error.json");
    }

    @Override
    public void start() throws Exception {
        // Checked only when assertions are enabled; this kernel passes contextDir and workDir to
        // the registry instead of a resource folder.
        assert StringUtils.isEmpty(this.resourceFolderPath);

        // A done file left from an earlier run in the same workDir would make waitForResults
        // return at once, so it is removed before the container starts.
        if (testFile.exists()) {
            DKUFileUtils.delete(testFile);
        }
        JsonObject definition = new JsonObject();
        for (Map.Entry<String, JsonElement> props : additionalProperties.entrySet()) {
            definition.add(props.getKey(), props.getValue());
        }
        // Port and secret let the container connect back to the link's server socket, which
        // waitForProcess later waits on.
        definition.addProperty("port", link.getPort());
        definition.addProperty("secret", link.getSecret());

        String contextDirAbsolutePath = contextDir.getAbsolutePath();
        String workDirAbsolutePath = workDir.getAbsolutePath();

        definition.addProperty("module", pythonModule);
        definition.addProperty("server_cert", EncryptedRPC.getPEMCertificateTextB64orNA());
        // The trace key is written only when a value is set, so the container sees no key rather
        // than a null.
        if (getDoctorTraceFmis() != null) {
            definition.addProperty("doctor_trace_fmis", getDoctorTraceFmis());
        }

        // No payload fields are set, so the registry receives an empty JSON object.
        JsonObject payload = new JsonObject();

        // The same resolved envVersion feeds both the registry's env reference and the image
        // lookup, so they name the same environment version.
        String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(envName, CodeEnvModel.EnvLang.PYTHON, projectKey);
        CodeEnvModel.EnvFullRef envRef = new CodeEnvModel.EnvFullRef(CodeEnvModel.EnvLang.PYTHON, envName, envVersion);

        // The run is registered before the container starts, and the shutdown hook removes it by
        // executionId however the kernel ends.
        RemoteRunsRegistry.add(executionId, authCtx, projectKey, contextDirAbsolutePath, workDirAbsolutePath, executionType,
                definition.toString(), payload.toString(), Collections.singletonList(contextDirAbsolutePath),
                Collections.singletonList(workDirAbsolutePath), Collections.singletonList(envRef));
        addOnShutdown(new Runnable() {
            @Override
            public void run() {
                RemoteRunsRegistry.remove(executionId);
            }
        });

        // Must run before the switch: both branches read ticket.getSecret(), Docker as an
        // environment variable and Kubernetes as a secret.
        createTicket(identifier);

        // May rebuild the image, so this call can block for a long time before any container is
        // launched.
        final ContainerExecImagesHelper.ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagOrRebuild(authCtx,
                buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC,
                CodeEnvModel.EnvLang.PYTHON, envName, envVersion);

        switch(this.containerConfig.type) {
            case DOCKER: {
                final String imageTag = ContainerExecImagesHelper.withRepositoryURL(this.containerConfig.dockerRuntimeConfig,
                                                                                    this.buildConfig, imageTagRef);
                // Name assigned to the container. That is what we will be able to kill
                final String containerName = "dku_exec-" + executionId;
                // forcedEnvVars are added last, so a forced value replaces the project key or
                // ticket set just above.
                kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
                kernelEnvVariables.put("DKU_API_TICKET", ticket.getSecret());
                kernelEnvVariables.putAll(forcedEnvVars);
                // The first part is everything that is a flag-like (i.e. -p 5000:5000 -v /host/path:/container/path)
                // The docker container's command to execute must be the last thing (example: python -m daltetra.doctor.server mydir)
                ProcessBuilder pb = new ProcessBuilder(
                        DockerExecUtils.getDockerRunCommand(authCtx, RemoteRunsRegistry.ExecutionType.DOCTOR_PYTHON, projectKey, null, null, this.containerConfig, "--name", containerName));
                // Arguments are appended in order: runtime env flags, the kernel's env flags, the
                // image tag, then executionId as the argument that follows the image.
                pb.command().addAll(DockerExecUtils.getEnvironmentCommandFlags(this.containerConfig));
                pb.command().addAll(DockerExecUtils.formatEnvironmentFlags(kernelEnvVariables));
                pb.command().add(imageTag);
                pb.command().add(executionId);
                // Adjusts the environment of the local docker client process, which the kill
                // overrides below reuse.
                ContainerExecUtils.enrichDockerEnv(this.containerConfig.dockerRuntimeConfig, pb.environment());

                pb.directory(workDir);
                // Killing the local docker client alone would not stop the container, so niceKill
                // stops it by name, and evilKill force-kills it before also killing the local
                // process through super.
                process = new RegularProcess(pb, workDir) {
                    @Override
                    public void niceKill() throws IOException {
                        ContainerExecUtils.killDockerContainer(containerName, false, pb.environment(), AnalysisMLContainerKernel.this.logger);
                    }

                    @Override
                    public void evilKill() throws IOException {
                        ContainerExecUtils.killDockerContainer(containerName, true, pb.environment(), AnalysisMLContainerKernel.this.logger);
                        super.evilKill();
                    }
                };
                break;
            }
            case KUBERNETES: {
                final String imageTag = ContainerExecImagesHelper.withRepositoryURL(this.containerConfig.kubernetesRuntimeConfig,
                                                                                    this.buildConfig, imageTagRef);
                // Both manifests are written into workDir and handed to KubernetesPod, which uses
                // them to create the secret and the pod.
                File secretFile = new File(workDir, "secret.yaml");
                File podFile = new File(workDir, "pod.yaml");

                // Unlike Docker, the API ticket is not put in the pod's environment here; it goes
                // into the secret manifest built from ticket.getSecret().
                kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
                kernelEnvVariables.putAll(forcedEnvVars);

                // The cluster is chosen per project, and the resource usage record takes its CPU
                // and memory requests and limits from the runtime config.
                String k8sClusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.KUBERNETES);
                ContainerExecUtils.K8SContainerLimits containerLimits = this.containerConfig.kubernetesRuntimeConfig.kubernetesResources;
                cru.setupSingleK8SJob(k8sClusterId, this.executionId,
                        containerLimits.cpuRequest, containerLimits.cpuLimit,
                        containerLimits.memRequestMB, containerLimits.memLimitMB,
                        this.containerConfig.name);

                KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, this.executionId, this.containerConfig, projectKey);

                String secretDesc = KubernetesExecUtils.getTicketSecretConf(this.executionId, ticket.getSecret());
                String podDesc = KubernetesExecUtils.getPodConf(authCtx, this.executionId, projectKey, "NA", identifier, laa, kernelEnvVariables, imageTag, containerConfig);
                String podName = KubernetesExecUtils.getPodName(this.executionId);
                DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
                DKUFileUtils.writeFileUTF8(podFile, podDesc);
                // The pod object acts as the kernel's process, and its error sniffer watches the
                // output so start() can rethrow a pod error on a link timeout.
                kubernetesPod = new KubernetesExecUtils.KubernetesPod(authCtx, projectKey, podName, containerConfig, secretFile, podFile);
                process = kubernetesPod;

                outputConsumer.withOutputConsumer(kubernetesPod.getErrorSniffer());
                break;
            }
            default: {
                // The registry entry, shutdown hook and ticket already exist when this throws;
                // nothing has been launched yet.
                throw new UnsupportedOperationException("Unknown execution container: " + this.containerConfig.type);
            }
        }
        process.start();
        startStandardTailers();
        // The default case cannot be reached, because the first switch has already thrown for any
        // other type.
        switch (this.containerConfig.type) {
            case DOCKER:
                monitorThread = new DSSKernelBase.KernelMonitorThread(this);
                break;
            case KUBERNETES:
                monitorThread = new K8SKernelMonitorThread();
                break;
            default:
                break;
        }
        // While waiting for the link, a finished monitor closes the server socket, so
        // waitForProcess fails at once instead of running out the full timeout; the finally block
        // clears it so a later normal exit leaves the socket open.
        monitorThread.setCloseOnFailure(link.getServerSocket());
        try {
            cru.reportStartNoFail();
            monitorThread.start();
            link.waitForProcess(LINK_WAIT_TIMEOUT);
            status = AnalysisMLContainerStatus.READY;
        } catch (SocketBlockLink.SecretKernelTimeoutException ex) {
            status = AnalysisMLContainerStatus.DEAD;
            if (kubernetesPod != null) {
                // Try to fill the exception with the sniffed error value
                IOException sniffed = kubernetesPod.getSniffedException();
                if (sniffed != null) {
                    throw sniffed;
                }
            }
            throw ex;
        } finally {
            monitorThread.setCloseOnFailure(null);
        }
    }

    @Override
    public IOException maybeRethrowAsProcessDied(IOException realException) {
        status = AnalysisMLContainerStatus.DEAD; // consider dead server on single-container kernel crash
        if(this.containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER) {
            return super.maybeRethrowAsProcessDied(realException);
        } else {
            // Copied locally because the monitor thread may set process to null at any moment.
            IsolableProcess process = this.process;
            if(process == null) {
                logger.info("Kubernetes: process was cleaned up by monitoring thread");
                logger.info("Kubernetes: Trying to enrich exception: " + realException + " from kernel " + this +" retcode="+this.savedReturnCode);
            } else {
                logger.info("Kubernetes: Trying to enrich exception: " + realException + " from kernel " + this +" process="+process+" pid="+process.getWorkingPid()+" retcode="+this.savedReturnCode);
            }

            if (!(realException instanceof EOFException)
                    && !(realException.getCause() instanceof EOFException)) {
                return realException;
            }

            Integer returnCode = null;
            for(int i = 0; i < 20; i++) {
                logger.debug("Trying to enrich exception, still waiting for job to complete ...");
                DKUtils.unsafeSleep(1000);
                returnCode = this.savedReturnCode;
                if (returnCode != null) break;
            }

            if(returnCode != null && returnCode != 0) {
                // processExitException is the pod exception the monitor stored before setting
                // savedReturnCode to a non-zero value.
                return new ProcessDiedException("Kubernetes pod failed: "+ExceptionUtils.getMessageWithCauses(this.processExitException), getLogTail(), null, returnCode);
            } else {
                logger.warn("Still did not get a return code after EOF exception");
                return realException;
            }
        }
    }

    @Override
    public void setPythonModule(String module) {
        this.pythonModule = module;
    }

    /**
     * Monitoring Thread for the Kubernetes pod, returning potential errors
     */
    protected class K8SKernelMonitorThread extends DSSKernelBase.KernelMonitorThread {
        protected K8SKernelMonitorThread() {
            super(AnalysisMLContainerKernel.this);
        }

        /**
         * Starts the output consumer on the pod's streams, then blocks until the pod terminates
         * and its log process ends. It maps a pod exception to return code 1 and a clean end to 0,
         * and clears process so maybeRethrowAsProcessDied can detect termination. The finally
         * block reports completion whether or not monitoring failed.
         */
        public void run() {
            Thread.currentThread().setName("KNL-" + id + "-k8smonitor-" + Thread.currentThread().getId());
            try {
                try {
                    outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                    logger.info("Waiting for K8S pod termination");
                    // Blocks until the pod terminates; an error is returned as a value, not
                    // thrown, and null means a clean termination.
                    Exception k8sPodException = KubernetesExecUtils.waitForPod(authCtx, projectKey, KubernetesExecUtils.getPodName(executionId), containerConfig, null);
                    logger.info("K8S pod terminated, exception:" + k8sPodException);
                    int logHandlerReturnValue = process.waitFor();
                    logger.info("Log handling process done with code " + logHandlerReturnValue);

                    AnalysisMLContainerKernel.this.processExitException = k8sPodException;

                    // The return code and the process reference change under the kernel's lock, so
                    // other code that locks the kernel sees both updates together.
                    synchronized (AnalysisMLContainerKernel.this) {
                        if (k8sPodException == null){
                            savedReturnCode = 0;
                        } else {
                            savedReturnCode = 1;
                        }
                        process = null;
                    }
                    tryUnregisterHook();
                    outputConsumer.finish();
                } catch (Exception e) {
                    logger.error("Failure while monitoring K8S pod",e);
                }
            } finally {
                cru.reportCompleteNoFail();
                // Closing toClose, which start() sets to the link's server socket, unblocks a
                // pending waitForProcess once the pod is gone.
                synchronized(this) {
                    if (toInterrupt != null) {
                        logger.info("K8SKernelMonitorThread done: Interrupting : " + toInterrupt);
                        toInterrupt.interrupt();
                    }
                    if (toClose != null) {
                        logger.error("K8SKernelMonitorThread done:  Closing: " + toClose);
                        IOUtils.closeQuietly((Closeable) toClose);
                    }
                }
            }
        }
    }

    @Override
    public void waitForResults() throws Exception {
        if (abort) {
            logger.warn("Waiting for results on aborted Kernel");
        }
        logger.info("Waiting for results after job finished");
        // Create our own stopwatch: don't rely on outside source for timeouts
        Stopwatch stopwatch = Stopwatch.createStarted();
        // With regular processes / local files, the testFile is expected to be present without any delay after the command finishes or fails.
        // With containerized runs, however, the file usually takes a bit of time to appear due to the way the filesystem works,
        // so just wait RESULT_WAIT_TIMEOUT milliseconds if it's not created.
        while (!abort && !testFile.isFile()) {
            // Check for a timeout
            if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > RESULT_WAIT_TIMEOUT) {
                // With RESULT_WAIT_TIMEOUT at 1800000 ms the message reports 1800 seconds.
                throw new TimeoutException("Kernel took more than " + (RESULT_WAIT_TIMEOUT/1000) + " seconds to send the results");
            }
            logger.info(testFile + " not here, still waiting");
            waitForShutdownNoException(2000);
            Thread.sleep(500);
        }
    }

    @Override
    public SerializedError waitForError() throws Exception {
        if (abort) {
            logger.warn("Waiting for error on aborted Kernel");
        }
        logger.info("Waiting for error after pod failed");

        long start = System.currentTimeMillis();
        // The done file also stops the loop, because a run that finished will not write an error
        // file.
        while (!abort && !errorFile.isFile() && !testFile.isFile() && (System.currentTimeMillis() - start) < ERROR_WAIT_TIMEOUT) {
            logger.info(errorFile + " not here, still waiting");
            waitForShutdownNoException(2000);
            Thread.sleep(500);
        }
        if (errorFile.isFile()) {
            logger.info("Got error file");
            try {
                return JSON.parseFile(errorFile, SerializedError.class);
            } catch (Exception e) {
                logger.error("Could not read error file " + errorFile, e);
                return null;
            }
        } else {
            logger.info("Didn't get error file");
            return null;
        }
    }

    @Override
    public void cleanup() throws Exception {
        if (this.containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
            try {
                logger.info("Deleting pod");
                kubernetesPod.delete(false);
                logger.info("Pod deleted");
            } catch (Exception e) {
                logger.error("Error while deleting pod", e);
            }
        }
    }

    /**
     * Must be called before start() to change the type stored in the registry entry.
     */
    public void setExecutionType(RemoteRunsRegistry.ExecutionType executionType) {
        this.executionType = executionType;
    }

    /**
     * Returns the live object rather than a copy; entries added before start() become part of the
     * run definition.
     */
    public JsonObject getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Counts this kernel's single container under its current status, then adds the worker pool's
     * counts when there is a pool. For example, a READY kernel with a pool reporting two ready
     * workers gives three ready containers in total.
     */
    public ContainerUsageMetrics getContainerUsageMetrics() {
        ContainerUsageMetrics containerUsageMetrics = new ContainerUsageMetrics(0, 0, 0, this.containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES);
        switch (status) {
            case DEAD:
                containerUsageMetrics.incrementDead();
                break;
            case PENDING:
                containerUsageMetrics.incrementPending();
                break;
            case READY:
                containerUsageMetrics.incrementReady();
                break;
        }
        if (workerPool != null) {
             containerUsageMetrics = containerUsageMetrics.add(workerPool.getWorkersUsageMetrics());
        }
        return containerUsageMetrics;
    }
}
