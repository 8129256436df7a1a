/*
 * Describes and runs a Kubernetes ClusterIP exposition: META advertises the "cluster_ip" type, its
 * three parameters and the container and exposable kinds it accepts, and builds a
 * ClusterIPExpositionHandler from the stored params. The handler's init writes a service YAML file
 * into the temporary directory, start applies it with kubectl, waitReady polls the service until
 * it has a cluster IP when dssAccess is NONE, and cleanup deletes the service again. When
 * dssAccess is USE_ENDPOINT, start also launches a PodEndpointsThread that shares the handler's
 * status object, and getStatus prefers that status, or a status file on disk, over polling the
 * service.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.autoconfig.ParamDesc.SelectChoice;
import com.daltetra.dip.autoconfig.ParamDesc.Type;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig.Container;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpoint;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpointAvailability;
import com.daltetra.dip.exposition.Exposables.Exposable;
import com.daltetra.dip.exposition.Exposables.ExposableKind;
import com.daltetra.dip.exposition.ExpositionHandler.ExpositionStatus;
import com.daltetra.dip.exposition.ExpositionParams.Annotation;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.ByteCollectingSubscription;
import com.daltetra.dip.utils.DKUtils.ExecBuilder;
import com.daltetra.dip.utils.DKUtils.ExecOutputConsumer;
import com.daltetra.dip.utils.DKUtils.LineSubscriptionAttacher;
import com.daltetra.dip.utils.DKUtils.SimpleExceptionExecCompletionHandler;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.DKUtils.TailerLineSubscription;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Handles exposing a Kubernetes-run backend on a ClusterIP service.
 */
public class ClusterIPExposition {
    public static final ExpositionMeta META = new ExpositionMeta() {

        @Override
        public String getType() {
            return "cluster_ip";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return ClusterIPExpositionParams.class;
        }

        // Builds the form description; the parameter names match the fields of
        // ClusterIPExpositionParams, and the defaults, -1 for port and NONE for dssAccess, match
        // that class's field initialisers.
        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            final ParamDesc serviceAnnotations = new ParamDesc();
            serviceAnnotations.type = Type.KEY_VALUE_LIST;
            serviceAnnotations.name = "serviceAnnotations";
            serviceAnnotations.label = "Service annotations";
            final ParamDesc port = new ParamDesc();
            port.type = Type.INT;
            port.name = "port";
            port.label = "Port";
            // -1 means the service reuses the backend's exposed port, as resolved in the handler's
            // init.
            port.defaultValue = -1;
            final ParamDesc dssAccess = new ParamDesc();
            dssAccess.type = Type.SELECT;
            dssAccess.name = "dssAccess";
            dssAccess.label = "DSS access";
            dssAccess.defaultValue = DSSAccess.NONE.name();
            dssAccess.selectChoices = Lists.newArrayList();
            // Each choice stores the enum constant's name, so the saved value maps back onto
            // DSSAccess by name.
            dssAccess.selectChoices.add(new SelectChoice().withLabel("Use service IP").withValue(DSSAccess.NONE.name()));
            dssAccess.selectChoices.add(new SelectChoice().withLabel("Use endpoints' IPs").withValue(DSSAccess.USE_ENDPOINT.name()));

            return new ExpositionDesc().withType(getType())
                .withMeta(new DkuComponentMetadata("Cluster IP", "Expose on a cluster IP", null, null))
                .withParam(port)
                .withParam(serviceAnnotations)
                .withParam(dssAccess);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // Two minutes, in milliseconds.
            return 120_000l;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig) {
            return containerConfig.type == Container.KUBERNETES;
        }

        @Override
        public boolean handles(Container containerType) {
            return containerType == Container.KUBERNETES;
        }

        @Override
        public boolean handles(ExposableKind kind) {
            // Only webapp and API deployer backends can use this exposition; any other exposable
            // kind is refused.
            return kind == ExposableKind.WEBAPP || kind == ExposableKind.API_DEPLOYER;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            final ClusterIPExpositionParams params = exposition.getParamsAs(ClusterIPExpositionParams.class);
            return new ClusterIPExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }
        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            ClusterIPExpositionParams params = exposition.getParamsAs(ClusterIPExpositionParams.class);
            // Substitutes variables in each service annotation in place; port and dssAccess are
            // left as stored.
            for (Annotation annotation : params.serviceAnnotations) {
                annotation.expandParametersInPlace(vc);
            }
        }
    };

    /**
     * NONE registers the service's own cluster IP from waitReady, while USE_ENDPOINT hands
     * endpoint registration to a PodEndpointsThread, which receives the endpoint consumer and the
     * shared status.
     */
    public enum DSSAccess {
        NONE,
        // use the endpoints
        USE_ENDPOINT
    };

    public static class ClusterIPExpositionParams implements ExpositionParams {
        // Annotations for services
        public List<Annotation> serviceAnnotations = Lists.newArrayList();
        /**
         * Service port; any negative value makes init use the backend's exposed port instead.
         */
        public int port = -1;
        public DSSAccess dssAccess = DSSAccess.NONE;
    }

    private static class ClusterIPExpositionHandler extends AbstractKubernetesExpositionHandler {

        private final ClusterIPExpositionParams params;
        private int port;
        /**
         * kubectl file arguments, the pair "-f" and the service YAML path; null until init runs,
         * which is how cleanup knows whether there is a service to delete.
         */
        private List<String> serviceFiles;
        private IStateLabelAggregator stateLabelAggregator;
        /**
         * Shared with the PodEndpointsThread in USE_ENDPOINT mode and filled by waitReady in NONE
         * mode.
         */
        private ExpositionStatus status = new ExpositionStatus();
        /**
         * Set by cleanup; once true, getStatus no longer queries the cluster.
         */
        private boolean closed;
        private PodEndpointsThread endpointsThread;

        ClusterIPExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                final ClusterIPExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
            super(authCtx, projectKey, containerConfig, endpointConsumer);
            this.params = params;
        }

        @Override
        public void cleanup() {
            // Marked closed first so a later getStatus stops polling a service that is being
            // deleted.
            closed = true;
            if (params.dssAccess == DSSAccess.USE_ENDPOINT) {
                // Invalidates any start file PodEndpointsThread keeps for this temporary directory
                // and exposed port, even if this handler never started a thread.
                PodEndpointsThread.invalidateStartFileIfExists(tmpDir, exposedPort);
            }
            if (endpointsThread != null) {
                endpointsThread.kill();
                // Cleared so a repeated cleanup does not kill the same thread again.
                endpointsThread = null;
            }
            if (serviceFiles != null) {
                logger.info("Remove ClusterIP service");
                // Failures are logged rather than thrown, so cleanup always returns normally.
                try {
                    KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, serviceFiles.toArray(new String[0]));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes service", e);
                } catch (InterruptedException e) {
                    // Restores the interrupted flag so callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes service", e);
                }
            }
        }

        @Override
        public void init(Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
            // Kept for waitReady, which shows its "Waiting on Cluster IP" label through it.
            this.stateLabelAggregator = stateLabelAggregator;
            super.init(exposable, stateLabelAggregator);
            logger.info("Use a ClusterIP service");
            // Starts from the annotations prepared by the base class and lets configured ones
            // override them; entries with a blank key are skipped and a blank value becomes "".
            // For example {from "team", to " "} adds team="", while {from "", to "x"} is dropped.
            Map<String, String> serviceAnnotations = new HashMap<>(annotations);
            for (Annotation kv : params.serviceAnnotations) {
                if (StringUtils.isNotBlank(kv.from)) {
                    serviceAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
                }
            }
            // Example: with exposedPort 8080, port -1 gives a service on 8080, while port 80 gives
            // a service on 80 that forwards to 8080.
            this.port = params.port < 0 ? exposedPort : params.port;
            final File serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");
            // Only the ports part of the service; getServiceConf adds the name, labels,
            // annotations and selectors, and the leading spaces are YAML indentation, so they are
            // significant.
            final String serviceSnippet =
                    String.format(
                            "  type: ClusterIP\n" + 
                            "  ports:\n" +
                            "  - port: %d\n" + 
                            "    targetPort: %d\n" +
                            "    protocol: TCP",
                            port,
                            exposedPort);
            final String serviceDesc = KubernetesExecUtils.getServiceConf(namePrefix, executionId, serviceSnippet,
                    labels, serviceAnnotations, selectors);
            logger.trace(() ->"service=\n" + serviceDesc);
            DKUFileUtils.writeFileUTF8(serviceFile, serviceDesc);
            // Stored as kubectl arguments so start can apply and cleanup can delete the same file.
            serviceFiles = Lists.newArrayList("-f", serviceFile.getAbsolutePath());
        }

        @Override
        protected String expositionType() {
            return META.getType();
        }

        @Override
        protected String logLinePrefix() {
            // Example: with exposedPort 8080 the prefix is "[cl-8080] ".
            return "[cl-" + exposedPort + "] ";
        }

        @Override
        public void start(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder)
                throws Exception {
            super.start(expositionLog, smartLogTailBuilder);

            // Applies the service file written by init; init must have run first, otherwise
            // serviceFiles is null.
            final String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, serviceFiles.toArray(new String[0]));

            expositionLog.handle("Running ClusterIP " + Joiner.on(" ").join(cmd), false);
            // Both output streams feed the log tail and the exposition log, each line timestamped
            // and tagged "[clusterip] ".
            new ExecBuilder()
                    .withCwd(tmpDir)
                    .withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
                    .withArgs(cmd)
                    .withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(expositionLog)
                    .withErrorConsumer(expositionLog)
                    .withTimestamps(true)
                    .withLineContext("[clusterip] ")
                    .withCompletionHandler(new SimpleExceptionExecCompletionHandler(Lists.newArrayList(cmd)).withLogTailBuilder(smartLogTailBuilder))
                    .exec();

            logger.info("Start threads as needed for " + params.dssAccess);
            if (params.dssAccess == DSSAccess.USE_ENDPOINT) {
                // The thread gets the same service name that describeClusterIP queries, plus this
                // handler's status object, so getStatus can return what the thread records.
                endpointsThread = new PodEndpointsThread(namePrefix + "-service-" + executionId, endpointConsumer, status);
                endpointsThread.start();
            }
        }

        @Override
        public void waitReady(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder)
                throws Exception {
            // In USE_ENDPOINT mode nothing is awaited here; endpoints come from the thread
            // launched in start.
            switch (params.dssAccess) {
            case NONE:
                long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
                final Closeable ipState = stateLabelAggregator.startWaitingOn("Waiting on Cluster IP");
                boolean gotEndpoint = false;
                try {
                while (!gotEndpoint) {
                    // Sleeping before each poll means the first query comes one full polling
                    // period after waitReady begins; the loop itself has no attempt limit.
                    Thread.sleep(pollInterval);

                    // An exception from the poll, such as a non-zero kubectl exit, leaves the loop
                    // and propagates once the label is closed.
                    JsonObject obj = describeClusterIP(expositionLog, smartLogTailBuilder);
                    // Keeps the latest raw service JSON in the status, even on polls that found no
                    // IP yet.
                    status.raw = obj;

                    String host = ClusterIPExpositionHandler.this.getClusterIP(obj);
                    if (host != null) {
                        final ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, null, host, port, null, ExposedEndpointAvailability.CLUSTER);
                        // Registered once, since the loop stops on the first poll that yields a
                        // host.
                        endpointConsumer.registerPort(endpoint);
                        status.endpoints.add(endpoint);
                        gotEndpoint = true;
                    }
                }
                } finally {
                    // Ends the waiting state label, whether or not an IP has been found.
                    ipState.close();
                }
                // Reached only after an endpoint was registered, because an exception skips this
                // line.
                status.isHealthy = true;
                break;
            case USE_ENDPOINT:
                break;
            }
        }
        
        private JsonObject describeClusterIP(LineSubscriptionAttacher expositionLog,
                SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Same name as the one given to PodEndpointsThread; kubectl looks the service up by it
            // and prints it as JSON.
            String serviceId = namePrefix + "-service-" + executionId;

            ProcessBuilder pollServiceProcessBuilder = new ProcessBuilder(
                    KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "service", serviceId, "-o", "json"));
            pollServiceProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            pollServiceProcessBuilder.directory(tmpDir);
            logger.info("Poll service status " + Joiner.on(" ").join(pollServiceProcessBuilder.command()));
            expositionLog.handle("Poll ClusterIP " + Joiner.on(" ").join(pollServiceProcessBuilder.command()), false);
            RegularProcess pollServiceProcess = new RegularProcess(pollServiceProcessBuilder, tmpDir);
            pollServiceProcess.start();

            // Standard output is gathered into bytes for JSON parsing, while standard error goes
            // to the logs.
            ByteCollectingSubscription outputCollector = new ByteCollectingSubscription();
            final ExecOutputConsumer pollServiceEoc = new ExecOutputConsumer()
                    .withTimestamps(true)
                    .withLineContext("[clusterip] ")
                    .withErrorConsumer(expositionLog)
                    .withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(outputCollector);
            pollServiceEoc.start(pollServiceProcess.getInputStream(), pollServiceProcess.getErrorStream(), null);
            // Blocks until kubectl exits; a non-zero code throws before any output is parsed.
            int rv = pollServiceProcess.waitFor();
            if (rv != 0) {
                throw new Exception("Unable to get status of service " + serviceId);
            }
            // finish is called before the collected bytes are read and parsed.
            pollServiceEoc.finish();
            JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
            if (logger.isTraceEnabled()) {
                logger.trace("Service JSON: " + JSON.prettyLog(obj));
            }
            return obj;
        }

        @Override
        public ExpositionStatus getStatus(LineSubscriptionAttacher expositionLog,
                SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Three cases: a running endpoints thread's shared status is returned as is; in
            // USE_ENDPOINT mode without a thread in this handler, the file
            // "endpoints-<exposedPort>-status.json" in the temporary directory is read; otherwise,
            // or when that file cannot be read, the service is queried.
            if (params.dssAccess == DSSAccess.USE_ENDPOINT && status != null && endpointsThread != null) {
                return status;
            } else if (params.dssAccess == DSSAccess.USE_ENDPOINT) {
                // Locking on the outer class object serializes this read with any other code that
                // synchronizes on ClusterIPExposition.class.
                synchronized (ClusterIPExposition.class) {
                    try {
                        return JSON.parseFile(new File(tmpDir, "endpoints-" + exposedPort + "-status.json"), ExpositionStatus.class);
                    } catch (IOException e) {
                        logger.warn("Status not present on disk, use service itself");
                    }
                }
            }
            // A fresh status, separate from the field, so this path never changes what waitReady
            // or the thread stored.
            final ExpositionStatus status = new ExpositionStatus();
            // After cleanup the empty status is returned without calling kubectl.
            if (!closed) {
                JsonObject obj = describeClusterIP(expositionLog, smartLogTailBuilder);
                String host = getClusterIP(obj);
                // No cluster IP yet leaves the status without endpoints.
                if (host != null) {
                    final ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, null, host, port, null, ExposedEndpointAvailability.CLUSTER);
                    status.endpoints.add(endpoint);
                    status.isHealthy = true;
                }
            }
            return status;
        }

        @Override
        public ExposedEndpoint getExpectedExposedEndpoint(Exposable exposablePrototype) {
            if (params.dssAccess == DSSAccess.USE_ENDPOINT) {
                // The placeholder strings are returned as literal text here; only USE_ENDPOINT
                // mode sets the pod name placeholder.
                return new ExposedEndpoint(META.getType(), "${K8S_POD_NAME}", null, "${K8S_SERVICE_ADDRESS}", port, null, ExposedEndpointAvailability.CLUSTER);
            }
            return new ExposedEndpoint(META.getType(), null, null, "${K8S_SERVICE_ADDRESS}", port, null, ExposedEndpointAvailability.CLUSTER);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.expose.clusterip");
}
