/*
 * Exposes a Kubernetes webapp or API deployer on local ports by running kubectl port-forward,
 * either to each running pod matched by the selectors or, when useService is set, to a ClusterIP
 * service built from a generated YAML file. META describes the parameters and builds a handler.
 * The handler's init writes the service file, start applies it and launches a watching thread, and
 * cleanup stops the forwards and deletes the service. Status is kept in memory and mirrored to a
 * JSON status file in tmpDir, and a start file records which watcher thread is the latest. Both
 * files are read and written under a lock on PortForwardExposition.class, so a handler without its
 * own thread can still report or stop forwards recorded by another. Pod forwards register their
 * endpoints with the endpoint consumer when they start and deregister them when they stop.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class PortForwardExposition {
	/**
	 * Registered description of the "port_forward" exposition: its parameter form, its start wait,
	 * the container and exposable kinds it accepts, and the factory for its handler.
	 */
	public static final ExpositionMeta META = new ExpositionMeta() {
		@Override
		public String getType() {
			return "port_forward";
		}

		@Override
		public Class<? extends ExpositionParams> getParamsClass() {
			return PortForwardExpositionParams.class;
		}

		@Override
		public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
			final ParamDesc useService = new ParamDesc();
			useService.type = ParamDesc.Type.BOOLEAN;
			useService.name = "useService";
			useService.label = "Use service";
			useService.description = "Use a ClusterIP service in front of the pods rather than to connecting to the pods directly";
			useService.defaultValue = false;

			final ParamDesc serviceAnnotations = new ParamDesc();
			serviceAnnotations.type = ParamDesc.Type.KEY_VALUE_LIST;
			serviceAnnotations.name = "serviceAnnotations";
			serviceAnnotations.label = "Service annotations";
			// The annotations field's visibility is tied to the useService value, because
			// annotations are only applied to the service.
			serviceAnnotations.visibilityCondition = "model.useService";

			return new ExpositionDesc().withType(getType()).withMeta(new DkuComponentMetadata("Port forwarding", "Forward to the pod using kubectl", null, null)).withParam(useService).withParam(serviceAnnotations);
		}

		@Override
		public long getMaxStartWait(AuthCtx authCtx) {
			return 60_000;
		}

		@Override
		public boolean handles(ContainerExecRuntimeConfig containerConfig) {
			return containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES;
		}

		@Override
		public boolean handles(ContainerExecRuntimeConfig.Container containerType) {
			return containerType == ContainerExecRuntimeConfig.Container.KUBERNETES;
		}

		@Override
		public boolean handles(Exposables.ExposableKind kind) {
			// Only webapp and API deployer exposables accept this exposition; every other kind is
			// rejected.
			return kind == Exposables.ExposableKind.WEBAPP || kind == Exposables.ExposableKind.API_DEPLOYER;
		}

		@Override
		public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
			PortForwardExpositionParams params = exposition.getParamsAs(PortForwardExpositionParams.class);
			return new PortForwardExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
		}

		@Override
		public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
			PortForwardExpositionParams params = exposition.getParamsAs(PortForwardExpositionParams.class);
			// Only annotations are expanded in place, so the handler later sees resolved keys and
			// values. The useService boolean has nothing to expand.
			for (ExpositionParams.Annotation annotation : params.serviceAnnotations) {
				annotation.expandParametersInPlace(vc);
			}
		}
	};
	private static final DKULogger logger = DKULogger.getLogger("dku.k8s.pfexpose");

	public static class PortForwardExpositionParams implements ExpositionParams {
		public boolean useService = false;
		public List<Annotation> serviceAnnotations = Lists.newArrayList();
	}

	private static class PortForwardExpositionHandler extends AbstractKubernetesExpositionHandler {
		private final PortForwardExpositionParams params;

		/**
		 * Assigned only in service mode, where it equals exposedPort; in pod mode it keeps its
		 * default 0.
		 */
		private int port;
		private PortForwardUtils.PortForwardsOverseer portForwarderThread;
		private DKUtils.SmartLogTailBuilder smartLogTailBuilder;
		/**
		 * Replaced on each start and handed to the watcher thread, which adds endpoints and pids
		 * to it.
		 */
		private ExpositionHandler.ExpositionStatus status = new ExpositionHandler.ExpositionStatus();
		/**
		 * Set by cleanup; from then on getStatus returns an empty status.
		 */
		private boolean closed;
		/**
		 * The kubectl "-f <path>" argument pair, non-null only after init ran with useService;
		 * cleanup uses null to skip service deletion.
		 */
		private List<String> serviceFiles;

		PortForwardExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, PortForwardExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
			super(authCtx, projectKey, containerConfig, endpointConsumer);
			this.params = params;
		}

		@Override
		public void init(Exposables.Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
			super.init(exposable, stateLabelAggregator);
			if (params.useService) {
				logger.info("Use a ClusterIP service");
				// Copies the base annotations, then overlays the user ones, so a user key replaces
				// a base key with the same name. Blank keys are skipped and blank values become
				// "", e.g. from "a", to "  " gives "a": "".
				Map<String, String> serviceAnnotations = new HashMap<>(annotations);
				for (ExpositionParams.Annotation kv : params.serviceAnnotations) {
					if (StringUtils.isNotBlank(kv.from)) {
						serviceAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
					}
				}
				// The service port equals the target port, so with exposedPort 8080 the snippet
				// reads port: 8080, targetPort: 8080.
				this.port = exposedPort;

				// The file name carries executionId, so handlers with different execution ids in
				// the same tmpDir write separate service specs.
				File serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");
				String serviceSnippet = String.format("  type: ClusterIP\n  ports:\n  - port: %d\n    targetPort: %d\n    protocol: TCP", port, exposedPort);
				String serviceDesc = KubernetesExecUtils.getServiceConf(namePrefix, executionId, serviceSnippet, labels, serviceAnnotations, selectors);
				logger.trace(() -> "service=\n" + serviceDesc);
				DKUFileUtils.writeFileUTF8(serviceFile, serviceDesc);
				serviceFiles = Lists.newArrayList("-f", serviceFile.getAbsolutePath());
			}
		}

		private File getStatusFile() {
			// Keyed by exposedPort only, so any handler sharing tmpDir and port reads and writes
			// the same status; getStatus and cleanup rely on this to find state written by another
			// instance.
			return new File(tmpDir, "port-forward-" + exposedPort + "-status.json");
		}
		
		private File getStartFile() {
			// Holds the start timestamp of the latest watcher thread, or -1 once cleanup has
			// stopped forwarding without a local thread.
			return new File(tmpDir, "port-forward-" + exposedPort + "-start.json");
		}


		@Override
		public void cleanup() {
			// Set first, so a concurrent getStatus already returns an empty status while the
			// forwards are being torn down.
			closed = true;
			KubernetesObjectWatchingThread.invalidateStartFileIfExists(tmpDir, Integer.toString(exposedPort));
			if (portForwarderThread != null) {
				portForwarderThread.kill();
			} else {
				// No local thread, e.g. start never ran here. Writing -1 makes a running watcher's
				// isStillLatest comparison fail unless its start value was -1. The recorded pids
				// are then killed.
				Set<Integer> pids = new HashSet<>();
				synchronized (PortForwardExposition.class) {
					try {
						FileUtils.writeStringToFile(getStartFile(), Long.toString(-1L), StandardCharsets.UTF_8);
					} catch (IOException e) {
						logger.warn("Failed to write thread stop flag: " + ExceptionUtils.getMessageWithCauses(e));
					}
					// collect the port-forward pids recorded in the status file
					try {
						ExpositionHandler.ExpositionStatus status = JSON.parseFile(getStatusFile(), ExpositionHandler.ExpositionStatus.class);
						if (status.raw != null) {
							for (String objectId : status.raw.keySet()) {
								// raw maps each object id to the pid stored by setForwardPid. The
								// pids are collected under the lock but killed after it is
								// released.
								pids.add(status.raw.getAsJsonPrimitive(objectId).getAsInt());
							}
						}
					} catch (IOException e) {
						logger.warn("Failed to read old status: " + ExceptionUtils.getMessageWithCauses(e));
					}
				}
				for (int pid : pids) {
					logger.info("Kill old port-forward (if still present) " + pid);
					DKUtils.evilKill(pid);
				}
			}

			if (serviceFiles != null) {
				logger.info("Remove ClusterIP service");
				try {
					KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, serviceFiles.toArray(new String[0]));
				} catch (IOException e) {
					logger.error("Could not stop Kubernetes service", e);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for callers; cleanup still returns normally
					// instead of rethrowing.
					Thread.currentThread().interrupt();
					logger.error("Interrupted while stopping Kubernetes service", e);
				}
			}
		}

		@Override
		protected String expositionType() {
			return PortForwardExposition.META.getType();
		}

		@Override
		protected String logLinePrefix() {
			return "[pf-" + exposedPort + "] ";
		}

		@Override
		public void start(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			super.start(expositionLog, smartLogTailBuilder);
			this.expositionLog = expositionLog;
			this.smartLogTailBuilder = smartLogTailBuilder;
			// A fresh status per start, so endpoints from an earlier run are dropped. The same
			// object is then shared with the watcher thread.
			this.status = new ExpositionHandler.ExpositionStatus();
			if (params.useService) {
				// Applies the service file written by init. Output and errors go to both the log
				// tail and the exposition log, prefixed with the port.
				String cmd[] = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, serviceFiles.toArray(new String[0]));
				this.expositionLog.handle("Running ClusterIP " + Joiner.on(" ").join(cmd), false);
				new DKUtils.ExecBuilder().withCwd(tmpDir).withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig)).withArgs(cmd)
						.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
						.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
						.withOutputConsumer(this.expositionLog)
						.withErrorConsumer(this.expositionLog)
						.withCompletionHandler(new DKUtils.SimpleExceptionExecCompletionHandler(Lists.newArrayList(cmd)).withLogTailBuilder(smartLogTailBuilder))
						.withTimestamps(true)
						.withLineContext("[pf-" + exposedPort + "]").exec();
				// Marked healthy as soon as the apply call returns, before any forward is running.
				this.status.isHealthy = true;
				String serviceStatusIdentifier = Integer.toString(exposedPort);
				// The service name namePrefix-service-executionId matches the one
				// getExpectedExposedEndpoint reports for Kubernetes exposables. The status
				// identifier is the exposed port as a string.
				ServicesPortForwarderThread thread = new ServicesPortForwarderThread(namePrefix + "-service-" + executionId, endpointConsumer, status, serviceStatusIdentifier);
				thread.start();
				portForwarderThread = thread;
			} else {
				this.status.isHealthy = true;
				// In pod mode the pod name derived from executionId is passed as the deploymentId
				// that each PodPortForwarderThread hands to its superclass.
				PodsPortForwarderThread thread = new PodsPortForwarderThread(KubernetesExecUtils.getPodName(executionId), endpointConsumer, status);
				thread.start();
				portForwarderThread = thread;
			}
		}

		/**
		 * Does nothing; readiness shows only through the status filled by the watcher threads.
		 */
		@Override
		public void waitReady(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
		}

		@Override
		public ExpositionHandler.ExpositionStatus getStatus(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			// Order of checks: closed gives an empty status; a live local thread gives its
			// in-memory status; otherwise the shared status file, if present, shows a forwarder
			// started by another handler; otherwise the status is empty.
			if (closed) {
				return new ExpositionHandler.ExpositionStatus();
			}
			if (status != null && portForwarderThread != null) {
				return status;
			}

			// Let's check if the port forwarder has already been started somewhere else
			synchronized (PortForwardExposition.class) {
				File f = getStatusFile();
				if (f.exists()) {
					return JSON.parseFile(f, ExpositionHandler.ExpositionStatus.class);
				}
			}

			return new ExpositionHandler.ExpositionStatus();
		}

		@Override
		public ExposedEndpointConsumer.ExposedEndpoint getExpectedExposedEndpoint(Exposables.Exposable exposablePrototype) {
			// Before the real endpoint exists, the host is the concrete service name when known,
			// or the placeholder "${K8S_SERVICE_NAME}" or "${K8S_POD_NAME}". The port is the port
			// field, so in pod mode it is 0.
			if (params.useService) {
				if (exposablePrototype instanceof Exposables.KubernetesExposable) {
					Exposables.KubernetesExposable kubernetesExposable = (Exposables.KubernetesExposable) exposablePrototype;
					return new ExposedEndpointConsumer.ExposedEndpoint(PortForwardExposition.META.getType(), kubernetesExposable.getNamePrefix() + "-service-" + kubernetesExposable.getExecutionId(), null, null, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
				} else {
					//undetermined
					return new ExposedEndpointConsumer.ExposedEndpoint(PortForwardExposition.META.getType(), "${K8S_SERVICE_NAME}", null, null, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
				}
			} else {
				return new ExposedEndpointConsumer.ExposedEndpoint(PortForwardExposition.META.getType(), "${K8S_POD_NAME}", null, null, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
			}
		}

		/**
		 * Keyed by pod id, the same key PodPortForwarderThread returns, so a polled pod and its
		 * forwarder match.
		 */
		private class PodPolled implements KubernetesObjectWatchingThread.KubernetesObjectPolled {
			private final String podId;

			public PodPolled(String podId) {
				super();
				this.podId = podId;
			}

			@Override
			public String key() {
				return podId;
			}
		}

		/**
		 * Polls pods by selector and starts one PodPortForwarderThread per running pod. It
		 * receives their forward, unforward and pid callbacks, and every change rewrites the
		 * shared status file.
		 */
		private class PodsPortForwarderThread extends KubernetesObjectWatchingThread<PodPortForwarderThread, PodPolled> implements PortForwardUtils.PortForwardsOverseer, PortForwardUtils.SinglePortForwardListener {

			private final String deploymentId;
			private final ExposedEndpointConsumer endpointConsumer;
			/**
			 * Pod id to local port, kept so unforward knows which port to deregister.
			 */
			private final Map<String, Integer> ports = Maps.newHashMap();
			private final ExpositionHandler.ExpositionStatus status;

			public PodsPortForwarderThread(String deploymentId, final ExposedEndpointConsumer endpointConsumer, ExpositionHandler.ExpositionStatus status) throws IOException {
				super(PortForwardExpositionHandler.this.authCtx, PortForwardExpositionHandler.this.projectKey, PortForwardExpositionHandler.this.executionId, PortForwardExpositionHandler.this.containerConfig, PortForwardExpositionHandler.this.tmpDir);
				this.deploymentId = deploymentId;
				this.endpointConsumer = endpointConsumer;
				this.status = status;
				setName("K8SPFForwarder-" + PortForwardExpositionHandler.this.executionId + "-" + getId());
				synchronized (PortForwardExposition.class) {
					// Writes the initial, still empty status, so other handlers find a status file
					// from construction on.
					JSON.prettyToFile(status, getStatusFile());
				}
			}

			@Override
			public void forward(final String podId, final int port) throws Exception {
				logger.info("Forwarding of " + podId + " on " + port + " started");
				ports.put(podId, port);
				final ExposedEndpointConsumer.ExposedEndpoint endpoint = new ExposedEndpointConsumer.ExposedEndpoint(PortForwardExposition.META.getType(), podId, null, null, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
				endpointConsumer.registerPort(endpoint);
				status.endpoints.add(endpoint);
				synchronized (PortForwardExposition.class) {
					JSON.prettyToFile(status, getStatusFile());
				}
			}

			@Override
			public void unforward(String podId, final Integer port) throws Exception {
				final Integer removed = ports.remove(podId);
				logger.info("Forwarding of " + podId + " on " + removed + " stopped");
				// A pod with no recorded port is deregistered with port -1. All endpoints whose id
				// equals the pod id are removed from the status, along with its pid entry.
				endpointConsumer.deregisterPort(new ExposedEndpointConsumer.ExposedEndpoint(PortForwardExposition.META.getType(), podId, null, null, removed == null ? -1 : removed, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL));
				List<ExposedEndpointConsumer.ExposedEndpoint> endpointsToRemove = Lists.newArrayList();
				for (ExposedEndpointConsumer.ExposedEndpoint endpoint : status.endpoints) {
					if (StringUtils.equals(podId, endpoint.id)) {
						endpointsToRemove.add(endpoint);
					}
				}
				status.endpoints.removeAll(endpointsToRemove);
				if (status.raw != null && status.raw.has(podId)) {
					status.raw.remove(podId);
				}
				synchronized (PortForwardExposition.class) {
					JSON.prettyToFile(status, getStatusFile());
				}
			}

			@Override
			public void setForwardPid(String podId, int pid) throws IOException {
				// raw is created lazily; addProperty replaces any earlier pid for the same pod.
				if (status.raw == null) {
					status.raw = new JsonObject();
				}
				status.raw.addProperty(podId, pid);

				synchronized (PortForwardExposition.class) {
					JSON.prettyToFile(status, getStatusFile());
				}
			}

			@Override
			protected String[] getKubectlCommand() {
				// Builds the label filter from the selectors, e.g. {app: web, exec: 42} becomes
				// "app=web,exec=42", in the map's iteration order.
				List<String> cliSelectors = selectors.entrySet().stream().map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue())).collect(Collectors.toList());
				String cliSelector = Joiner.on(",").join(cliSelectors);

				return new String[] {"get", "pods", "-o", "json", "-l", cliSelector};
			}

			@Override
			protected void logLine(String line) {
				PortForwardExpositionHandler.this.logLine(line);
			}

			@Override
			protected DKULogger getLogger() {
				return logger;
			}

			@Override
			protected void logProcessErrors(DKUtils.ExecOutputConsumer execOutputConsumer) {
				// Errors from the polling kubectl go to the logger at WARN, the log tail and the
				// exposition log, timestamped and prefixed with the port.
				execOutputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN))
				.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
				.withErrorConsumer(expositionLog)
				.withTimestamps(true)
				.withLineContext("[pf-" + exposedPort + "]");
			}

			@Override
			protected String describe() {
				return "port forwarding";
			}

			@Override
			protected String describe(PodPortForwarderThread object) {
				return object.getObjectDesc();
			}

			@Override
			protected void onStart(long threadStart) {
				// Records this thread's start time so that only the newest watcher passes
				// isStillLatest.
				synchronized (PortForwardExposition.class) {
					try {
						FileUtils.write(getStartFile(), Long.toString(threadStart), StandardCharsets.UTF_8);
					} catch (IOException e) {
						logger.error("Failed to write thread start flag", e);
					}
				}
			}

			@Override
			protected boolean isStillLatest(long threadStart) {
				try {
					// Compares the stored start value with this thread's; a read failure, such as
					// a missing file, counts as not latest.
					long curStart = Long.parseLong(FileUtils.readFileToString(getStartFile(), StandardCharsets.UTF_8));
					return curStart == threadStart;
				} catch (IOException e) {
					logger.error("Failed to read thread start flag", e);
					return false;
				}
			}

			@Override
			protected List<PodPolled> parsePolled(JsonObject listing) {
				KubernetesExecUtils.PodStatusesSummary podStatuses = KubernetesExecUtils.getPodStatusesCount(listing);
				// Only running pods get a forwarder; pending or failed pods are left out of the
				// polled list.
				return podStatuses.getRunningPods().stream().map(podName -> new PodPolled(podName)).toList();
			}

			@Override
			protected PodPortForwarderThread startWatching(PodPolled polled) {
				return new PodPortForwarderThread(polled.podId, this);
			}

			@Override
			protected void stopWatching(PodPortForwarderThread watched) {}
		}

		/**
		 * One forwarder per pod. The parent watcher is passed as both overseer and listener, so
		 * its forward, unforward and setForwardPid receive this thread's events.
		 */
		private class PodPortForwarderThread extends PortForwardUtils.SinglePortForwarderThread implements KubernetesObjectWatchingThread.KubernetesObjectWatched {

			public PodPortForwarderThread(String podId, PodsPortForwarderThread parent) {
				super(PortForwardExpositionHandler.this.executionId, podId, PortForwardExpositionHandler.this.tmpDir, parent, PortForwardExpositionHandler.this, parent.deploymentId);
			}

			@Override
			public String key() {
				return getObjectId();
			}

			@Override
			protected int getTargetPort() {
				return PortForwardExpositionHandler.this.exposedPort;
			}

			@Override
			protected String getObjectDesc() {
				return "pod " + objectId;
			}

			@Override
			protected int getForwardPort() throws IOException {
				// Any free local port at the time of the call; a restarted forward may get a
				// different one.
				return DKUNetUtils.findUnusedPort();
			}

			@Override
			protected ProcessBuilder getKubectlProcessBuilder(int forwardPort) throws IOException, InterruptedException {
				// Runs kubectl port-forward pods/<pod> local:target, e.g. free port 40123 and
				// exposedPort 8080 give "40123:8080".
				ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
					PortForwardExpositionHandler.this.authCtx, PortForwardExpositionHandler.this.projectKey, PortForwardExpositionHandler.this.containerConfig, false,
					"port-forward",
					"pods/" + objectId,
					Integer.toString(forwardPort) + ":" + Integer.toString(PortForwardExpositionHandler.this.exposedPort)));
				// Adds the kubectl environment from the container config to the inherited process
				// environment.
				pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(PortForwardExpositionHandler.this.containerConfig));
				return pb;
			}

		}

	}
}
