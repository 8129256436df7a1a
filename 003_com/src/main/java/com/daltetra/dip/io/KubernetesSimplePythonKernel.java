/*
 * Runs a Python kernel inside a Kubernetes pod and exchanges data with it over an encrypted
 * responder link. start() opens the link, creates an API ticket, resolves the container image,
 * registers a remote run, writes the secret and pod YAML, and starts the pod. It then begins log
 * tailing and a monitor thread, and blocks until the kernel registers with the link. The monitor
 * thread waits for pod termination, records a return code, releases podCompletionCDL and closes
 * the kernel asynchronously. close() runs closeKernel on a dedicated executor, which deletes the
 * pod and cleans up the registry entry and temp folder. The with* setters only take effect if
 * called before start(), because start() reads their values.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerDevTunnel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.engine.AsyncCloser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.EOFException;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;

/**
 * Fields such as process, outputConsumer, monitorThread, savedReturnCode, processExitException and
 * killed are not declared here and come from DSSKernelBase; this class assigns and reads them
 * across start, monitoring and close.
 */
public class KubernetesSimplePythonKernel extends DSSKernelBase implements SimplePythonKernel {

	private final ContainerExecRuntimeConfig containerConfig;
	private ResponderKernelLink link;
	/**
	 * Random short key, generated per instance, that goes into executionId, the ticket name and
	 * the pod configuration.
	 */
	private final String identifier;
	/**
	 * Normalized form of prefix + identifier; it keys the pod name, the temp folder, the
	 * RemoteRunsRegistry entry and the executor thread names.
	 */
	private final String executionId;
	private final String projectKey;
	private final AuthCtx authCtx;
	private final File workDir;
	private final String pythonModule;
	private final String prefix;
	private final ContainerExecImageBuildConfig buildConfig;
	private final CodeEnvModel.UsedCodeEnvRef codeEnvRef;
	private final Boolean loadInstanceLibs;
	private final Boolean loadProjectLibs;
	private final DKULogger logger;
	private final Map<String, String> extraEnv = new HashMap<>();
	/**
	 * Not final; withReadablePaths appends to it, and start() passes the accumulated list to the
	 * run registration.
	 */
	private List<String> readablePaths = new ArrayList<>();
	private String executionPath;
	/**
	 * Created in start() and expired by the shutdown hook that start() registers.
	 */
	private APITicketService.Ticket ticket;
	/**
	 * Runs the two blocking startup steps, pod start and the wait for kernel registration;
	 * closeKernel shuts it down before tearing down the link.
	 */
	private final SequentialThreadExecutor startExecutor;
	/**
	 * Counted down once by the monitor thread when the pod terminates; closeKernel waits on it
	 * with a bounded timeout before deleting the pod.
	 */
	private final CountDownLatch podCompletionCDL = new CountDownLatch(1);
	private final SequentialThreadExecutor closeExecutor;

	KubernetesSimplePythonKernel(String id,
			AuthCtx authCtx,
			String projectKey,
			ContainerExecImageBuildConfig buildConfig, ContainerExecRuntimeConfig containerConfig,	
			CodeEnvModel.UsedCodeEnvRef codeEnvRef,
			String pythonModule,
			String prefix,
			boolean loadInstanceLibs, boolean loadProjectLibs,
			boolean additiveLogging) throws IOException {
		super(id);
		this.projectKey = projectKey;
		this.authCtx = authCtx;
		// A fresh identifier per instance keeps execution ids distinct even when two kernels share
		// the same prefix.
		this.identifier = SecretKeyGenerator.generateSmall();
		this.executionId = KubernetesExecUtils.getNormalizedExecutionId(prefix + identifier);
		this.containerConfig = containerConfig;
		// The temp folder is cast to AutoDelete and closed in closeKernel unless the
		// keepTempFolder parameter is set.
		this.workDir = DSSTempUtils.getTempFolder("dku_exec-" + executionId);
		this.pythonModule = pythonModule;
		this.prefix = prefix;
		this.loadInstanceLibs = loadInstanceLibs;
		this.loadProjectLibs = loadProjectLibs;
		this.buildConfig = buildConfig;
		this.codeEnvRef = codeEnvRef;
		// additiveLogging chooses between the two static loggers at the end of the class; the
		// non-additive one does not forward to parent loggers.
		this.logger = additiveLogging ? loggerAdditive : loggerNotAdditive;

		// Thread names take the form KNL-<kernel id>-k8s-kernel-starting-<executionId>-<counter>,
		// so threads of one kernel can be told apart in logs.
		this.startExecutor = new SequentialThreadExecutor(startCounter -> String.format("KNL-%s-k8s-kernel-starting-%s-%s", getId(), executionId, startCounter));
		this.closeExecutor = new SequentialThreadExecutor(closeCounter -> String.format("KNL-%s-k8s-kernel-closing-%s-%s", getId(), executionId, closeCounter));
	}

	@Override
	public KubernetesSimplePythonKernel withExtraEnv(Map<String, String> extraEnv) {
		// Merged into the pod environment after the stashed variables, so these entries override
		// them; DKU_CURRENT_PROJECT_KEY is put last and cannot be overridden.
		this.extraEnv.putAll(extraEnv);
		return this;
	}

	@Override
	public KubernetesSimplePythonKernel withReadablePaths(List<String> readablePaths) {
		// Appends rather than replaces, so repeated calls accumulate paths.
		this.readablePaths.addAll(readablePaths);
		return this;
	}

	@Override
	public KubernetesSimplePythonKernel withExecutionPath(String executionPath) {
		this.executionPath = executionPath;
		return this;
	}

	/**
	 * A non-blank overridenFromK8SClusterId in the runtime config wins; otherwise the project's
	 * Kubernetes cluster is chosen through ClusterSelector.
	 */
	public String getClusterId() throws IOException {
		if (StringUtils.isNotBlank(containerConfig.kubernetesRuntimeConfig.overridenFromK8SClusterId)) {
			return containerConfig.kubernetesRuntimeConfig.overridenFromK8SClusterId;
		} else {
			return new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.KUBERNETES);
		}
	}

	public String getPodName() {
		return KubernetesExecUtils.getPodName(executionId);
	}

	/**
	 * Builds the same usage record that start() builds inline, creating a new object on every
	 * call.
	 */
	public ComputeResourceUsage buildComputeResourceUsage() throws IOException {
		String k8sClusterId = getClusterId();
		ContainerExecUtils.K8SContainerLimits k8sContainerLimits = containerConfig.kubernetesRuntimeConfig.kubernetesResources;
		return ComputeResourceUsage.forSingleK8SJob(k8sClusterId,
				executionId,
				k8sContainerLimits,
				containerConfig.name);
	}

	@Override
	public void start() throws IOException, InterruptedException, CodedException {
		// link is never reset to null, so a kernel can be started only once, even after a failed
		// start.
		if (link != null) {
			throw new IllegalStateException("Kernel already started");
		}
		String k8sClusterId = getClusterId();
		ComputeResourceUsage computeResourceUsage = ComputeResourceUsage.forSingleK8SJob(k8sClusterId,
				executionId,
				containerConfig.kubernetesRuntimeConfig.kubernetesResources,
				containerConfig.name);

		KubernetesExecUtils.KubernetesPod kubernetesPod = null;
		KubectlHelper.KubectlLoopCommandRunner kubectlPodDescriber = null;
		KubectlHelper.KubectlLoopCommandRunner kubectlPodTopper = null;
		// Two progress steps: image resolution, then pod launch and kernel registration.
		try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing kubernetes kernel", 2, FutureProgressState.StateUnit.NONE)) {
			FutureProgress.updateState(0);
			PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
			// The link is opened first because its port and secret go into the run definition and
			// the dev tunnel configuration.
			link = new ResponderKernelLink(dssPortRange, EncryptedRPC.getSSLContext());

			APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
			// Ticket name is prefix + projectKey + "-" + identifier; the hook below expires it
			// when the kernel shuts down.
			ticket = ticketService.createTicket(authCtx, prefix + projectKey + "-" + identifier, null);
			addOnShutdown(new Runnable() {
				@Override
				public void run() {
					ticketService.expireTicket(ticket);
				}
			});

			final String imageTag;
			final List<CodeEnvModel.EnvFullRef> codeEnvs;
			// With no code env, the base EXEC image is used and no code env is registered.
			// Otherwise the env version is resolved for the project, the image is looked up or
			// rebuilt, and its tag is prefixed with the repository URL.
			if (codeEnvRef == null) {
				codeEnvs = Collections.emptyList();
				imageTag = ContainerExecImagesHelper.getBaseImageTag(buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC).getFullTag();
			} else {
				// get container image
				String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, projectKey);
				CodeEnvModel.EnvFullRef envRef = new CodeEnvModel.EnvFullRef(codeEnvRef.envLang, codeEnvRef.envName, envVersion);

				ContainerExecImagesHelper.ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
				imageTag = ContainerExecImagesHelper.withRepositoryURL(containerConfig.kubernetesRuntimeConfig, buildConfig, imageTagRef);
				codeEnvs = Collections.singletonList(envRef);
			}
			FutureProgress.updateState(1);
			// write definition & register the run
			JsonObject definition = new JsonObject();
			// The definition carries the link port, secret, server certificate, Python module and
			// library-loading flags, and is stored as a string with the run registration.
			definition.addProperty("port", link.getPort());
			definition.addProperty("secret", link.getSecret());
			definition.addProperty("server_cert", EncryptedRPC.getPEMCertificateTextB64orNA());
			definition.addProperty("module", pythonModule);
			definition.addProperty("load_instance_libs", loadInstanceLibs);
			definition.addProperty("load_project_libs", loadProjectLibs);


			// Registration must precede the RemoteRunsRegistry.get(executionId) call below, which
			// attaches the environment to this entry.
			RemoteRunsRegistry.add(executionId,
					authCtx, projectKey, null, executionPath, RemoteRunsRegistry.ExecutionType.SIMPLE_PYTHON,
					definition.toString(), null,
					readablePaths,
					Collections.emptyList(), codeEnvs);

			// create needed files, dirs, pod ...
			File secretFile = new File(workDir, "secret.yaml");
			File podFile = new File(workDir, "pod.yaml");

			// environment
			EnvironmentStash environmentStash = new EnvironmentStash();
			environmentStash.fillDefaultForRemote().fillCommunicationVars();
			ContainerDevTunnel.Config containerDevTunnelConfig = containerConfig.getDevTunnelConfig();
			// Registers the link port with the dev tunnel so the pod can reach it when tunnelling
			// is enabled.
			containerDevTunnelConfig.addLocalPort(link.getPort());
			RemoteRunEnvDef envResource = new RemoteRunEnvDef();
			// The remote-run env definition is marked as remote and tagged with executionId as its
			// job id before being stored on the registry entry.
			environmentStash.copyToRemoteRunEnvDef(envResource, false, false, false);
			envResource.runsRemotely = true;
			envResource.jobId = executionId;
			containerDevTunnelConfig.prepareRemoteRunEnvironmentIfEnabled(envResource.env);
			RemoteRunsRegistry.get(executionId).envResource = envResource;
			Map<String, String> env = environmentStash.getAsEnvVariables(false, false, false);
			env.putAll(extraEnv);
			env.put("DKU_CURRENT_PROJECT_KEY", projectKey);

			// The Kubernetes secret embeds the ticket secret, tying the pod's API access to the
			// ticket created above.
			String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, ticket.getSecret());
			KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId, containerConfig, projectKey);
			String podName = getPodName();
			kubernetesPod = new KubernetesExecUtils.KubernetesPod(authCtx, projectKey, podName, containerConfig, secretFile, podFile, containerDevTunnelConfig);
			if (kubernetesPod.devTunnel != null) {
				kubernetesPod.devTunnel.preparePodEnvironment(env);
			}
			String podDesc = KubernetesExecUtils.getPodConf(authCtx,
					executionId, projectKey, "NA",
					identifier, laa, env, imageTag, containerConfig);
			DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
			DKUFileUtils.writeFileUTF8(podFile, podDesc);

			// start the pod ...
			outputConsumer.withOutputConsumer(kubernetesPod.getErrorSniffer());
			// Storing the pod as process makes it visible to the monitor thread and to
			// maybeRethrowAsProcessDied.
			process = kubernetesPod;
			// get() blocks until the pod has started; failures arrive as ExecutionException, which
			// the catch block unwraps to its cause.
			this.startExecutor.submitSequential(() -> {
				process.start();
				return null;
			}).get();
			computeResourceUsage.reportStartNoFail();

			startStandardTailers();

			monitorThread = new K8SKernelMonitorThread();
			monitorThread.start();

			// create a describe or top loop
			JobActivity currentActivity = JobContext.getCurrentActivityObj();
			if (currentActivity != null) {
				kubectlPodDescriber = KubectlHelper.createPodDescriber(this.authCtx, this.projectKey, currentActivity, containerConfig, executionId);
				if (kubectlPodDescriber != null) {
					logger.info("Starting kubectl-loop: " + kubectlPodDescriber.toString());
					kubectlPodDescriber.start();
				}

				kubectlPodTopper = KubectlHelper.createPodTopper(this.authCtx, this.projectKey, currentActivity, containerConfig, executionId);
				if (kubectlPodTopper != null) {
					logger.info("Starting kubectl-loop: " + kubectlPodTopper.toString());
					kubectlPodTopper.start();
				}
			}

			//Then wait for the kernel to register itself
			this.startExecutor.submitSequential(() -> {
				link.waitForProcess();
				return null;
			}).get();
			FutureProgress.updateState(1);
			computeResourceUsage.reportCompleteNoFail();
		} catch (Exception e) {
			// On any failure, usage is marked complete and the kernel is closed, which deletes the
			// pod and cleans up the registry and temp folder before the exception propagates.
			computeResourceUsage.markComplete();
			close();
			if (kubernetesPod != null) {
				IOException sniffed = kubernetesPod.getSniffedException();
				if (sniffed != null)
					throw sniffed;
			}

			// Restores the interrupt flag, because the exception is rethrown wrapped and the
			// caller would otherwise lose it.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Kubernetes kernel failed to start", e instanceof ExecutionException ? e.getCause() : e);
		} finally {
			if (kubectlPodDescriber != null) {
				logger.info("Stopping kubectl-loop: " + kubectlPodDescriber.toString());
				kubectlPodDescriber.cancel();
			}
			if (kubectlPodTopper != null) {
				logger.info("Stopping kubectl-loop: " + kubectlPodTopper.toString());
				kubectlPodTopper.cancel();
			}
		}
	}

	@Override
	protected void startStandardTailers() throws IOException {
		// Both stdout and stderr go to the logger at INFO and to the log tail used for error
		// reporting.
		outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
		outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));

		outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
		outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
	}

	@Override
	public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() {
		return smartLogTailBuilder;
	}

	@Override
	public APITicketService.Ticket getTicket() {
		return ticket;
	}

	@Override
	public String getType() {
		return "kubernetes";
	}

	@Override
	public IOException maybeRethrowAsProcessDied(IOException e) {
		// Copied to a local because the monitor thread may clear the shared field while this runs.
		IsolableProcess process = this.process;
		if (process == null) {
			logger.info("Kubernetes: process was cleaned up by monitoring thread");
			logger.info("Kubernetes: Trying to enrich exception: " + e + " from kernel " + this + " retcode=" + savedReturnCode);
		} else {
			logger.info("Kubernetes: Trying to enrich exception: " + e + " from kernel " + this 
					+ " process=" + process + " pid=" + process.getWorkingPid() + " retcode=" + savedReturnCode);
		}

		// On an EOF from the kernel link, try to enrich the exception with the pod's return code
		if ((e instanceof EOFException) || (e.getCause() instanceof EOFException)) {
			Integer returnCode = null;
			// Wait for savedReturnCode to be set
			for (int i = 0; i < 20; i++) {
				logger.debug("Trying to enrich exception, still waiting for pod to complete ...");
				DKUtils.unsafeSleep(1000L);
				returnCode = savedReturnCode;
				if (returnCode != null)
					break;
			}
			// The monitor only sets 0 or 1, so a failed pod yields a ProcessDiedException with
			// code 1 and the pod exception's messages; a code of 0 or no code returns the original
			// exception.
			if (returnCode != null && returnCode != 0) {

				return new ProcessDiedException("Kubernetes pod failed: " + ExceptionUtils.getMessageWithCauses(processExitException), 
						getLogTail(), null, returnCode);
			} else {
				logger.warn("Still did not get a return code after EOF exception");
			}
		}
		return e;
	}



	/**
	 * Watches the pod for the lifetime of the kernel and closes the kernel once the pod ends,
	 * whether or not monitoring succeeded.
	 */
	protected class K8SKernelMonitorThread extends KernelMonitorThread {

		protected K8SKernelMonitorThread() {
			super(KubernetesSimplePythonKernel.this);
		}

		@Override
		public void run() {
			Thread.currentThread().setName("KNL-" + id + "-k8smonitor-" + Thread.currentThread().getId());
			try {
				try {
					// Feeds the pod's streams into the output consumer so the tailers and sniffer
					// receive log lines.
					outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
					logger.info("Waiting for K8S pod termination");
					// Blocks until the pod terminates and returns its failure as an exception, or
					// null on success.
					Exception k8sPodException = KubernetesExecUtils.waitForPod(authCtx,
							projectKey,
							KubernetesExecUtils.getPodName(executionId),
							containerConfig,
							null);
					logger.info("K8S pod terminated, exception:"+k8sPodException);
					// Released before waiting on log handling, so closeKernel can proceed once the
					// pod is done even if log draining is still running.
					podCompletionCDL.countDown();
					int logHandlerReturnValue = process.waitFor();
					logger.info("Log handling process done with code " + logHandlerReturnValue);
					// Set before savedReturnCode, which maybeRethrowAsProcessDied reads first
					// before building its message from this exception.
					processExitException = k8sPodException;
					synchronized (KubernetesSimplePythonKernel.this) {
						// A pod exception maps to code 1, no exception to 0.
						if (k8sPodException == null) {
							savedReturnCode = 0;
						} else {
							savedReturnCode = 1;
						}
					}
					// Unregisters the hook and finishes the output consumer only after the return
					// code is recorded.
					tryUnregisterHook();
					outputConsumer.finish();
				} catch (Exception e) {
					logger.error("Failure while monitoring K8S pod", e);
				}
			} finally {
				logger.info("K8SKernelMonitorThread done: Asynchronously closing: " + KubernetesSimplePythonKernel.this);
				// Always closes the kernel asynchronously, including after a monitoring failure.
				new AsyncCloser().close(KubernetesSimplePythonKernel.this);

				// Locks the monitor thread object itself; toInterrupt is interrupted, and toClose
				// is closed unless it is this kernel, which the async close already handles.
				synchronized (this) {
					if (toInterrupt != null) {
						logger.info("K8SKernelMonitorThread done: Interrupting : " + toInterrupt);
						toInterrupt.interrupt();
					}
					if (toClose != null && toClose != KubernetesSimplePythonKernel.this) {
						logger.error("K8SKernelMonitorThread done: Closing: " + toClose);
						IOUtils.closeQuietly((Closeable) toClose);
					}
				}
			}
		}
	}

	@Override
	public JavaBlockLink getLink() {
		// Returns null until start() has created the link.
		return link != null ? link.getBlockLink() : null;
	}

	@Override
	public boolean isAlive() {
		// Alive means not killed, the link still alive and the kernel not finished; this reads
		// link, which start() creates.
		return !killed && link.isAlive()  && !isFinished();
	}

	@Override
	public AuthCtx getAuthCtx() {
		return authCtx;
	}

	@Override
	public void close() {
		logger.info("Closing Kubernetes kernel in a separate thread");

		// The caller's thread name is passed along so that the closing thread can tag its log
		// lines with it.
		String currentThread = Thread.currentThread().getName();
		try {
			// get() makes close synchronous for the caller; failures are logged and never thrown.
			this.closeExecutor.submitSequential(() -> {
				closeKernel(currentThread);
			}).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error("Interrupted while waiting for asynchronous delete of kubernetes kernel pod", e);
		} catch (ExecutionException e) {
			logger.error("Asynchronous delete of kubernetes kernel pod failed", e.getCause());
		}
	}

	private void closeKernel(String originThread) {
		String currentThread = Thread.currentThread().getName();
		// When the work runs on a different thread from the caller, an NDC tag naming the origin
		// thread is pushed and popped in the outer finally.
		boolean delegated = originThread != null && !originThread.equals(currentThread);
		if (delegated) {
			NDC.push(String.format("(from thread %s)", originThread));
		}
		try {
			// Makes closing idempotent: once killed is set, later calls only log.
			if (killed) {
				logger.info("Kubernetes kernel is already closed");
				return;
			}

			startExecutor.shutdownSequence();

			if (link != null) {
				try {
					link.close();
				} catch (IOException e) {
					logger.error("Could not close Javalink", e);
				}
			}

			// The latch wait only happens when the monitor thread exists, that is, when start()
			// got far enough to launch it.
			if (monitorThread != null) {
				boolean podCompleted = false;
				try {
					int pollingMaxTries = KubernetesExecUtils.getPodStatusPollingMaxTries();
					long pollingPeriodInMillis = KubernetesExecUtils.getPodStatusPollingPeriodInMillis();
					// Allows one polling period beyond the max tries; for example, 10 tries at
					// 2000 ms gives (10 + 1) × 2000 = 22000 ms.
					long timeoutInMillis = (pollingMaxTries + 1) * pollingPeriodInMillis;
					podCompleted = podCompletionCDL.await(timeoutInMillis, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.warn("Interrupted while waiting for kubernetes pod completion");
				}
				if (!podCompleted) {
					logger.warn("K8SKernelMonitorThread still waiting for pod completion: deleting the kubernetes pod anyway");
				} else {
					logger.info("Kubernetes pod completed: deleting the completed pod");
				}
			}

			logger.info("Deleting Kubernetes kernel pod");
			try {
				// The pod is deleted whether or not it completed within the timeout.
				killWithoutMercy();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.error("Interrupted while deleting kubernetes kernel pod", e);
			} catch (IOException e) {
				logger.error("Could not delete the kubernetes kernel pod", e);
			} finally {
				// Registry removal and temp folder deletion run even if pod deletion fails or is
				// interrupted.
				RemoteRunsRegistry.remove(executionId);
				boolean keepTempFolder = DKUApp.getParams().getBoolParam("dku.pythonKernel.keepTempFolder", false);
				if (!keepTempFolder) {
					((AutoDelete) workDir).close();
				}
			}
		} finally {
			if (delegated) {
				NDC.pop();
			}
		}
	}

	@Override
	public void appendKernelLogsToLogFile(File deploymentLogFile) throws FileNotFoundException {
		// Opens the file in append mode with autoflush; the same writer receives both stdout and
		// stderr and is not closed here.
		PrintWriter writer = new PrintWriter(new FileOutputStream(deploymentLogFile, true), true);
		outputConsumer.withOutputConsumer(new DKUtils.OutputWriterSubscription(writer, true));
		outputConsumer.withErrorConsumer(new DKUtils.OutputWriterSubscription(writer, true));
	}

	@Override
	public void appendKernelLogsToSubscription(DKUtils.LineSubscription subscription) {
		// The same subscription receives both output and error lines.
		outputConsumer.withOutputConsumer(subscription);
		outputConsumer.withErrorConsumer(subscription);
	}


	private static final DKULogger loggerAdditive = DKULogger.getLogger("com.daltetra.dip.io");
	/**
	 * Public non-additive logger; the static block turns off additivity so its messages are not
	 * forwarded to parent loggers' appenders.
	 */
	public static final DKULogger loggerNotAdditive;

	static {
		loggerNotAdditive = DKULogger.getLogger("notadditive.com.daltetra.dip.io");
		loggerNotAdditive.setAdditivity(false);
	}


}
