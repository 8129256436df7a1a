/*
 * Exposes a containerized webapp or API deployer through a Kubernetes NodePort Service. META
 * describes the parameters and builds one handler per exposition. The handler's init writes a
 * Service YAML into tmpDir and start applies it with kubectl. waitReady then polls `kubectl get
 * service` until a node port is assigned and registers one cluster endpoint per node address,
 * getStatus repeats that check on demand, and cleanup deletes the Service. init must run before
 * start, waitReady and cleanup, because it sets serviceFiles and stateLabelAggregator.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig.Container;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.exposition.Exposables.Exposable;
import com.daltetra.dip.exposition.Exposables.ExposableKind;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpoint;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpointAvailability;
import com.daltetra.dip.exposition.ExpositionHandler.ExpositionStatus;
import com.daltetra.dip.exposition.ExpositionMeta.ExpositionUsageContext;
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
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class NodePortExposition {
    /**
     * Registered under the type "node_port"; it only accepts Kubernetes container configs and only
     * WEBAPP or API_DEPLOYER exposables.
     */
    public static final ExpositionMeta META = new ExpositionMeta() {
        @Override
        public String getType() {
            return "node_port";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return NodePortExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            // A fresh description is built on every call; usageContext is not consulted, so every
            // context sees the same two parameters.
            final ParamDesc serviceAnnotations = new ParamDesc();
            serviceAnnotations.type = ParamDesc.Type.KEY_VALUE_LIST;
            serviceAnnotations.name = "serviceAnnotations";
            serviceAnnotations.label = "Service annotations";

            final ParamDesc port = new ParamDesc();
            port.type = ParamDesc.Type.INT;
            port.name = "port";
            port.label = "Port";
            port.description = "Setting an explicit port may fail if the port is already used by another service on the cluster.";
            // The -1 default matches NodePortExpositionParams.port, and any negative value makes
            // init let Kubernetes pick the node port.
            port.defaultValue = -1;

            return new ExpositionDesc().withType(getType()).withMeta(new DkuComponentMetadata("Node Port", "Node port", null, null)).withParam(port)
                    .withParam(serviceAnnotations);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // 120000 ms, that is two minutes.
            return 120000;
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
            return kind == ExposableKind.WEBAPP || kind == ExposableKind.API_DEPLOYER;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition,
                ExposedEndpointConsumer endpointConsumer) {
            final NodePortExpositionParams params = exposition.getParamsAs(NodePortExpositionParams.class);
            return new NodePortExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            // Expands variables inside each service annotation through
            // Annotation.expandParametersInPlace; an empty annotation list leaves nothing to do.
            final NodePortExpositionParams params = exposition.getParamsAs(NodePortExpositionParams.class);
            for (Annotation annotation : params.serviceAnnotations) {
                annotation.expandParametersInPlace(vc);
            }
        }
    };

    private static final DKULogger logger = DKULogger.getLogger("dip.webapp.expose");

    /**
     * Owns one Service for one execution; the values it uses from the superclass (tmpDir,
     * executionId, namePrefix, labels, selectors, annotations, exposedPort) are read in init and
     * later steps.
     */
    private static class NodePortExpositionHandler extends AbstractKubernetesExpositionHandler {
        private final NodePortExpositionParams params;

        /**
         * Copied from params.port in init; negative means no explicit nodePort is written into the
         * Service.
         */
        private int port;

        /**
         * Holds the kubectl arguments "-f" and the YAML path; it stays null until init reaches its
         * end, and cleanup uses that null to skip deletion.
         */
        private List<String> serviceFiles;

        /**
         * Kept from init because waitReady needs it to publish its waiting label.
         */
        private IStateLabelAggregator stateLabelAggregator;

        /**
         * Filled by waitReady: raw is the last service JSON seen, endpoints the registered ones,
         * isHealthy set once registration finishes.
         */
        private ExpositionHandler.ExpositionStatus status = new ExpositionStatus();
        /**
         * Set by cleanup; afterwards getStatus no longer runs kubectl and returns an empty,
         * unhealthy status.
         */
        private boolean closed;


        NodePortExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, NodePortExpositionParams params,
                ExposedEndpointConsumer endpointConsumer) {
            super(authCtx, projectKey, containerConfig, endpointConsumer);
            this.params = params;
        }

        @Override
        public void cleanup() {
            // Set before deletion so getStatus stops polling even if the delete below fails.
            closed = true;
            if (serviceFiles != null) {
                logger.info("Remove NodePort service");
                try {
                    // Deletion errors are logged rather than thrown, so cleanup itself never fails
                    // on an IOException.
                    KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, serviceFiles.toArray(new String[0]));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes service", e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes service", e);
                }
            }
        }

        @Override
        public void init(Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
            // Stored before super.init so waitReady can use it later.
            this.stateLabelAggregator = stateLabelAggregator;
            super.init(exposable, stateLabelAggregator);

            logger.info("Add NodePort service");

            // Starts from the superclass annotations, then lets user entries override them. For
            // example, base {a=1} plus entries a→2, blank→x and b→null gives {a=2, b=""}.
            final Map<String, String> serviceAnnotations = new HashMap<>(annotations);

            for (Annotation kv : params.serviceAnnotations) {
                // Entries with a blank key are dropped, and a blank value is written as an empty
                // string.
                if (StringUtils.isNotBlank(kv.from)) {
                    serviceAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
                }
            }

            port = params.port;

            // The executionId in the name keeps files of different executions apart inside tmpDir.
            File serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");
            String serviceSnippet;
            // A negative port leaves the node port choice to Kubernetes
            if (port < 0) {
                // Only port is given here, so Kubernetes allocates the nodePort and targetPort
                // falls back to the same value as port.
                serviceSnippet = String.format(
                        "  type: NodePort\n" +
                                "  ports:\n" +
                                "  - port: %d\n" +
                                "    protocol: TCP",
                        exposedPort);
            } else {
                // With port 30080 and exposedPort 8080 this writes nodePort 30080, targetPort 8080
                // and port 8080; if 30080 is already taken on the cluster, the apply in start
                // fails.
                serviceSnippet = String.format(
                        "  type: NodePort\n" +
                                "  ports:\n" +
                                "  - nodePort: %d\n" +
                                "    targetPort: %d\n" +
                                "    port: %d\n" +
                                "    protocol: TCP",
                        port, exposedPort, exposedPort);
            }
            // Combines the spec snippet with name, labels, annotations and selectors into the full
            // Service document that is written to serviceFile.
            String serviceDesc = KubernetesExecUtils.getServiceConf(namePrefix, executionId, serviceSnippet, labels, serviceAnnotations, selectors);
            logger.trace(() -> "service=\n" + serviceDesc);
            DKUFileUtils.writeFileUTF8(serviceFile, serviceDesc);
            // Keeping "-f" and the path together lets the same list be passed as-is to both apply
            // and delete.
            serviceFiles = Lists.newArrayList("-f", serviceFile.getAbsolutePath());
        }

        @Override
        protected String expositionType() {
            return META.getType();
        }

        @Override
        protected String logLinePrefix() {
            return "[np] ";
        }

        @Override
        public void start(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            super.start(expositionLog, smartLogTailBuilder);

            // Depends on init having set serviceFiles; calling start first would fail on the null
            // list.
            final String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, serviceFiles.toArray(new String[] {}));

            expositionLog.handle("Running NodePort " + Joiner.on(" ").join(cmd), false);

            // Both output streams go to the smart tail and the exposition log, and the completion
            // handler reports a failure using the full command line.
            new ExecBuilder()
                    .withCwd(tmpDir)
                    .withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
                    .withArgs(cmd)
                    .withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(expositionLog)
                    .withErrorConsumer(expositionLog)
                    .withTimestamps(true)
                    .withLineContext("[nodeport] ")
                    .withCompletionHandler(new SimpleExceptionExecCompletionHandler(Lists.newArrayList(cmd)).withLogTailBuilder(smartLogTailBuilder))
                    .exec();
        }

        @Override
        public void waitReady(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // One polling period is used both as the initial delay and as the gap between polls.
            long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();

            // The label stays visible while the loop runs and is closed in the finally block
            // below.
            Closeable ipState = stateLabelAggregator.startWaitingOn("Waiting on Node port");
            try {
                Integer nodePort;
                // The loop has no counter or timeout of its own; it ends only when a node port
                // appears or describeService throws on a non-zero kubectl exit.
                while (true) {
                    // The sleep comes before the first poll, which gives the apply issued by start
                    // time to take effect.
                    Thread.sleep(pollInterval);

                    final JsonObject service = describeService(expositionLog, smartLogTailBuilder);
                    // Overwritten on every poll, so status.raw ends up holding the JSON that
                    // carried the node port.
                    status.raw = service;
                    nodePort = getNodePort(service);
                    if (nodePort != null)
                        break;
                }

                // Each map entry becomes one endpoint in the same layout as
                // getExpectedExposedEndpoint, with the key in the node-name slot and the value in
                // the address slot. Each endpoint is both registered with the consumer and
                // recorded in status.
                for (Entry<String, String> e : getNodesInternalIPs(authCtx, projectKey, containerConfig, tmpDir, expositionLog, smartLogTailBuilder).entrySet()) {
                    ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), e.getKey(), null, e.getValue(), nodePort, null, ExposedEndpointAvailability.CLUSTER);
                    endpointConsumer.registerPort(endpoint);
                    status.endpoints.add(endpoint);
                }
            } finally {
                // The waiting label is cleared whether the wait succeeds or fails.
                ipState.close();
            }
            // Reached only if polling and every registration completed without an exception.
            status.isHealthy = true;
        }

        private JsonObject describeService(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Built from the same namePrefix and executionId that init passed to getServiceConf.
            final String serviceId = namePrefix + "-service-" + executionId;
            final ProcessBuilder pollServiceProcessBuilder = new ProcessBuilder(
                    KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "service", serviceId, "-o", "json"));
            pollServiceProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            pollServiceProcessBuilder.directory(tmpDir);

            logger.info("Poll service status " + Joiner.on(" ").join(pollServiceProcessBuilder.command()));
            expositionLog.handle("Poll NodePort " + Joiner.on(" ").join(pollServiceProcessBuilder.command()), false);

            final RegularProcess pollServiceProcess = new RegularProcess(pollServiceProcessBuilder, tmpDir);
            pollServiceProcess.start();

            // Stdout is collected in memory for JSON parsing, while stderr goes only to the logs.
            final ByteCollectingSubscription outputCollector = new ByteCollectingSubscription();
            final ExecOutputConsumer pollServiceEoc = new ExecOutputConsumer().withTimestamps(true)
                    .withLineContext("[nodeport] ")
                    .withErrorConsumer((expositionLog))
                    .withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(outputCollector);

            // Both streams are consumed before waitFor, so the kubectl process cannot stall on a
            // full pipe.
            pollServiceEoc.start(pollServiceProcess.getInputStream(), pollServiceProcess.getErrorStream(), null);

            final int rv = pollServiceProcess.waitFor();
            // A non-zero exit throws here, which also ends waitReady's polling loop with that
            // exception.
            if (rv != 0) {
                throw new Exception("Unable to get status of service " + serviceId);
            }

            // Called before reading the collector so all stdout bytes have arrived.
            pollServiceEoc.finish();

            JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);

            // The check avoids pretty-printing the JSON when trace output would be discarded
            // anyway.
            if (logger.isTraceEnabled()) {
                logger.trace("Service JSON: " + JSON.prettyLog(obj));
            }

            return obj;
        }

        @Override
        public ExpositionStatus getStatus(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Built fresh on each call and kept separate from the status field that waitReady
            // fills.
            final ExpositionStatus expositionStatus = new ExpositionStatus();

            if (!closed) {
                final JsonObject service = describeService(expositionLog, smartLogTailBuilder);
                final Integer nodePort = getNodePort(service);
                // While no node port is assigned yet, the result stays empty and unhealthy instead
                // of failing.
                if (nodePort != null) {
                    for (Entry<String, String> e : getNodesInternalIPs(authCtx, projectKey, containerConfig, tmpDir, expositionLog, smartLogTailBuilder)
                            .entrySet()) {
                        ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), e.getKey(), null, e.getValue(), nodePort, null,
                                ExposedEndpointAvailability.CLUSTER);
                        expositionStatus.endpoints.add(endpoint);
                    }
                    expositionStatus.isHealthy = true;
                }
            }

            return expositionStatus;
        }

        @Override
        public ExposedEndpoint getExpectedExposedEndpoint(Exposable exposablePrototype) {
            // Placeholders stand in for node name and address, and -1 for the port, because none
            // of these are known before the Service exists.
            return new ExposedEndpoint(META.getType(), "${K8S_NODE_NAME}", null, "${K8S_NODE_ADDRESS}", -1, null, ExposedEndpointAvailability.CLUSTER);
        }
    }

    /**
     * Port defaults to -1 so that Kubernetes assigns the node port, and serviceAnnotations
     * defaults to an empty list.
     */
    public static class NodePortExpositionParams implements ExpositionParams {
        public List<Annotation> serviceAnnotations = Lists.newArrayList();
        public int port = -1;
    }
}
