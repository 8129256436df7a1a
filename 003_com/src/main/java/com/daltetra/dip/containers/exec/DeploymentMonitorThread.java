/*
 * Watches a Kubernetes deployment created for one execution by running kubectl command lines that
 * helper methods build. The main loop checks that the deployment still exists, lists its pods as
 * JSON, updates a wait-state label, and starts or kills one log-following thread per pod, held in
 * a concurrent map keyed by pod name. Pod threads notify a shared lock after each log pull, and
 * the main loop waits on that lock between polls with an exponential back-off. doRollout follows
 * the rollout with either a watching kubectl process or a background thread, while a second
 * monitor kills registered processes once enough pods fail. When the rollout fails, it describes
 * the pods and dumps their logs before throwing.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.KubernetesExecUtils.PodStatusesSummary;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.remoterun.RemoteRunsRegistry.RemoteFileUploadListener;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.AbstractIsolableProcess.Chattiness;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.ByteCollectingSubscription;
import com.daltetra.dip.utils.DKUtils.ExecOutputConsumer;
import com.daltetra.dip.utils.DKUtils.LineSubscriptionAttacher;
import com.daltetra.dip.utils.DKUtils.LoggingLineSubscription;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.DKUtils.TailerLineSubscription;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class DeploymentMonitorThread extends Thread {
	/**
	 * DateTimeFormatter is immutable, so pod threads and the main loop can share this one; it
	 * formats in the system time zone for the prefix added by logLine.
	 */
	private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
	private final String executionId;
	private final String deploymentName;
	private final SmartLogTailBuilder smartLogTailBuilder;
	private final LineSubscriptionAttacher backendLog;
	private final LineSubscriptionAttacher setupLog;
	private final AuthCtx authCtx;
	private final String projectKey;
	private final ContainerExecRuntimeConfig containerConfig;
	private final File tmpDir;
	/**
	 * Threshold used twice: fewer running pods than this keeps the wait label open, and this many
	 * or more pod errors counts as every pod failing.
	 */
	private final int initialReplicas;
	private final IStateLabelAggregator stateLabelAggregator;
	private final RunningProcessList runningProcessList;

	/**
	 * Null until doRollout runs; kill() stops it only when it exists.
	 */
	private DeploymentRolloutMonitorThread deploymentRolloutMonitorThread;

	/**
	 * Built once per class from app params, with defaults of an 8000 ms first delay, a 30000 ms
	 * ceiling and a 1.04 multiplier; each monitor takes its own back-off state from it in the
	 * constructor.
	 */
	final private static BackOffStrategy BACKOFF_STRATEGY = BackOffStrategy.unlimitedExpBackOff(
			DKUApp.getParams().getIntParam("dku.k8s.deployment.monitor.initialPollDelayMS", 8000),
			DKUApp.getParams().getIntParam("dku.k8s.deployment.monitor.maxPollDelayMS", 30000),
			DKUApp.getParams().getDoubleParam("dku.k8s.deployment.monitor.pollDelayMultiplier", 1.04));
  	/**
  	 * Per-instance back-off state; a negative delay from it ends the monitor loop.
  	 */
  	private	BackOffStrategy.BackOffNoException backOff;

	public DeploymentMonitorThread(AuthCtx authCtx, String projectKey, String deploymentName, ContainerExecRuntimeConfig containerConfig, String executionId, 
			IStateLabelAggregator stateLabelAggregator, int initialReplicas, File tmpDir, LineSubscriptionAttacher backendLog, LineSubscriptionAttacher setupLog, SmartLogTailBuilder smartLogTailBuilder,
			RunningProcessList runningProcessList) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.deploymentName = deploymentName;
		this.containerConfig = containerConfig;
		this.executionId = executionId;
		this.stateLabelAggregator = stateLabelAggregator;
		this.initialReplicas = initialReplicas;
		this.tmpDir = tmpDir;
		this.backendLog = backendLog;
		this.setupLog = setupLog;
		this.smartLogTailBuilder = smartLogTailBuilder;
		this.runningProcessList = runningProcessList;
		this.backOff = BACKOFF_STRATEGY.buildNoException();
		// The JVM thread id is appended so that several monitors for the same execution still get
		// distinct names.
		this.setName("K8SDeplMonitor-" + executionId + "-" + getId());
	}

	/**
	 * Cleared by kill() from another thread, or by the loop itself once the back-off is exhausted.
	 */
	private boolean keepLooping = true;
	/**
	 * Lock shared with every pod thread: the main loop waits on it between polls, and pod threads
	 * notifyAll on it after each log pull, so a finished log stream triggers an early re-poll of
	 * the pod list.
	 */
	private final Object logRetrievingChange = new Object();
	/**
	 * Pod name to its log thread; a concurrent map because pod threads (podIsKnown) and
	 * getKubectlDescribes read it while the main loop adds and removes entries.
	 */
	private final Map<String, PodMonitorThread> pods = Maps.newConcurrentMap();

	/**
	 * Writes the raw line to the logger, then the form "[<time>] [k8s] <line>" to the setup log
	 * and the log tail; a failing setup log only produces a warning, and the tail still gets the
	 * line.
	 */
	public void logLine(String line) {
		logger.info(line);
		String now = dateFormat.format(Instant.now());
		String lineWithTimestampAndContext = "[" + now + "] " + "[k8s] " + line;
		try {
			setupLog.handle(lineWithTimestampAndContext, false);
		} catch (IOException e) {
			logger.warn("Unable to log to rotating file", e);
		}
		smartLogTailBuilder.appendLine(lineWithTimestampAndContext);
	}

	@Override
	public void run() {
		logger.info("Start monitoring deployment " + deploymentName);
		// Increases for every pod thread started during the run and is never reused, so each pod
		// gets a distinct "[backend-N] " prefix in the backend log.
		int podNumber = 1;
		// Label shown until the first pod listing with items; after that it is replaced by one
		// with per-status counts, or cleared.
		Closeable state = stateLabelAggregator.startWaitingOn("Waiting for pods in deployment");
		try {
			while (keepLooping) {
				try {
					// Lists deployments carrying this execution's label, by name only; empty
					// output means the deployment is gone, and returning runs the finally block
					// that kills all pod threads.
					ProcessBuilder pollDeploymentProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, 
							"get", "deployments", "-o", "name", "-l", "daltetra.com/dku-execution-id=" + executionId));
					pollDeploymentProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
					pollDeploymentProcessBuilder.directory(tmpDir);
					logLine("Polling deployment status: " + Joiner.on(" ").join(pollDeploymentProcessBuilder.command()));
					RegularProcess pollDeploymentProcess = new RegularProcess(pollDeploymentProcessBuilder, tmpDir);
					pollDeploymentProcess.setChattiness(Chattiness.SILENT);
					pollDeploymentProcess.start();
					ByteCollectingSubscription outputCollector = new ByteCollectingSubscription();
					// Stdout is kept in memory to test for emptiness; stderr goes to the logger at
					// WARN, the setup log and the tail.
					ExecOutputConsumer pollDeploymentEoc = new ExecOutputConsumer()
							.withOutputConsumer(outputCollector)
							.withErrorConsumer(new LoggingLineSubscription(logger, Level.WARN))
							.withErrorConsumer(setupLog)
							.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
							.withTimestamps(true)
							.withLineContext("[k8s] ");
					pollDeploymentEoc.start(pollDeploymentProcess.getInputStream(), pollDeploymentProcess.getErrorStream(), null);
					// A non-zero exit throws, and the outer catch only logs it, so the rest of
					// this pass is skipped and the loop backs off and polls again.
					int rv = pollDeploymentProcess.waitFor();
					if (rv != 0) {
						throw new Exception("Unable to get status of deployment " + deploymentName);
					}
					pollDeploymentEoc.finish();
					String found = new String(outputCollector.getCollected());
					if (StringUtils.isBlank(found)) {
						logLine("Deployment disappeared");
						return;
					} else {
						logLine("Deployment found is " + found);
					}

					JsonObject obj = getPodList();
					if (obj.has("items")) {
						PodStatusesSummary podStatuses = KubernetesExecUtils.getPodStatusesCount(obj);
						for (String msg: podStatuses.errors) {
							logLine(msg);
						}
						// State is non-null only on the first listing or while too few pods were
						// running last time; once running pods reach initialReplicas, state stays
						// null and this block, including the failure check, is skipped for the
						// rest of the run.
						if (state != null) {
							state.close();
							state = null;
							int runningCount = podStatuses.getRunningCount();
						  	int failingCount = podStatuses.errors.size();
						  	if (runningCount < initialReplicas) {
						  		// A byStatus map of Running to one pod and Pending to two pods
						  		// gives "Running*1, Pending*2".
						  		String counts = podStatuses.byStatus.entrySet().stream().map(e1 -> e1.getKey() + "*" + e1.getValue().size()).collect(Collectors.joining(", "));
								state = stateLabelAggregator.startWaitingOn("Waiting for pods in deployment (" + counts +  ")");
							}
						  	// With 2 replicas, 2 errors trigger this; the throw only aborts the
						  	// current pass, because the outer catch logs it and the loop keeps
						  	// polling.
						  	if (failingCount >= initialReplicas) {
						  		throw new Exception("All pods failed to start");
						  	}
						}
					}

					// Maps each pod name to its status.phase, or to null when no phase is
					// reported; items without metadata.name are skipped.
					Map<String, String> podPhases = Maps.newHashMap();
					if (obj.has("items")) {
						JsonArray podList = obj.getAsJsonArray("items");
						for (JsonElement e: podList) {
							JsonObject podObj = (JsonObject) e;
							if (podObj.has("metadata")) {
								if (podObj.getAsJsonObject("metadata").has("name")) {
									String podId = podObj.getAsJsonObject("metadata").get("name").getAsString();
									String podPhase = null;
									if (podObj.has("status")) {
										if (podObj.getAsJsonObject("status").has("phase")) {
											podPhase = podObj.getAsJsonObject("status").get("phase").getAsString();
										}
									}
									podPhases.put(podId, podPhase);
								}
							}
						}
					}

					Set<String> podIds = podPhases.keySet();
					logLine("Pod list is " + Joiner.on(", ").join(podIds));

					// A copied snapshot, so the difference views below stay fixed while the loops
					// change the map.
					Set<String> existing = Sets.newHashSet(pods.keySet());
					Sets.SetView<String> deadPods = Sets.difference(existing, podIds); // in existing but not in new list
					Sets.SetView<String> newPods = Sets.difference(podIds, existing); // in new list but not in existing

					// Removing the entry before killing makes podIsKnown false for that pod's
					// thread, so isPodDead reports it as dead.
					for (String pod: deadPods) {
						logLine("Pod " + pod + " died");
						PodMonitorThread t = pods.remove(pod);
						t.kill();
					}

					for (String pod: newPods) {
						logLine("Pod " + pod + " arrived");
						// Each new pod takes the next number from podNumber.
						PodMonitorThread t = new PodMonitorThread(pod, logRetrievingChange, this, podNumber++);
						pods.put(pod, t);
						t.start();
					}
					
					// Phases are pushed on every pass so pod threads can notice Succeeded or
					// Failed and make their last pull.
					for (String pod: podIds) {
						PodMonitorThread podThread = pods.get(pod);
						if (podThread != null) {
							podThread.setPodPhase(podPhases.get(pod));
						}
					}
				} catch (Exception e) {
					logger.warn("Deployment watching failed", e);
				}
				try {
					// wait releases the lock, which lets pod threads take it and notify; a notify
					// or an interrupt from kill() ends the wait before the back-off delay runs
					// out.
					synchronized(logRetrievingChange) {
						long waitMillis = backOff.nextBackOffMillis();
						// A negative delay means the back-off strategy is exhausted, so the
						// monitor stops instead of polling again.
						if (waitMillis < 0) {
							logger.warn("Maximum waiting time reached for deployment monitor, stopping current");
							keepLooping = false;
							return;
						}

						logger.info("Will wait " + waitMillis + " ms");
						logRetrievingChange.wait(waitMillis);
					}
				} catch (InterruptedException e) {
					// The interrupt flag is set again so later code can see it; the loop condition
					// then decides whether to go on.
					Thread.currentThread().interrupt();
					logger.warn("Interrupted in deployment monitor loop (wait)", e);
				}
			}
		} finally {
			// Kills each pod thread still tracked (removed ones were killed when they left the
			// map) and closes any open label; each kill is guarded so that one failure does not
			// stop the rest.
			for (Entry<String, PodMonitorThread> e: pods.entrySet()) {
				try {
					e.getValue().kill();
				} catch (Throwable t) {
					logger.error("Failed to kill deployment monitor thread", t);
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (IOException ioe) {
					logger.warn("Failed to close wait state", ioe);
				}
			}
		}
	}

	/**
	 * Read by pod threads; returns false once the main loop has removed the pod.
	 */
	boolean podIsKnown(String podId) {
		return pods.containsKey(podId);
	}

	/**
	 * Clears the flag and interrupts any wait or sleep, so the loop ends, then stops the rollout
	 * monitor if doRollout created one.
	 */
	public void kill() {
		keepLooping = false;
		interrupt();
		if (deploymentRolloutMonitorThread != null) {
			deploymentRolloutMonitorThread.kill();
		}
	}

	/**
	 * Follows one pod's logs with repeated kubectl logs -f pulls, each reaching back a little past
	 * the previous one, until the pod is dead and has been pulled once more.
	 */
	private class PodMonitorThread extends Thread {
		private final String podId;
		private final Object logRetrievingChange;
		private final DeploymentMonitorThread parent;
		private final int podNumber;

		/**
		 * Volatile because kill() and setPodPhase run on the main monitor thread while this thread
		 * reads the values.
		 */
		private volatile boolean keepLooping = true;
		private volatile String podPhase = null;
		/**
		 * Set after a pull that began once the pod was already dead; this ends the loop, and lines
		 * written just before death are still fetched.
		 */
		private boolean polledAfterDeath = false;

		public PodMonitorThread(String podId, Object logRetrievingChange, DeploymentMonitorThread parent, int podNumber) {
			this.podId = podId;
			this.logRetrievingChange = logRetrievingChange;
			this.parent = parent;
			this.podNumber = podNumber;
			// Strips the deployment name and one leading and one trailing dash; deployment "web"
			// and pod "web-5d9f-abc12" give "5d9f-abc12".
			String podShortId = podId.replace(deploymentName, "");
			if (podShortId.startsWith("-")) {
				podShortId = podShortId.substring(1);
			}
			if (podShortId.endsWith("-")) {
				podShortId = podShortId.substring(0, podShortId.length()-1);
			}
			this.setName("K8SDeplMonitor-" + executionId + "-Pod-" + podShortId + "-" + getId());
		}

		public void kill() {
			keepLooping = false;
			interrupt();
		}

		public void setPodPhase(String phase) {
			this.podPhase = phase;
		}

		/**
		 * Dead when the parent no longer tracks the pod or its phase is Succeeded or Failed, in
		 * any case; a null phase counts as alive.
		 */
		private boolean isPodDead() {
			if (!parent.podIsKnown(podId)) {
				logger.warn("Pod thread for " + podId + " not known by parent anymore (keepLooping=" + keepLooping + ")");
				return true;
			}
			return "succeeded".equalsIgnoreCase(podPhase) || "failed".equalsIgnoreCase(podPhase);
		}

		@Override
		public void run() {
			long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
			logLine("Start retrieving logs for pod " + podId);
			// Null on the first pull, so the whole log is fetched; later pulls are limited with
			// --since.
			Long lastLogEnd = null;
			while (keepLooping && !polledAfterDeath) {
				try {
					logger.debug("Starting to grab logs of " + podId);
					// Deadness is read before the pull, so the pull that ends the loop always
					// starts after death was seen and catches the pod's final output.
					boolean podWasDead = isPodDead();
					lastLogEnd = grabPodLogs(podId, true, lastLogEnd, podNumber);
					if (podWasDead) {
						logLine("Pod is finished, not expecting logs anymore");
						polledAfterDeath  = true;
					}
				} catch (Exception e) {
					logger.warn("Pod log retrieval failed", e);
				} finally {
					logger.debug("Done grabbing logs of " + podId);
				}
				// Wakes the main loop so it lists pods again at once, for example to pick up the
				// phase of a pod whose stream just ended.
				synchronized (logRetrievingChange) {
					logRetrievingChange.notifyAll();
				}
				try {
					// A kill() during the sleep interrupts it, and the loop then ends because
					// keepLooping is false.
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.warn("Interrupted in port forwarder loop", e);
				}
			}
			logLine("Done retrieving logs for pod " + podId);
		}
	}

	/**
	 * Supplied by the caller; the rollout watch process is added to it so killRunningProcesses can
	 * end that process from the error-file listener or from the rollout monitor.
	 */
	public interface RunningProcessList {
		void addRunning(RegularProcess process);
		void removeRunning(RegularProcess process);
		List<RegularProcess> getRunning();
		void killRunningProcesses();
	}

	/**
	 * start launches the follow-up and waitFor blocks until it is done, returning 0 for a
	 * successful rollout and non-zero otherwise.
	 */
	interface RolloutFollower {
		void start() throws IOException, InterruptedException;
		int waitFor() throws IOException, InterruptedException;
	}
	
	/**
	 * Runs kubectl get pods -o json for this execution's label; a non-zero exit throws, and
	 * otherwise finish is called before the collected stdout is parsed. Used by the main loop, the
	 * rollout monitor and grabPodsLogs.
	 */
	public JsonObject getPodList() throws Exception {
		ProcessBuilder listPodsProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey,
				containerConfig, false, "get", "pods", "-o", "json", "-l", "daltetra.com/dku-execution-id=" + executionId));
		listPodsProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
		listPodsProcessBuilder.directory(tmpDir);
		logLine("Listing pods: " + Joiner.on(" ").join(listPodsProcessBuilder.command()));
		RegularProcess listPodsProcess = new RegularProcess(listPodsProcessBuilder, tmpDir);
		listPodsProcess.setChattiness(Chattiness.SILENT);
		listPodsProcess.start();
		ByteCollectingSubscription podsOutputCollector = new ByteCollectingSubscription();
		ExecOutputConsumer listPodsEoc = new ExecOutputConsumer()
				.withOutputConsumer(podsOutputCollector)
				.withErrorConsumer(new LoggingLineSubscription(logger, Level.WARN))
				.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
				.withErrorConsumer(setupLog)
				.withTimestamps(true)
				.withLineContext("[k8s] ");
		listPodsEoc.start(listPodsProcess.getInputStream(), listPodsProcess.getErrorStream(), null);
		int podsRv = listPodsProcess.waitFor();
		if (podsRv != 0) {
			throw new Exception("Unable to get pods of deployment " + deploymentName);
		}
		listPodsEoc.finish();
		JsonObject obj = JSON.parse(new ByteArrayInputStream(podsOutputCollector.getCollected()), JsonObject.class);
		logger.trace(() -> "Pods JSON: " + JSON.prettyLog(obj));
		return obj;
	}

	/**
	 * Builds "logs [-f] pods/<id> -c c [--since=Nms]", sends stdout and stderr to the backend log
	 * and the tail under "[backend-N] ", and only warns on a non-zero exit; the returned end time
	 * becomes the next lastLogEnd.
	 */
	private long grabPodLogs(String podId, boolean stream, Long lastLogEnd, int podNumber) throws Exception {
		List<String> kcommand = Lists.newArrayList("logs");
		if (stream) {
			kcommand.add("-f");
		}
		kcommand.addAll(Lists.newArrayList("pods/" + podId, "-c", "c"));

		String[] podLogCommand = KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, kcommand.toArray(new String[0]));
		List<String> podlogCommandWithSince = Lists.newArrayList(Arrays.asList(podLogCommand));
		if (lastLogEnd != null) {
			// If the last pull ended 5000 ms ago this gives --since=6000ms; max(0, ...) keeps a
			// clock that moved backward from giving a negative window, and the extra second can
			// repeat a few lines.
			long sinceLast = Math.max(0, System.currentTimeMillis() - lastLogEnd) + 1000; // Add 1 sec of overlap with the previous poll
			podlogCommandWithSince.add("--since=" + sinceLast + "ms");	
		}
		ProcessBuilder logProcessBuilder = new ProcessBuilder(podlogCommandWithSince.toArray(new String[0]));
		logProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
		logProcessBuilder.directory(tmpDir);
		logLine("Polling pod logs: " + Joiner.on(" ").join(logProcessBuilder.command()));
		RegularProcess logProcess = new RegularProcess(logProcessBuilder, tmpDir);
		logProcess.setChattiness(Chattiness.SILENT);
		logProcess.start();
		ExecOutputConsumer logProcessEoc = new ExecOutputConsumer()
				.withErrorConsumer(new LoggingLineSubscription(logger, Level.WARN))
				.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
				.withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
				.withOutputConsumer(backendLog)
				.withErrorConsumer(backendLog)
				.withTimestamps(true)
				.withLineContext("[backend-" + podNumber + "] ");
		logProcessEoc.start(logProcess.getInputStream(), logProcess.getErrorStream(), null);
		int lrv = logProcess.waitFor();
		if (lrv != 0) {
			logger.warn("Unable to get logs of pod " + podId);
		} else {
			logger.debug("Pod " + podId + " log streaming finished successfully");
		}
		// Taken after the process exits, so the next --since window starts when this stream ended.
		long logEnd = System.currentTimeMillis();
		logProcessEoc.finish();
		return logEnd;
	}

	/**
	 * One-shot, non-streaming pull of every pod in the summary, numbered 1, 2, ... in the order of
	 * byStatus; any failure is logged as an error rather than thrown.
	 */
	public void grabPodsLogs() {
		try {
			JsonObject obj = getPodList();
			PodStatusesSummary podStatuses = KubernetesExecUtils.getPodStatusesCount(obj);
			logger.info("Pod statuses are " + JSON.log(podStatuses));
			int podNumber = 1;
			for (List<String> podIdList: podStatuses.byStatus.values()) {
				for (String podId: podIdList) {
					grabPodLogs(podId, false, null, podNumber++);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to get logs of pods before killing deployment", e);
		}
	}

	/**
	 * Runs kubectl rollout status on the deployment as a child process and copies its output to
	 * the setup log and the tail.
	 */
	class RolloutStatusWithWatch implements RolloutFollower {
		ExecOutputConsumer rolloutEoc;
		RegularProcess rolloutProcess;

		@Override
		public void start() throws IOException, InterruptedException {
			logger.info("Monitor deployment rollout with watch");
			ProcessBuilder rolloutProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey,
					containerConfig, true, "rollout", "status", "deployment/" + deploymentName));
			rolloutProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
			rolloutProcessBuilder.directory(tmpDir);
			logLine("Rollout deployment " + Joiner.on(" ").join(rolloutProcessBuilder.command()));
			rolloutProcess = new RegularProcess(rolloutProcessBuilder, tmpDir);
			rolloutEoc = new ExecOutputConsumer()
					.withTimestamps(true)
					.withLineContext("[k8s] ")
					.withOutputConsumer(setupLog)
					.withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
					.withErrorConsumer(setupLog)
					.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder));
			// Registered before start so that killRunningProcesses can end the watch as soon as it
			// runs.
			runningProcessList.addRunning(rolloutProcess);
			rolloutProcess.start();
			rolloutEoc.start(rolloutProcess.getInputStream(), rolloutProcess.getErrorStream(), null);
		}

		@Override
		public int waitFor() throws IOException, InterruptedException {
			// The process leaves the running list before its output consumer is finished.
			int rv = rolloutProcess.waitFor();
			runningProcessList.removeRunning(rolloutProcess);
			rolloutEoc.finish();
			return rv;
		}
	}

	/**
	 * Runs the helper's rollout wait and maps the result to an exit code: 1 when an exception is
	 * returned or thrown, otherwise 0; join in the caller makes returnValue visible.
	 */
	class RolloutStatusWithoutWatchThread extends Thread {
		int returnValue = 0;
		@Override
		public void run() {
			try {
				Exception e = KubernetesExecUtils.waitForDeploymentRollout(authCtx, projectKey, deploymentName, containerConfig);
				returnValue = (e == null ? 0 : 1);
			} catch (Exception e) {
				logger.error("Failed to rollout deployment " + deploymentName, e);
				returnValue = 1;
			}
		}
	}

	/**
	 * Runs the wait on its own thread; the aborter hook interrupts that thread if the execution is
	 * aborted, and the hook is closed once the thread has been joined.
	 */
	class RolloutStatusWithoutWatch implements RolloutFollower {
		RolloutStatusWithoutWatchThread thread = new RolloutStatusWithoutWatchThread();
		private FutureAborter.AutoCloseableAbortHook abortHook;

		@Override
		public void start() throws IOException, InterruptedException {
			logger.info("Monitor deployment rollout without watch");
			abortHook = FutureAborter.pushAutoCloseableHook(() -> {
				thread.interrupt();
			});
			thread.start();
		}

		@Override
		public int waitFor() throws InterruptedException {
			thread.join();
			abortHook.close();
			return thread.returnValue;
		}
	}

	/**
	 * Order matters: label, start follower, install the upload listener, start the rollout
	 * monitor, wait, stop the monitor, clear the listener. An error file makes this return
	 * normally after dumping pod logs; any other non-zero result describes the pods, dumps their
	 * logs and throws. The label is closed in finally.
	 */
	public void doRollout() throws Exception {
		Closeable state = stateLabelAggregator.startWaitingOn("Waiting for deployment rollout");
		try {
			RolloutFollower rolloutFollower;
			if (DKUApp.getParams().getBoolParam("dku.k8s.rollout.useWatch", true)) {
				rolloutFollower = new RolloutStatusWithWatch();
			} else {
				rolloutFollower = new RolloutStatusWithoutWatch();
			}
			rolloutFollower.start();
			// An uploaded error.json kills the registered processes, which ends a watching rollout
			// process so waitFor returns.
			RemoteRunsRegistry.get(executionId).uploadListener = new RemoteFileUploadListener() {
				@Override
				public void notifyUpload(String path) {
					if ("error.json".equals(path)) {
						runningProcessList.killRunningProcesses();
					}
				}
			};
			// Kills the registered processes once pod errors reach initialReplicas, ending the
			// rollout wait early.
			deploymentRolloutMonitorThread = new DeploymentRolloutMonitorThread();
			deploymentRolloutMonitorThread.start();
			int rv = rolloutFollower.waitFor();
			deploymentRolloutMonitorThread.kill();
			RemoteRunsRegistry.get(executionId).uploadListener = null;
			// Checked before rv, because killing the watch for an error file also gives a non-zero
			// exit code; in that case the error file, not the rollout, is what gets reported.
			if (new File(tmpDir, "error.json").exists()) {
				logger.info("Rollout was killed by the uploading of an error file");
				grabPodsLogs();
				return;
			}
			// Describe and log dumps each have their own catch, so one failing does not skip the
			// other, and the final throw happens in every case.
			if (rv != 0) {
				try {
					logger.info("Describing pods of deployment " + deploymentName);
					ProcessBuilder describePodsProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx,
							projectKey, containerConfig, false, "describe", "pods", "-l", "daltetra.com/dku-execution-id=" + executionId));

					describePodsProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
					describePodsProcessBuilder.directory(tmpDir);
					logLine("Describe pods " + Joiner.on(" ").join(describePodsProcessBuilder.command()));
					RegularProcess describePodsProcess = new RegularProcess(describePodsProcessBuilder, tmpDir);
					describePodsProcess.start();
					ExecOutputConsumer describePodsEoc = new ExecOutputConsumer()
							.withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
							.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
							.withOutputConsumer(setupLog)
							.withErrorConsumer(setupLog)
							.withTimestamps(true)
							.withLineContext("[k8s] ");
					describePodsEoc.start(describePodsProcess.getInputStream(), describePodsProcess.getErrorStream(), null);
					int podsRv = describePodsProcess.waitFor();
					if (podsRv != 0) {
						throw new Exception("Unable to describe pods of deployment " + deploymentName);
					}
					describePodsEoc.finish();
				} catch (Exception e) {
					logger.warn("Unable to describe pods", e);
				}
				try {
					logger.info("Grabbing logs of pods of deployment " + deploymentName);
					// Fetches the logs of every labelled pod in one call, so lines get the plain
					// "[backend] " prefix without a pod number.
					ProcessBuilder logPodsProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx,
							projectKey, containerConfig, false, "logs", "-l", "daltetra.com/dku-execution-id=" + executionId, "-c", "c"));

					logPodsProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
					logPodsProcessBuilder.directory(tmpDir);
					logLine("Log pods " + Joiner.on(" ").join(logPodsProcessBuilder.command()));
					RegularProcess logPodsProcess = new RegularProcess(logPodsProcessBuilder, tmpDir);
					logPodsProcess.start();
					ExecOutputConsumer logPodsEoc = new ExecOutputConsumer()
							.withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
							.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
							.withOutputConsumer(setupLog)
							.withErrorConsumer(setupLog)
							.withTimestamps(true)
							.withLineContext("[backend] ");
					logPodsEoc.start(logPodsProcess.getInputStream(), logPodsProcess.getErrorStream(), null);
					int podsRv = logPodsProcess.waitFor();
					if (podsRv != 0) {
						throw new Exception("Unable to log pods of deployment " + deploymentName);
					}
					logPodsEoc.finish();

				} catch (Exception e) {
					logger.warn("Unable to log pods", e);
				}
				throw new Exception("Unable to rollout deployment " + deploymentName);
			}
		} finally {
			state.close();
		}
	}

	/**
	 * Polls the pod list every webapps polling period and, once pod errors reach initialReplicas,
	 * kills the registered processes and stops.
	 */
	private class DeploymentRolloutMonitorThread extends Thread {
		private boolean keepLooping = true;

		public void run() {
			long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
			logger.info("Start monitoring deployment rollout " + deploymentName);
			while (keepLooping) {
				try {
					JsonObject obj = getPodList();
					if (obj.has("items")) {
						PodStatusesSummary podStatuses = KubernetesExecUtils.getPodStatusesCount(obj);
						int failingCount = podStatuses.errors.size();
						if (failingCount >= initialReplicas) {
							runningProcessList.killRunningProcesses();
							return;
						}
					}
				} catch (Exception e) {
					logger.warn("Deployment rollout watching failed", e);
				}
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					// An interrupt from kill() ends the sleep early; the loop then checks
					// keepLooping again.
					logger.warn("Deployment rollout watching interrupted");
				}
			}
		}

		/**
		 * Only the first call interrupts; later calls do nothing.
		 */
		public void kill() {
			if (keepLooping) {
				keepLooping = false;
				interrupt();
			}
		}
	}

	/**
	 * Holder for one describe result: the kubectl type, the object name, and the describe text or
	 * error message.
	 */
	public static class DeployedKubectlObject {
		public String type;
		public String name;
		public String describe;
	}

	/**
	 * Describes by name, or by this execution's label when the name is blank; any failure returns
	 * the exception message chain instead of throwing, so the caller still gets text for every
	 * object.
	 */
	private String doKubectlDescribe(String type, String name) {
		List<String> command = Lists.newArrayList("describe", type);
		if (StringUtils.isNotBlank(name)) {
			command.add(name);
		} else {
			command.add("-l");
			command.add("daltetra.com/dku-execution-id=" + executionId);
		}
		try {
			ProcessBuilder describeProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx,
					projectKey, containerConfig, false, command.toArray(new String[0])));
			describeProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
			describeProcessBuilder.directory(tmpDir);
			logger.info("Describe " + Joiner.on(" ").join(describeProcessBuilder.command()));
			RegularProcess describeProcess = new RegularProcess(describeProcessBuilder, tmpDir);
			describeProcess.start();
			ByteCollectingSubscription outputCollector = new ByteCollectingSubscription();
			ExecOutputConsumer describeEoc = new ExecOutputConsumer()
					.withOutputConsumer(outputCollector)
					.withErrorConsumer(new LoggingLineSubscription(Level.INFO));
			describeEoc.start(describeProcess.getInputStream(), describeProcess.getErrorStream(), null);
			int rv = describeProcess.waitFor();
			if (rv != 0) {
				throw new Exception("Unable to get status of deployment " + deploymentName);
			}
			describeEoc.finish();
			return new String(outputCollector.getCollected());
		} catch (Exception e) {
			logger.error("Failed to describe " + type + "/" + name, e);
			return ExceptionUtils.getMessageWithCauses(e);
		}
	}

	/**
	 * Deployment first, then each tracked pod in turn, every one running its own kubectl describe;
	 * the pod names are copied first because the main loop may change the map meanwhile.
	 */
	public List<DeployedKubectlObject> getKubectlDescribes() {
		DeployedKubectlObject deployment = new DeployedKubectlObject();
		deployment.type = "deployment";
		deployment.name = deploymentName;
		deployment.describe = doKubectlDescribe(deployment.type, deployment.name);
		ArrayList<DeployedKubectlObject> ret = Lists.newArrayList(deployment);
		List<String> podNames = Lists.newArrayList(pods.keySet());
		for (String podName: podNames) {
			DeployedKubectlObject pod = new DeployedKubectlObject();
			pod.type = "pod";
			pod.name = podName;
			pod.describe = doKubectlDescribe(pod.type, pod.name);
			ret.add(pod);
		}
		return ret;
	}

	/**
	 * One logger for the class, used by the monitor and by all of its inner threads.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.k8s.deployment");
}
