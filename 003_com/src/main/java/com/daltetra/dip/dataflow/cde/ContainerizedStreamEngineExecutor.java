/*
 * Runs one recipe activity in a containerized engine, either as a Docker container (or a local
 * binary when FAKE_CDE_HOME is set) or as a Kubernetes pod. run() allocates a temp folder and an
 * execution id, registers the remote execution, resolves the engine image, then dispatches on the
 * container type. Both runtimes write engine output into a log file registered on the activity,
 * and a warnings file left in the temp folder is merged afterwards. abort() runs on another thread
 * and coordinates with the running thread through status, abortNotified and podDeletionStarted,
 * all read and written under the instance lock, so at most one side deletes the pod.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecImagesHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.JobExecutionResultHandler;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.SemaphoreRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Executor running a recipe in the containerized DSS engine (CDE), on Docker or Kubernetes
 */
public class ContainerizedStreamEngineExecutor implements EnvironmentStash.AppendModeGetter, InitializableAbortableRecipeRunner {

    /**
     * Filled by the autowire call in the constructor, because instances are created with new;
     * supplies the auth context for child processes and pod deletion.
     */
    @Autowired protected JobAuthCtxService authCtxService;
    /**
     * Its single ticket gives the secret handed to the engine and the original user recorded in
     * the remote-runs registry.
     */
    @Autowired protected APITicketService apiTicketService;

    // Lower bound for the Xmx derived from the Kubernetes memory limit
    public static final int CDE_MIN_XMX_MB = 2048;
    
    protected final JobActivity activity;
    protected final FlowRecipe recipe;
    /**
     * type selects the Docker or Kubernetes path; properties are searched for the dku.cde.* keys.
     */
    protected ContainerExecRuntimeConfig containerConfig;
    /**
     * Holds the Docker container name, or, on Kubernetes, the kubectl file arguments joined by
     * newlines; abort uses it to target what was started.
     */
    private String containerPodId;
    /**
     * Guarded by this; once true, a run that has not reached RUNNING returns instead of starting
     * the engine.
     */
    private boolean abortNotified;
    private File mainLogFile;
    /**
     * Working directory of the run and home of pod.yaml, secret.yaml, the cleanup log and the
     * warnings file.
     */
    private AutoDelete recipeTmpDir;
    private String imageId;
    /**
     * Key for the remote-runs registry; also used for the Docker container name and the pod name.
     */
    private String executionId;
    private RemoteRunEnvDef envResource;
    
    /**
     * NEW until the engine is about to start, RUNNING while it executes, DONE once the runtime's
     * finally block ends; every change happens under the instance lock.
     */
    enum Status {
        NEW, RUNNING, DONE
    }
    
    private Status status = Status.NEW;
    /**
     * Claimed under the lock by whichever of abort() or the Kubernetes finally block comes first,
     * so the pod is deleted once.
     */
    private boolean podDeletionStarted = false; 
    
    private static final int DEFAULT_ABORT_TIMEOUT_MS = 10000;
    private final int abortTimeoutMs;
	
    public static final String CDE_WARNINGS_FILE_NAME = "cde-warnings.json";

    public ContainerizedStreamEngineExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        this.recipe = recipe;
        this.activity = activity;
        this.containerConfig = containerConfig;
        // Read from the dku.jek.abort.cde.timeoutMs parameter, falling back to 10000 ms.
        abortTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.abort.cde.timeoutMs", DEFAULT_ABORT_TIMEOUT_MS);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public boolean isAppendMode(String computableRef) {
        // Looks up the output by reference in any role and returns its appendMode flag.
        return recipe.getModel().getOutputAnyRole(computableRef).appendMode;
    }

    @Override
    public void init() throws Exception {
    }
    
    public void init(JobActivity jobActivity, Output.WriteMode parallelWriteMode) throws Exception {
    }

    /**
     * Hook for subclasses; called before the payload is serialized, so changes made here reach the
     * engine.
     */
    protected void setExtraDef(ContainerizedDSSEngineDef payload) {
    }

    protected File getAndRegisterMainLogFile() throws IOException {
        File mainLogFile = FlowJobUtils.getJobTouchedFile("cde-recipe", "cde.log");
        // Registered as "Remote output" on the current activity so the engine log can be viewed
        // while it grows.
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Remote output", mainLogFile, "text/plain");
        return mainLogFile;
    }

    @Override
    public void run() throws Exception {
        mainLogFile = getAndRegisterMainLogFile();

        List<String> readablePaths = Lists.newArrayList();
        recipeTmpDir = FlowJobUtils.getTmpFolder("cde-recipe", "samplout");
        File contextPath = recipeTmpDir;
        // A short random key prefixed with "stream-", normalized for Kubernetes naming.
        executionId = KubernetesExecUtils.getNormalizedExecutionId("stream-" + SecretKeyGenerator.generateSmall());

        ContainerizedDSSEngineDef payload = ContainerizedDSSEngineDef.buildFromContext(activity);
        setExtraDef(payload);

        // Must follow the executionId assignment, because it registers the run under that id; the
        // lookup below depends on that entry.
        imageId = prepareContainerExecution(contextPath, JSON.json(payload), readablePaths);
        // The resolved tag is prefixed with the configured repository URL so the runtime pulls
        // from that registry.
        imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.repositoryURL, imageId);

        envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = true;
        envResource.cwd = recipeTmpDir.getAbsolutePath();

        EnvironmentStash envStash = prepareEnvStash(new HashMap<>());
        envStash.copyToRemoteRunEnvDef(envResource, false, false, true);
        envResource.jobId = executionId;
        // Attaches the environment definition to the registered run so it can be read back by
        // execution id.
        RemoteRunsRegistry.get(executionId).envResource = envResource;

        try {

            switch (containerConfig.type) {
            case DOCKER:
                runInDocker();
                break;

            case KUBERNETES:
                runInKubernetes();
                break;

            default:
                throw new IllegalArgumentException("Unexpected container type " + containerConfig.type);
            }
        } finally {
            // Runs whether the engine succeeded or failed; a parse failure is only logged so it
            // cannot replace the run's own exception.
            File warningsFile = new File(recipeTmpDir, CDE_WARNINGS_FILE_NAME);
            if (warningsFile.isFile()) {
                logger.info("Warnings file was found");
                try {
                    WarningsContext.SerializedWarnings warnings = JSON.parseFile(warningsFile, WarningsContext.SerializedWarnings.class);
                    activity.warnContext.merge(warnings);
                } catch (Exception e) {
                    logger.warn("Warnings file could not be read", e);
                }
            } else {
                logger.warn("Warnings file could not be found");
            }
        }
    }

    private void runInDocker() throws Exception {
        JobContext.getCurrentActivitySummary().containerConfType = "DOCKER";
        AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        // A fixed name lets abortDocker kill this exact container later.
        containerPodId = "dku_engine-" + executionId;
        
        logger.infoV("Executing recipe on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerPodId); 
        
        String xmxOverride = getXmxOverride(containerConfig);
        
        ProcessBuilder pb = new ProcessBuilder();
        // These values are passed to docker with "-e NAME" only, so docker copies them from this
        // process environment and they stay out of the argument list.
        pb.environment().put("DKU_API_TICKET", apiTicketService.getSingleTicket().getSecret());
        pb.environment().put("DKU_EXECUTION_ID", executionId);
        pb.environment().put("DKU_EXECUTION_SECRET_ID", RemoteRunsRegistry.get(executionId).secretId);
        // Set even when no dku.cde.xmx property exists, in which case the value is an empty
        // string.
        pb.environment().put("DKU_CDE_XMX", xmxOverride);

        // For local testing
        if (isDevModeLocalProcess()) {
            // Local mode starts a binary directly in FAKE_CDE_HOME, taken from FAKE_CDE_BIN or the
            // install's dev/cde file, with no container.
            pb.directory(new File(System.getenv("FAKE_CDE_HOME")));
            String fakeCDEBinPath = System.getenv("FAKE_CDE_BIN");
            String binPath;
            if (fakeCDEBinPath != null) {
                binPath = fakeCDEBinPath;
            } else {
                binPath = ApplicationConfigurator.getInstallFile("dev", "cde").getAbsolutePath();
            }
            pb.command(Lists.newArrayList(binPath));
            pb.environment().putAll(DockerExecUtils.getNetworkingEnvironmentFlags());
        } else {
            pb.directory(recipeTmpDir);
            pb.command(DockerExecUtils.getDockerRunCommand(submitter, RemoteRunsRegistry.ExecutionType.CDE, JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId, activity.id(), containerConfig,
                    "--name", containerPodId, "-e", "DKU_API_TICKET", "-e", "DKU_EXECUTION_ID", "-e", "DKU_EXECUTION_SECRET_ID", "-e", "DKU_CDE_XMX")); 
            pb.command().addAll(DockerExecUtils.getNetworkingEnvironmentCommandFlags());
            // The image must come after every docker option.
            pb.command().add(imageId);
            ContainerExecUtils.enrichDockerEnv(containerConfig, pb.environment());
        }
        
        // The check and the move to RUNNING are atomic with abort(), so an abort arriving before
        // this point stops the launch.
        synchronized (this) {
            if (abortNotified) {
                logger.info("Already received abort, will not start execution");
                return;
            }
            status = Status.RUNNING;
        }
        
        try {
        	String languageInfo = "containerized-dss-engine";
            // executeNoFail returns the result instead of throwing; the two handler calls then
            // turn a failure into an exception.
            CodeBasedThingHelper.ExecutionResult result = getProcessExecution().executeNoFail(pb, null, mainLogFile, null, true);
            getExecutionResultHandler().handleExecutionResult(pb.directory(), languageInfo, result);
            getExecutionResultHandler().throwFromErrorFileOrLogs(pb.directory(), languageInfo, result, null);
        } finally {
            synchronized (this) {
                // Setting DONE lets a waiting abort() stop polling and skip the kill.
                status = Status.DONE;
            }
            RemoteRunsRegistry.remove(executionId);
        }
    }

    private void runInKubernetes() throws Exception {
        JobContext.getCurrentActivitySummary().containerConfType = "KUBERNETES";
        AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        
        // Resource usage is reported as started here; every exit path below reports completion, in
        // the catch or in the finally block.
        String k8sClusterId = new ClusterSelector().getClusterForProject(JobContext.getCurrentJobContext().projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        ComputeResourceUsage cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId, containerConfig.kubernetesResources).reportStartNoFail();

        logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s'", containerConfig.name, imageId);
        
        File secretFile = new File(recipeTmpDir, "secret.yaml");
        File podFile = new File(recipeTmpDir, "pod.yaml");

        // Preparation failures are cleaned up here, because the main try and its finally block are
        // not yet entered.
        try {
        KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(submitter, executionId, containerConfig);

		Map<String, String> environment = buildK8sEnvironment();
		
		String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, apiTicketService.getSingleTicket().getSecret(),
                RemoteRunsRegistry.get(executionId).secretId);
        String podDesc = KubernetesExecUtils.getPodConf(submitter, executionId, JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId,
				activity.id(), laa, environment, imageId, containerConfig);


		// Stored as "-f pod -f secret" lines; abortKubernetes splits it back into delete
		// arguments.
		containerPodId = StringUtils.join(new String[] { "-f", podFile.getAbsolutePath(), "-f", secretFile.getAbsolutePath() }, "\n");

        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(podFile, podDesc);
        } catch (Exception e) {
            RemoteRunsRegistry.remove(executionId);
            cru.reportCompleteNoFail();
            throw e;
        }

        // Cleared on log or wait failures so the pod stays for debugging.
        boolean deleteK8sPod = true;
        KubectlHelper.KubectlLoopCommandRunner kubectlPodDescriber = null;
        KubectlHelper.KubectlLoopCommandRunner kubectlPodTopper = null;

		// This is rate-limiting in the case of container fan-out.
		double waited = RateLimiterRegistry.forName("k8sCodeRecipeStart", 1000).acquire();
		if (waited > 0) {
			logger.infoV("Waited %.3f seconds (rate-limited by k8sCodeRecipeStart)", waited);
		}

        try {

            // Set again on the registry entry by execution id before the pod starts.
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            Exception exception = null;

			String podName = KubernetesExecUtils.getPodName(executionId);

			// This is rate-limiting in the case of container fan-out
			Semaphore semaphore = SemaphoreRegistry.forName("k8sCodeRecipesInStartupPhase", 100);
			// The permit is held through pod creation and the wait for logs, and released in the
			// finally block even on abort or exception.
			long before = System.currentTimeMillis();
			semaphore.acquire();
	        try {
		        long after = System.currentTimeMillis();

		        // Only waits longer than 50 ms are logged.
		        if (after - before > 50) {
					logger.infoV("Waited %.3f seconds (semaphore-limited by k8sCodeRecipesInStartupPhase", (after - before) / 1000.0);
				}

				KubernetesExecUtils.createPod(submitter, recipe.getProjectKey(), containerConfig, podName, secretFile, podFile, recipeTmpDir);

				// The pod already exists here, so returning still runs the outer finally block,
				// which deletes it unless abort() has claimed deletion.
				synchronized (this) {
					if (abortNotified) {
						logger.info("Already received abort, will not start execution");
						return;
					}
					status = Status.RUNNING;
				}

				try {
					logger.info("Waiting for kubernetes logs availability");
					// Returns a failure instead of throwing it; it is rethrown after the permit is
					// released.
					exception = KubernetesExecUtils.waitForLogStart(submitter, recipe.getProjectKey(), podName, containerConfig);
				} catch (IOException e) {
					logger.warn("Will not delete kubernetes pod for debugging");
					deleteK8sPod = false;
					throw e;
				}
			} finally {
				semaphore.release();
			}

            if (exception != null) {
                logger.error("Could not get kubernetes pod logs");
                logger.warn("Will not delete kubernetes pod for debugging");
                deleteK8sPod = false;
                throw exception;
            }
            
            // The describe and top loops run only when usage is tied to a job activity and are
            // cancelled in the finally block.
            if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
                logger.info("In a job activity, gathering Kubernetes pod description in background");
                JobActivity currentActivity = JobContext.getCurrentActivityObj();
                kubectlPodDescriber = KubectlHelper.createPodDescriber(submitter, recipe.getProjectKey(), currentActivity, containerConfig, executionId);
                if (kubectlPodDescriber != null) {
                    logger.info("Starting kubectl-loop: " + kubectlPodDescriber);
                    kubectlPodDescriber.start();
                }
                kubectlPodTopper = KubectlHelper.createPodTopper(submitter, recipe.getProjectKey(), currentActivity, containerConfig, executionId);
                if (kubectlPodTopper != null) {
                    logger.info("Starting kubectl-loop: " + kubectlPodTopper);
                    kubectlPodTopper.start();
                }
            }
        
            logger.info("Done waiting for logs to be available, trying to start streaming them");
            // A non-zero return keeps the pod but does not fail the run by itself; the pod wait
            // below decides that.
            int rv = KubernetesExecUtils.streamLogsUntilPodsAreDone(submitter, recipe.getProjectKey(), recipeTmpDir, podName, containerConfig, mainLogFile);
            logger.info("Log streaming terminated with return code " + rv);
            if (rv != 0) {
            	logger.error("Could not get kubernetes pod logs");
                logger.warn("Will not delete kubernetes pod for debugging");
                deleteK8sPod = false;
            }
    
            // Maps an OOM-killed pod to ERR_RECIPE_CODE_K8S_OOM.
            KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider = new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                @Override
                public InfoMessage.MessageCode codeForOOMKilled() {
                    return RecipeCodes.ERR_RECIPE_CODE_K8S_OOM;
                }
            };
    
            try {
    			logger.info("Waiting for kubernetes pod to finish");
    			exception = KubernetesExecUtils.waitForPod(submitter, recipe.getProjectKey(), podName, containerConfig, codeProvider);
        	} catch (IOException e) {
				logger.warn("Will not delete kubernetes pod for debugging");
				deleteK8sPod = false;
        		exception = e;
        	}

        	// Checked before the pod-wait failure is rethrown, so an error raised from the error
        	// file or logs takes precedence.
        	getExecutionResultHandler().throwFromErrorFileOrLogs(recipeTmpDir, null, mainLogFile, codeProvider);
        
        	if (exception != null) {
        		throw exception;
        	}
        } finally {
            if (kubectlPodDescriber != null) {
                logger.info("Stopping kubectl-loop: " + kubectlPodDescriber);
                kubectlPodDescriber.cancel();
            }
            if (kubectlPodTopper != null) {
                logger.info("Stopping kubectl-loop: " + kubectlPodTopper);
                kubectlPodTopper.cancel();
            }

            RemoteRunsRegistry.remove(executionId);

			cru.reportCompleteNoFail();
			
            // Claims deletion under the lock; if abort() already started deleting, this side skips
            // it.
            if (deleteK8sPod) {
            	synchronized (this) {
            		if (podDeletionStarted) {
            			deleteK8sPod = false;
            		} else {
            			podDeletionStarted = true;
            		}
            	}
        	}

			if (deleteK8sPod) {
				logger.info("Cleaning Kubernetes pod");
				// Relative file names resolve because the working directory is recipeTmpDir.
				ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(submitter, recipe.getProjectKey(), containerConfig, false, "delete", "-f", "secret.yaml", "-f", "pod.yaml"));
				pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
				pb.directory(recipeTmpDir);

				File cleanupLogFile = new File(recipeTmpDir, "kubectl-cleanup-out.log");
				CodeBasedThingHelper.ExecutionResult cleanResult = getProcessExecution().executeNoFail(pb, null, cleanupLogFile, null, true);

				// A failed cleanup is only logged and does not fail the run.
				if (cleanResult.returnValue != 0) {
					logger.error("Could not clean kubernetes pod");
				}
			}
            
            synchronized (this) {
                // Set after cleanup, so an abort() still polling waits for the full teardown.
                status = Status.DONE;
            }
		}
    }

   /**
    * An explicit dku.cde.xmx wins; otherwise, with a memory limit and
    * dku.cde.memoryOverheadFactor, Xmx = limit / (1 + factor), floored at CDE_MIN_XMX_MB. For 4096
    * MB and 0.5: 4096 / 1.5 truncates to 2730, giving "2730m"; for 2048 MB and 0.5, 1365 rises to
    * "2048m". With neither, DKU_CDE_XMX is not set. An unparseable factor throws
    * NumberFormatException, handled by the preparation catch.
    */
   private Map<String, String> buildK8sEnvironment() {
		Map<String, String> environment = Maps.newHashMap();
		
		String xmxOverride = getXmxOverride(containerConfig);
		if (StringUtils.isNotBlank(xmxOverride)) {
			environment.put("DKU_CDE_XMX", xmxOverride);
		} else {
		    if (containerConfig.kubernetesResources.memLimitMB > 0) {
		        String overheadFactor = getContainerConfigValue(containerConfig, "dku.cde.memoryOverheadFactor");
		        if (StringUtils.isNotBlank(overheadFactor)) {
		            int memory = (int) (containerConfig.kubernetesResources.memLimitMB / (1 + Float.parseFloat(overheadFactor))); 
		            environment.put("DKU_CDE_XMX", Integer.max(memory, CDE_MIN_XMX_MB) + "m");
		        }
		    }
		}
		
		return environment;
	}

    @Override
    public void notifyBeforeAborting() {
        abort();
    }

	/**
	 * Called from another thread while run() is in progress. An abort while status is NEW is only
	 * recorded, so the run does not start execution. Otherwise it is recorded once, given up to abortTimeoutMs
	 * (default 10000, polled every 500 ms) to let the container end on its own, and only then is
	 * the container killed or the pod deleted.
	 */
	public void abort() {
		logger.warn("Abort received, will let the container gracefully terminate " + containerPodId);
        // A second abort returns at once; an abort before start only sets the flag that run()
        // checks.
        synchronized (this) {
            if (abortNotified) {
                logger.info("Abort already received");
                return;
            }
            if (status == Status.NEW) {
                logger.info("CDE executor did not start yet");
                abortNotified = true;
                return;
            }
            
            abortNotified = true;
		}
		// Polls every 500 ms until status is DONE or the timeout passes; for 10000 ms, at most
		// about 20 polls. An interrupt restores the flag and stops waiting early.
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < abortTimeoutMs) {
            synchronized (this) {
                if (status == Status.DONE) {
                    break;
                }
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                logger.warn("Waiting for graceful abort interrupted", ie);
                break;
            }
        }
        
        switch (containerConfig.type) {
        case DOCKER:
            // Local mode has no container to kill; otherwise the kill is skipped if the run
            // finished during the wait.
            if (isDevModeLocalProcess()) {
                return;
            }
            synchronized (this) {
                if (status == Status.DONE) {
                    return;
                }
            }
            abortDocker();
            break;
            
        case KUBERNETES:
        	// Shares the podDeletionStarted claim with the finally block of runInKubernetes.
        	synchronized (this) {
        		if(podDeletionStarted) {
        			return;
        		} else {
        			podDeletionStarted = true;
        		}
        	}
            abortKubernetes();
            break;
            
        default:
            throw new IllegalArgumentException("Unexpected container type " + containerConfig.type);
        }
    }

    private void abortDocker() {
        logger.warn("Abort received, will kill Docker container " + containerPodId);
        Map<String, String> env = new HashMap<>(1);
        // Uses the same Docker environment enrichment as the run, so the kill goes through the
        // same Docker settings.
        ContainerExecUtils.enrichDockerEnv(containerConfig, env);
        ContainerExecUtils.killDockerContainer(containerPodId, true, env, logger);
    }

    private void abortKubernetes() {
        logger.warn("Abort received, will kill Kubernetes pod " + containerPodId);
        try {
            // Errors are only logged, so abort() never throws on a failed deletion; an interrupt
            // is restored on the thread.
            KubernetesExecUtils.delete(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerConfig, true, containerPodId.split("\n"));
        } catch(IOException ie) {
        	logger.error("Could not stop Kubernetes pod", ie);
        } catch (InterruptedException ie) {
        	Thread.currentThread().interrupt();
        	logger.error("Interrupted while stopping Kubernetes pod", ie);
		}
	}
    
    private EnvironmentStash prepareEnvStash(Map<String, String> extraEnv) {
        EnvironmentStash environmentStash = new EnvironmentStash();
        // Starts from the remote defaults, adds the visual recipe settings for this activity, then
        // the extra variables, with a bare flow spec.
        environmentStash.fillDefaultForRemote();
        environmentStash.fillForVisualRecipe(activity);
        environmentStash.env.putAll(extraEnv);
        environmentStash.flowSpec = EnvironmentStash.buildBareFlowSpec();
        return environmentStash;
    }

	  private String prepareContainerExecution(File contextPath, String payload, Collection<String> readablePaths) throws IOException {
	      // We're using only base_image so no code env
	      CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(null, null, null);
	      // contextPath and recipeTmpDir are the same folder when called from run().
	      RemoteRunsRegistry.add(executionId, apiTicketService.getSingleTicket().getOriginalUser(), recipe.getProjectKey(), contextPath.getPath(), recipeTmpDir.getPath(),
	              RemoteRunsRegistry.ExecutionType.CDE, JSON.json(activity.getSerialized()), payload, readablePaths, null, Collections.singletonList(env));

	      ContainerSettings containerSettings = new ClusterSelector().selectGlobal().getContainerSettings();

	      // The tag is derived from the global cluster's CDE base image and the configured Docker
	      // host.
	      return ContainerExecImagesHelper.getImageTagToUse(containerConfig.dockerHost, containerSettings.cdeBaseImage, ImageBuildConfig.BaseImageType.CDE, null, null, null);
	  }

	  private JobExecutionResultHandler getExecutionResultHandler() {
	      // A new handler for each call; it holds no state across calls.
	      return new JobExecutionResultHandler();
	  }

	  private JobProcessExecution getProcessExecution() {
	      // Each call binds a new executor to the current auth context and the recipe's project.
	      return new JobProcessExecution(authCtxService.getAuthCtx(), recipe.getProjectKey());
	  }

	  private String getContainerConfigValue(ContainerExecRuntimeConfig containerConfig, String key) {
	      // Returns the value of the first property whose key matches; a blank or null value, or
	      // no match at all, gives "".
	      for (SimpleKeyValue prop : containerConfig.properties) {
              if (key.equals(prop.key)) {
                  return StringUtils.defaultIfBlank(prop.value, "");
              }
          }
	      return "";
	  }
	  
	  private String getXmxOverride(ContainerExecRuntimeConfig containerConfig) {
	      return getContainerConfigValue(containerConfig, "dku.cde.xmx");
	  }

	  private boolean isDevModeLocalProcess() {
	      // Any value of FAKE_CDE_HOME, even empty, turns on local mode.
	      return System.getenv("FAKE_CDE_HOME") != null;
	  }
	  
	  protected static DKULogger logger = DKULogger.getLogger("dku.flow.cde.executor");
}
