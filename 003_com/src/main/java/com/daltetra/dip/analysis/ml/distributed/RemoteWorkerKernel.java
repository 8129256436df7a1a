/*
 * Runs one distributed ML worker as a Kubernetes job and exchanges messages with it over a
 * responder link that the job connects back to. start() opens the link and registers the remote
 * run with the link's port and secret plus the used plugins. It then writes the secret and job
 * YAML into a per-execution work folder and launches the job. Finally it waits for the connection
 * and reads the worker infos as the first message. A monitor thread waits for the job and records
 * its return code, which maybeRethrowAsProcessDied consults. close() runs once and tears down the
 * link, the job and the work folder.
 */
package com.daltetra.dip.analysis.ml.distributed;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecImagesHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.distributed.workers.WorkerInfos;
import com.daltetra.dip.distributed.workers.WorkerStatus;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.security.tickets.FixedTicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class RemoteWorkerKernel extends DSSKernelBase implements Closeable {
    
    /**
     * Starts PENDING, is replaced by the first message received in start(), and is reset to DEAD
     * by close().
     */
    private WorkerInfos workerInfos = new WorkerInfos(WorkerStatus.PENDING, null, null, null);
    
    /**
     * Read and set only under the kernel's lock in close(), so teardown happens once.
     */
    private boolean closed;
    /**
     * Null until start() assigns it; start() treats a non-null link as already started.
     */
    private ResponderKernelLink link;
    private final RemoteRunsRegistry.ExecutionType executionType;
    /**
     * Marked nullable, but the constructor asserts the pool's config is non-null and start()
     * dereferences it without a check.
     */
    @Nullable private final ContainerExecRuntimeConfig containerConfig;
    private final String envName;
    private final String executionId;
    private final String projectKey;
    private final AuthCtx authCtx;
    /**
     * Holds secret.yaml and job.yaml for the job; close() casts it to AutoDelete and closes it.
     */
    private final File workDir;
    private final Map<String, MLPluginsService.PluginInfo> usedPlugins;
    /**
     * Created anew by each start(); start reports the job start, and the monitor thread's finally
     * block reports completion.
     */
    private ComputeResourceUsage cru;
    
    /**
     * Package-private as must be created by a {@link RemoteWorkerPool}.
     */
    RemoteWorkerKernel(String workerId, RemoteWorkerPool workerPool) throws IOException {
        // The kernel id joins pool id and worker id, e.g. pool "p1" and worker "w3" give "p1.w3",
        // and the execution id is normalized from that id.
        super(workerPool.workerPoolId + "." + workerId);
        assert(workerPool.containerConfig != null);
        projectKey = Preconditions.checkNotNull(workerPool.projectKey);
        executionId = KubernetesExecUtils.getNormalizedExecutionId(id);
        containerConfig= workerPool.containerConfig;
        workDir = DSSTempUtils.getTempFolder("dku_exec-" + executionId);
        envName = workerPool.envName;
        authCtx = workerPool.authCtx;
        executionType = workerPool.executionType;
        usedPlugins = workerPool.usedPlugins;
    }
    
    /**
     * A FixedTicketService yields its single shared ticket, which is never expired here. A
     * BackendAPITicketService creates a ticket for this kernel and queues its expiry on shutdown.
     * Any other service type throws.
     */
    private APITicketService.Ticket getOrCreateTicket() {
        APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
        if (ticketService instanceof FixedTicketService) {
            return ticketService.getSingleTicket();
        } else if (ticketService instanceof BackendAPITicketService) {
            APITicketService.Ticket newTicket = ticketService.createTicket(authCtx, id, null);
            onShutdown.add(new Runnable() {
                @Override
                public void run() {
                    ticketService.expireTicket(newTicket);
                }
            });
            return newTicket;
        } else {
            throw new UnsupportedOperationException("Unsupported ticket service " + ticketService);
        }
    }

    public void start() throws IOException, InterruptedException, CodedException {
        // Once link has been set, a second call fails instead of launching a second job.
        if (link != null) {
            throw new IllegalStateException("Kernel already started");
        }
        cru = new ComputeResourceUsage();

        try {
            final PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            link = new ResponderKernelLink(dssPortRange);
            
            APITicketService.Ticket ticket = this.getOrCreateTicket();
            // The definition tells the remote runner where to connect back: the link's port and
            // its secret.
            JsonObject definition = new JsonObject() ;
            definition.addProperty("port", link.getPort()) ;
            definition.addProperty("secret", link.getSecret()) ;
            
            JsonObject payload = new JsonObject();
            payload.add("usedPlugins", JSON.toJsonObject(usedPlugins));

            String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(envName, CodeEnvModel.EnvLang.PYTHON, projectKey);
            CodeEnvModel.EnvFullRef envRef= new CodeEnvModel.EnvFullRef(CodeEnvModel.EnvLang.PYTHON, envName, envVersion);
            
            /*
             * job.definition controls how the remote backend runner will start
             * job.payload controls what the remote payload runner will run inside the remote backend runner
             */
            RemoteRunsRegistry.add(executionId, authCtx, projectKey, null, null, executionType, definition.toString(), payload.toString(), Collections.emptyList(), Collections.emptyList(), 
                                   Collections.singletonList(envRef));
            
            File secretFile = new File(workDir, "secret.yaml");
            File jobFile = new File(workDir, "job.yaml");
            
            Map<String, String> env = new HashMap<>();
            env.put("DKU_CURRENT_PROJECT_KEY", projectKey);
            
            // The tag is derived from the docker host, base image, Python env name and resolved
            // env version.
            String imageTag = ContainerExecImagesHelper.getImageTagToUse(containerConfig.dockerHost, containerConfig.baseImage, ContainerExecUtils.BaseImageType.EXEC, CodeEnvModel.EnvLang.PYTHON, envName, envVersion);
  
            String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, ticket.getSecret()); 
            
            // A non-blank repository URL is prefixed to the tag, joined by a slash.
            if(StringUtils.isNotBlank(containerConfig.repositoryURL)){
                imageTag = PathUtils.slashes(containerConfig.repositoryURL, false, true, true, "") + imageTag;
            }
            
            // The Kubernetes cluster is chosen per project, and resource usage is tied to that
            // cluster and this execution id.
            String k8sClusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.KUBERNETES);
            cru.setupSingleK8SJob(k8sClusterId, executionId);
            
            KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId);

            String jobDesc = KubernetesExecUtils.getJobConf(authCtx, executionId, projectKey, "NA", id, laa, env,
                                                            imageTag,containerConfig);
         
            String jobName = KubernetesExecUtils.getJobName(executionId);
            
            // Both files must exist before the job object is built, since it receives their
            // absolute paths.
            DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
            DKUFileUtils.writeFileUTF8(jobFile, jobDesc);
    
            process = new KubernetesExecUtils.KubernetesJob(authCtx, projectKey, jobName, containerConfig, secretFile.getAbsolutePath(), jobFile.getAbsolutePath());
            
            // Start the Kubernetes job
            process.start();
                        
            // Consumers are attached here so they are in place before the monitor thread starts
            // the output consumer on the job's streams.
            startStandardTailers();
        
            // Close this kernel if the monitor fails while starting up
            monitorThread = new K8SKernelMonitorThread();
            // While starting, the monitor thread closes this kernel when it ends, which closes the
            // link that waitForProcess is blocked on.
            monitorThread.setCloseOnFailure(this);
            
            // The start is reported before the monitor thread runs, so its completion report
            // always comes after it.
            cru.reportStartNoFail();
            
            monitorThread.start();
    
            // wait for javalink to connect or for process to be interrupted
            link.waitForProcess();
    
            // first message is the worker infos
            workerInfos = link.receiveJsonResponse(WorkerInfos.class);
        } catch (Exception e) {
            // Any failure tears down the link, the job and the work folder, then rethrows the
            // declared errors as they are and wraps any other.
            close();
            // Declared exception types pass through unchanged; only others are wrapped.
            if (e instanceof IOException) throw (IOException) e;
            if (e instanceof InterruptedException) throw (InterruptedException) e;
            if (e instanceof CodedException) throw (CodedException) e;
            throw new RuntimeException("Remote worker kernel failed to start", e);
        } finally {
            // Closing on monitor exit applies only during startup; after this, a finishing job
            // leaves the kernel open.
            if (monitorThread != null) {
                monitorThread.setCloseOnFailure(null);
            }
        }
    }
    
    public WorkerInfos getRemoteWorkerInfos() {
        return workerInfos;
    }

    @Override
    protected void startStandardTailers() {
        // Standard output and standard error each go to the INFO log and to the smart log tail
        // that getLogTail draws on.
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));

        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    @Override
    public IOException maybeRethrowAsProcessDied(IOException e) {
        // Read once into a local, so the null check and the logging use the same reference.
        final IsolableProcess process = this.process;
        if (process == null) {
            logger.info("Kubernetes: process was cleaned up by monitoring thread");
            logger.info("Kubernetes: Trying to enrich exception: " + e + " from kernel " + this + " retcode=" + savedReturnCode);
        } else {
            logger.info("Kubernetes: Trying to enrich exception: " + e + " from kernel " + this + " process=" + process + " pid=" + process.getWorkingPid() + " retcode=" + savedReturnCode);
        }
        // After an EOF, savedReturnCode is polled once per second up to 20 times, about 20
        // seconds. A non-zero code, such as the 1 the monitor stores for a failed job, yields a
        // ProcessDiedException with the job error and log tail. Zero or no code returns the
        // original exception.
        if (e instanceof EOFException || e.getCause() instanceof EOFException) {
            // See if the process is really dead
            Integer returnCode = null;
            for (int i = 0; i < 20; i++) {
                logger.debug("Trying to enrich exception, still waiting for job to complete ...");
                DKUtils.unsafeSleep(1000);
                returnCode = savedReturnCode;
                if (returnCode != null) break;
            }
            if (returnCode != null && returnCode != 0) {
                return new ProcessDiedException("Kubernetes job failed: " + ExceptionUtils.getMessageWithCauses(processExitException), getLogTail(), null);
            } else {
                logger.warn("Still did not get a return code after EOF exception");
                return e;
            }
        }
        return e;
    }
    
    protected class K8SKernelMonitorThread extends KernelMonitorThread {
        
        protected K8SKernelMonitorThread() {
            super(RemoteWorkerKernel.this);
        }
        
        @Override
        public void run() {
            // Names the thread with the kernel id and thread id for log tracing.
            Thread.currentThread().setName("KNL-" + id + "-k8smonitor-" + Thread.currentThread().getId());
            try {
                // The job process's streams feed the output consumer set up by
                // startStandardTailers.
                outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                logger.info("Waiting for K8S job termination");
                
                Exception k8sJobException;

                k8sJobException = KubernetesExecUtils.waitForJob(authCtx, projectKey, KubernetesExecUtils.getJobName(executionId), containerConfig, null);
                logger.info("K8S Job terminated, exception:" + k8sJobException );
                
                // after the k8s job has complete, log processing process may still write some messages
                int logHandlerReturnValue = process.waitFor();
                logger.info("Log handling process done with code " + logHandlerReturnValue);
                
                // The job error is stored before the return code is published, so a caller that
                // sees a non-zero code can also read the error message.
                processExitException = k8sJobException;
                synchronized (RemoteWorkerKernel.this) {
                    // Only two codes are produced: 0 when waitForJob returns no exception, 1
                    // otherwise.
                    if (k8sJobException == null) {
                        savedReturnCode = 0;
                    } else {
                        savedReturnCode = 1;
                    }
                }
                tryUnregisterHook();

                outputConsumer.finish();
            } catch (Exception e) {
                logger.error("Failure while monitoring K8S job", e);
            } finally {
                // Runs even when monitoring fails, then interrupts or closes whatever was
                // registered. During startup that is this kernel.
                cru.reportCompleteNoFail();
                synchronized (this) {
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
    
    public JavaBlockLink getLink() {
        // Valid only after start() has assigned the link.
        return link.getBlockLink();
    }

    @Override
    public boolean isAlive() {
        // Alive requires all three: not killed, link connected and process not finished.
        return !killed && link.isConnected() && !isFinished();
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }
    
    @Override
    public void close() {
        // The check-and-set is atomic under the lock, so concurrent callers, such as the monitor
        // thread and a start() failure, cannot both tear down.
        synchronized(this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Marked DEAD before teardown so getRemoteWorkerInfos callers stop treating the worker as
        // usable.
        workerInfos = new WorkerInfos(WorkerStatus.DEAD, null, null, null);
        
        logger.info("Killing remote worker kernel " + id);
        
        try {
            // The link may be null if start() failed before creating it.
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            logger.error("Could not close Javalink", e);
        }
        try {
            // Skips the kill when the kernel is already marked killed.
            if (!killed) {
                killWithoutMercy();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while killing kubernetes kernel", e);
        } catch (IOException e) {
            logger.error("Could not kill the kubernetes kernel", e);
        }
        ((AutoDelete) workDir).close();
    }
   
    /**
     * One logger shared by all instances and by the monitor thread.
     */
    public static final DKULogger logger = DKULogger.getLogger("dku.ml.distributed.kernel");

    static {
        // With additivity off, these messages go only to this logger's own appenders, not to those
        // of parent loggers.
        logger.setAdditivity(false);
    }
}
