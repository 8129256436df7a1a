/*
 * Exposes a webapp or API deployer that runs on Kubernetes through a Service of type LoadBalancer
 * from the cloud provider. META describes the user-facing parameters, says which container types
 * and exposable kinds it applies to, and turns an exposition's params into a handler. The handler
 * writes the service YAML to the temp dir in init, applies it with kubectl in start, and polls
 * kubectl get service in waitReady until an ingress host appears, then registers that endpoint.
 * getStatus re-polls the service on demand, and cleanup deletes it. The serviceFiles list set by
 * init is shared by start and cleanup, so init must run before either.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.webapps.backend.NginxUtils;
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

public class LoadBalancerExposition {
    /**
     * Shared by META and every handler, under the webapp exposition logging channel.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.webapp.expose");

    /**
     * Public fields filled from the exposition's params, with defaults used when a value is
     * absent: a negative port means reuse the exposed port, and empty lists add nothing to the
     * service.
     */
    public static class LoadBalancerExpositionParams implements ExpositionParams {
        public List<Annotation> serviceAnnotations = Lists.newArrayList();
        /**
         * Sentinel -1: init treats any negative value as "use the port the exposable listens on".
         */
        public int port = -1;
        /**
         * Takes effect only for the cloud providers that init recognises; for other providers init
         * only logs a warning.
         */
        public boolean internal = false;
        public String loadBalancerIP = null;
        public List<String> loadBalancerSourceRanges = Lists.newArrayList();
    }

    /**
     * Stateless descriptor of this exposition type; all per-exposition state lives in the handler
     * built by buildHandler.
     */
    public static final ExpositionMeta META = new ExpositionMeta() {
        @Override
        public String getType() {
            return "load_balancer";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return LoadBalancerExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionMeta.ExpositionUsageContext usageContext) {
            // Each ParamDesc name equals a field name of LoadBalancerExpositionParams.
            ParamDesc serviceAnnotations = new ParamDesc();
            serviceAnnotations.type = ParamDesc.Type.KEY_VALUE_LIST;
            serviceAnnotations.name = "serviceAnnotations";
            serviceAnnotations.label = "Service annotations";

            ParamDesc port = new ParamDesc();
            port.type = ParamDesc.Type.INT;
            port.name = "port";
            port.label = "Port";
            // Same -1 sentinel as the params field, so the form default keeps the exposed port.
            port.defaultValue = -1;

            ParamDesc internal = new ParamDesc();
            internal.type = ParamDesc.Type.BOOLEAN;
            internal.name = "internal";
            internal.label = "Internal";
            internal.description = "If available in the cloud provider. Dependent on the value of the 'cloud.provider' property on the container config.";
            internal.defaultValue = false;

            ParamDesc loadBalancerIP = new ParamDesc();
            loadBalancerIP.type = ParamDesc.Type.STRING;
            loadBalancerIP.name = "loadBalancerIP";
            loadBalancerIP.label = "Force IP";
            loadBalancerIP.description = "If available in the cloud provider.";

            ParamDesc loadBalancerSourceRanges = new ParamDesc();
            loadBalancerSourceRanges.type = ParamDesc.Type.STRINGS;
            loadBalancerSourceRanges.name = "loadBalancerSourceRanges";
            loadBalancerSourceRanges.label = "Restrict to source IPs";
            loadBalancerSourceRanges.description = "If available in the cloud provider.";

            // The description text marks this type as the default load balancer exposition from
            // the cloud provider.
            return new ExpositionDesc().withType(getType()).withMeta(new DkuComponentMetadata("Load balancer", "Load balancer from cloud provider (default)", null, null))
                .withParam(port).withParam(serviceAnnotations).withParam(internal).withParam(loadBalancerIP).withParam(loadBalancerSourceRanges);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // 120000 ms, i.e. two minutes allowed for the exposition to come up.
            return 120000;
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
            // Only webapps and API deployers can be exposed this way.
            return kind == Exposables.ExposableKind.WEBAPP || kind == Exposables.ExposableKind.API_DEPLOYER;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition,
                ExposedEndpointConsumer endpointConsumer) {
            // Converts the generic exposition params into this type's concrete params class before
            // building the handler.
            LoadBalancerExpositionParams params = exposition.getParamsAs(LoadBalancerExpositionParams.class);
            return new LoadBalancerExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            // Only annotation entries get variable expansion; port, IP and source ranges are used
            // exactly as given.
            LoadBalancerExpositionParams params = exposition.getParamsAs(LoadBalancerExpositionParams.class);
            for (ExpositionParams.Annotation annotation : params.serviceAnnotations) {
                annotation.expandParametersInPlace(vc);
            }
        }
    };
    
    private static class LoadBalancerExpositionHandler extends AbstractKubernetesExpositionHandler {
        private final LoadBalancerExpositionParams params;
        /**
         * Service port computed in init and reported in every endpoint; it stays 0 until init has
         * run.
         */
        private int port;
        /**
         * kubectl file arguments in the form "-f", path; null until init, so cleanup does nothing
         * before then.
         */
        private List<String> serviceFiles;
        private IStateLabelAggregator stateLabelAggregator;
        private ExpositionHandler.ExpositionStatus status = new ExpositionHandler.ExpositionStatus();
        /**
         * Set by cleanup; once true, getStatus returns an empty, unhealthy status without calling
         * kubectl.
         */
        private boolean closed;

        LoadBalancerExpositionHandler(
                AuthCtx authCtx, String projectKey,
                ContainerExecRuntimeConfig containerConfig,
                LoadBalancerExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
            super(authCtx, projectKey, containerConfig, endpointConsumer);
            this.params = params;
        }
    
        @Override
        public void cleanup() {
            // Marked closed before deletion so that later getStatus calls stop polling a service
            // that is being removed.
            closed = true;
            if (serviceFiles != null) {
                logger.info("Remove loadbalancer service");
                try {
                    KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, serviceFiles.toArray(new String[0]));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes service", e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see the interruption after
                    // it is logged.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes service", e);
                }
            }
        }
        
        @Override
        public void init(Exposables.Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
            // Kept for waitReady, which reports its "waiting on IP" state through this aggregator.
            this.stateLabelAggregator = stateLabelAggregator;
            super.init(exposable, stateLabelAggregator);
            logger.info("Add loadbalancer service");
            // Starts from a copy of the inherited annotations so user entries can override them by
            // key; entries with a blank key are skipped and a blank value becomes an empty string.
            Map<String, String> serviceAnnotations = new HashMap<>(annotations);
            for (ExpositionParams.Annotation kv : params.serviceAnnotations) {
                if (StringUtils.isNotBlank(kv.from)) {
                    serviceAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
                }
            }
            // Each known provider needs its own annotation to make the load balancer internal; the
            // property defaults to "", which falls into the warning branch.
            if (params.internal) {
                String cloudProvider = containerConfig.getProperty("cloud.provider", "");
                switch (cloudProvider) {
                case "azure":
                    serviceAnnotations.put("service.beta.kubernetes.io/azure-load-balancer-internal", "true");
                    break;
                case "gke":
                    serviceAnnotations.put("cloud.google.com/load-balancer-type", "Internal");
                    break;
                case "aws":
                    serviceAnnotations.put("service.beta.kubernetes.io/aws-load-balancer-internal", "0.0.0.0/0");
                    break;
                default:
                    logger.warn("Load balancer not annotated as internal, unknown cloud.provider '" + cloudProvider + "' in config " + containerConfig.name);
                    break;
                }
            }
            // Worked example: with exposedPort 8080, port -1 gives a service port of 8080 and port
            // 80 gives 80; targetPort stays 8080 either way. Port 0 counts as an explicit value.
            port = params.port < 0 ? exposedPort : params.port;
            // Two-space indentation lines these keys up with the other keys in the snippet.
            String loadBalancerIPBlock = StringUtils.isBlank(params.loadBalancerIP) ? "" : String.format("  loadBalancerIP: %s\n", params.loadBalancerIP);
            String loadBalancerSourceRangesBlock = params.loadBalancerSourceRanges.isEmpty() ? ""
                    : "  loadBalancerSourceRanges:\n  - " + Joiner.on("\n  - ").join(params.loadBalancerSourceRanges) + "\n";
            // Named after the execution id so each execution writes its own file in the temp dir.
            File serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");
            // The service listens on the chosen port and forwards TCP to exposedPort; the optional
            // blocks are appended only when set.
            String serviceSnippet = String.format("  type: LoadBalancer\n" +
                  "  ports:\n" +
                  "  - port: %d\n" +
                  "    targetPort: %d\n" +
                  "    protocol: TCP\n" +
                  "%s" +
                  "%s",
                  port, exposedPort, loadBalancerIPBlock, loadBalancerSourceRangesBlock);
            // Wraps the snippet into a full service document with the inherited name prefix,
            // labels and selectors plus the merged annotations.
            String serviceDesc = KubernetesExecUtils.getServiceConf(namePrefix, executionId, serviceSnippet, labels, serviceAnnotations, selectors);
            logger.trace(() -> "service=\n" + serviceDesc);
            DKUFileUtils.writeFileUTF8(serviceFile, serviceDesc);
            // Kept as ready-made kubectl arguments, reused unchanged by start and cleanup.
            serviceFiles = Lists.newArrayList("-f", serviceFile.getAbsolutePath());
        }
        
        @Override
        protected String expositionType() {
            return META.getType();
        }
        
        @Override
        protected String logLinePrefix() {
            return "[lb] ";
        }
        
        @Override
        public void start(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Runs the base start first, then applies the service file written by init.
            super.start(expositionLog, smartLogTailBuilder);
            String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, serviceFiles.toArray(new String[0]));
            expositionLog.handle("Running LB " + Joiner.on(" ").join(cmd), false);
            // Both output streams go to the log tail and to the exposition log; the completion
            // handler is given the command and the tail for failure reporting.
            new DKUtils.ExecBuilder()
                .withCwd(tmpDir)
                .withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
                .withArgs(cmd)
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(expositionLog)
                .withErrorConsumer(expositionLog)
                .withTimestamps(true)
                .withLineContext("[lb] ")
                .withCompletionHandler(new DKUtils.SimpleExceptionExecCompletionHandler(Lists.newArrayList(cmd))
                        .withLogTailBuilder(smartLogTailBuilder))
                .exec();
        }
    
        @Override
        public void waitReady(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // The same polling period is used between each kubectl get service call.
            long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
            
            String host;
            
            // The waiting label is closed when the try block exits, whether the loop ends normally
            // or an exception escapes.
            try (Closeable ipState = stateLabelAggregator.startWaitingOn("Waiting on load balancer IP")) {
            do {
                // Sleeps before each poll, so the first query happens one full interval after
                // waitReady starts.
                Thread.sleep(pollInterval);
                JsonObject obj = describeLoadBalancer(expositionLog, smartLogTailBuilder);
                // The latest raw service JSON is kept on the status even while no host is
                // available yet.
                status.raw = obj;
                host = getIngressHost(obj);
            } while (host == null);
            }
            
            // The host found on the service is passed to NginxUtils.waitForHost, and its result
            // replaces host.
            host = NginxUtils.waitForHost(host, stateLabelAggregator);
            
            ExposedEndpointConsumer.ExposedEndpoint endpoint = new ExposedEndpointConsumer.ExposedEndpoint(META.getType(), null, null, host, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC);
            // Registered with the consumer only here; getStatus builds endpoints without
            // registering them.
            endpointConsumer.registerPort(endpoint);
            status.endpoints.add(endpoint);
            status.isHealthy = true;
        }
        
        private JsonObject describeLoadBalancer(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Built from the same namePrefix and executionId that init passed to getServiceConf.
            String serviceId = namePrefix + "-service-" + executionId;
            // The JSON output is parsed below, so "-o json" must stay.
            ProcessBuilder pollServiceProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false,
                    "get", "service", serviceId, "-o", "json"));
            pollServiceProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            pollServiceProcessBuilder.directory(tmpDir);
            logger.info("Poll service status " + Joiner.on(" ").join(pollServiceProcessBuilder.command()));
            expositionLog.handle("Poll LB " + Joiner.on(" ").join(pollServiceProcessBuilder.command()), false);
            
            // Starts the process, then streams stderr to the logs while stdout is collected in
            // memory for parsing.
            RegularProcess pollServiceProcess = new RegularProcess(pollServiceProcessBuilder, tmpDir);
            
            pollServiceProcess.start();
            DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
            DKUtils.ExecOutputConsumer pollServiceEoc = new DKUtils.ExecOutputConsumer()
                    .withTimestamps(true)
                    .withLineContext("[lb] ")
                    .withErrorConsumer(expositionLog)
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(outputCollector);
            pollServiceEoc.start(pollServiceProcess.getInputStream(), pollServiceProcess.getErrorStream(), null);
            int rv = pollServiceProcess.waitFor();
            // A non-zero exit aborts the caller: waitReady stops waiting and getStatus propagates
            // the exception.
            if (rv != 0) {
                throw new Exception("Unable to get status of service " + serviceId);
            }
            pollServiceEoc.finish();
            // Parses all collected stdout bytes as a single JSON object.
            JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
            if (logger.isTraceEnabled()) {
                logger.trace("Service JSON: " + JSON.prettyLog(obj));
            }
            return obj;
        }
        
        @Override
        public ExpositionHandler.ExpositionStatus getStatus(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // A fresh status on each call, separate from the status field that waitReady fills; it
            // stays unhealthy when no host is found.
            ExpositionHandler.ExpositionStatus status = new ExpositionHandler.ExpositionStatus();
            if (!closed) {
                JsonObject obj = describeLoadBalancer(expositionLog, smartLogTailBuilder);
                String host = getIngressHost(obj);
                if (host != null) {
                    ExposedEndpointConsumer.ExposedEndpoint endpoint = new ExposedEndpointConsumer.ExposedEndpoint(META.getType(), null, null, host, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC);
                    status.endpoints.add(endpoint);
                    status.isHealthy = true;
                }
            }
            return status;
        }
        
        @Override
        public ExposedEndpointConsumer.ExposedEndpoint getExpectedExposedEndpoint(Exposables.Exposable exposablePrototype) {
            // Returns a placeholder host, since the real address is only known once the load
            // balancer is provisioned; port is the value computed in init.
            return new ExposedEndpointConsumer.ExposedEndpoint(META.getType(), null, null, "${K8S_SERVICE_ADDRESS}", port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC);
        }
    }
}
