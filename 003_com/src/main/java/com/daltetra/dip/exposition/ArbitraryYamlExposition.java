/*
 * Lets a user define a Kubernetes exposition as raw YAML. META describes the type to the UI,
 * expands variables in the stored YAML and builds a handler. The handler's init expands platform
 * values (labels, annotations, selectors, port, properties) into the YAML, writes it to a temp
 * file, and scans each line for marker comments that name the service, ingress, gateway or
 * httproute to watch, plus the port, path, scheme, forced URL and proxied headers. start applies
 * the file with kubectl and may launch a port-forward or endpoints thread; waitReady polls the
 * named object until endpoints appear, getStatus reports them, and cleanup deletes what the file
 * created. init must run before start and waitReady, because they read the file and fields that
 * init sets.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exposition.Exposables.Exposable;
import com.daltetra.dip.exposition.Exposables.ExposableKind;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpoint;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpointAvailability;
import com.daltetra.dip.exposition.ExpositionHandler.ExpositionStatus;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.ExecBuilder;
import com.daltetra.dip.utils.DKUtils.LineSubscriptionAttacher;
import com.daltetra.dip.utils.DKUtils.SimpleExceptionExecCompletionHandler;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.DKUtils.TailerLineSubscription;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.backend.NginxUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ArbitraryYamlExposition {

    /**
     * User-facing settings of this exposition: the YAML template, and a flag that is passed as the
     * last argument of inferExposedEndpoints.
     */
    public static class ArbitraryYamlExpositionParams implements ExpositionParams {
        public String yaml;
        public boolean useEndpoint = false;

    }

    /**
     * Registers the exposition type "arbitrary_yaml". It applies only to Kubernetes containers and
     * to webapp or API deployer exposables.
     */
    public static final ExpositionMeta META = new ExpositionMeta() {
        @Override
        public String getType() {
            return "arbitrary_yaml";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return ArbitraryYamlExpositionParams.class;
        }

        // Builds the UI description: one textarea parameter with YAML highlighting, and a long
        // description of two lines joined by a newline. The second line is an HTML link whose root
        // comes from the "dip.doc.root.url" app parameter, with a built-in default.
        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            ParamDesc yaml = new ParamDesc();
            yaml.type = ParamDesc.Type.TEXTAREA;
            yaml.name = "yaml";
            yaml.label = "Yaml";
            yaml.codeMirrorDialect = "text/x-yaml";
            ExpositionDesc desc = new ExpositionDesc()
                .withType(getType())
                .withMeta(new DkuComponentMetadata("Arbitrary Yaml", "Define your exposition in Yaml", null, null))
                .withParam(yaml);
            List<String> lines = Lists.newArrayList();
            lines.add("Replace variables in the Yaml with the ${} syntax.");
            String docRootUrl = DKUApp.getParams().getParam("dip.doc.root.url", "https://docs.vendor.example");
            lines.add("See <a title=\"the doc\" target=\"_blank\" href=\"" + docRootUrl + "/dss/latest/apinode/kubernetes/expositions.html#arbitrary-yaml\">the doc</a>");
            desc.longDescription = Joiner.on("\n").join(lines);
            return desc;
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // Returns the same 120_000 wait limit whatever the auth context.
            return 120_000;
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
        public boolean handles(ExposableKind kind) {
            // Any other exposable kind is rejected, including kinds this class does not list.
            return kind == ExposableKind.WEBAPP || kind == ExposableKind.API_DEPLOYER;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            ArbitraryYamlExpositionParams params = exposition.getParamsAs(ArbitraryYamlExpositionParams.class);
            return new ArbitraryYamlExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            ArbitraryYamlExpositionParams params = exposition.getParamsAs(ArbitraryYamlExpositionParams.class);
            params.yaml = vc.expandAllowUnresolved(StringUtils.defaultIfEmpty(params.yaml, ""));
        }
    };

    /**
     * Holds the state of one deployment. init fills the marker-derived fields, start and waitReady
     * read them, and cleanup tears everything down.
     */
    private static class ArbitraryYamlExpositionHandler extends AbstractKubernetesExpositionHandler {

        private final ArbitraryYamlExpositionParams params;

        /**
         * Set only by init. cleanup deletes Kubernetes objects only when this is non-null, so a
         * handler whose init never ran deletes nothing.
         */
        private File serviceFile;
        private String serviceId;
        private String ingressId;
        private String gatewayId;
        private String gatewayNamespace;
        private String httprouteId;
        private String servicePath;
        /**
         * Stays -1 unless a line carries the __exposed_port__ marker; the value is passed
         * unchanged to inferExposedEndpoints.
         */
        private int port = -1;
        private Map<String, String> proxiedHeaders = new HashMap<>();
        private String scheme;
        private String forcedUrl;
        private IStateLabelAggregator stateLabelAggregator;
        /**
         * Shared with the port-forward or endpoints thread, which receives this same instance;
         * waitReady also fills it directly.
         */
        private ExpositionStatus status = new ExpositionStatus();
        /**
         * Set by cleanup. getStatus then stops calling kubectl and returns an empty status.
         */
        private boolean closed;
        /**
         * Set from the service-id marker line. start checks portForwardService first, so if
         * different lines set both flags, port forwarding wins.
         */
        private boolean useEndpoints;
        private boolean portForwardService;
        private PodEndpointsThread podEndpointsThread;
        private ServicesPortForwarderThread portForwarderThread;

        ArbitraryYamlExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, ArbitraryYamlExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
            super(authCtx, projectKey, containerConfig, endpointConsumer);
            this.params = params;
        }

        /**
         * Stops the background threads before deleting resources, so they do not keep working
         * against a service that is being removed. The delete uses the same file that start
         * applied. An IOException is only logged; an interrupt restores the thread's interrupt
         * flag.
         */
        @Override
        public void cleanup() {
            closed = true;
            if (portForwarderThread != null) {
                portForwarderThread.kill();
            }
            if (podEndpointsThread != null) {
                podEndpointsThread.kill();
            }
            if (serviceFile != null) {
                logger.info("Remove arbitraryyaml service");
                try {
                    KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, "-f", serviceFile.getAbsolutePath());
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes service", e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes service", e);
                }
            }
        }

        /**
         * Renders each entry as a four-space-indented "key: value" line, joined by newlines. For
         * example, {app=web, tier=front} gives "    app: web\n    tier: front", and an empty map
         * gives "".
         */
        private static String mapToIndentedKeyValueString(Map<String, String> map) {
            return map.entrySet().stream().map(entry -> String.format("    %s: %s", entry.getKey(), entry.getValue())).collect(Collectors.joining("\n"));
        }

        /**
         * Drops the first and last characters, turning "{\"a\":\"b\"}" into "\"a\":\"b\"". The
         * input must have at least two characters, or substring throws.
         */
        private static String removeOuterCurlyBraces(String jsonString) {
            return jsonString.substring(0, jsonString.length() - 1).substring(1);
        }

        @Override
        public void init(Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
            // Stored before super.init so that it is available to waitReady.
            this.stateLabelAggregator = stateLabelAggregator;
            super.init(exposable, stateLabelAggregator);

            logger.info("Add arbitraryyaml service");
            String serviceAnnotations = mapToIndentedKeyValueString(annotations);
            String serviceLabels = mapToIndentedKeyValueString(labels);
            String serviceSelectors = mapToIndentedKeyValueString(selectors);
            // One file per execution inside tmpDir, so concurrent executions do not overwrite each
            // other's YAML.
            serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");
            String serviceDesc = params.yaml;

            // Starts from the global variables and adds values that a template can reference with
            // ${name}. Each header variable is empty when its map is empty, so
            // "${labelsHeader}${labels}" expands to nothing for no labels. For one label it
            // expands to "  labels:\n    app: web".
            VariablesContext vc = ((VariablesService) SpringUtils.getBean(VariablesService.class)).getForGlobal();
            vc.add("executionId", executionId);
            vc.add("apiDeployerDeploymentId", executionId);
            vc.add("namePrefix", namePrefix);
            vc.add("exposedPort", Integer.toString(exposedPort));
            vc.add("labels", serviceLabels);
            // A JSON variant of the labels for templates written in flow style: the map built by
            // makeLabelsOrAnnotationsMap with its outer braces removed.
            vc.add("labelsJsonFields", removeOuterCurlyBraces(KubernetesExecUtils.makeLabelsOrAnnotationsMap("labels", labels, "", false)));
            vc.add("labelsHeader", serviceLabels.isEmpty() ? "" : "  labels:\n");
            vc.add("labelsHeaderNoNewline", serviceLabels.isEmpty() ? "" : "  labels: ");
            vc.add("annotations", serviceAnnotations);
            vc.add("annotationsJsonFields", removeOuterCurlyBraces(KubernetesExecUtils.makeLabelsOrAnnotationsMap("annotations", annotations, "", false)));
            vc.add("annotationsHeader", serviceAnnotations.isEmpty() ? "" : "  annotations:\n");
            vc.add("annotationsHeaderNoNewline", serviceAnnotations.isEmpty() ? "" : "  annotations: ");
            vc.add("selector", serviceSelectors);
            vc.add("selectorJsonFields", removeOuterCurlyBraces(KubernetesExecUtils.makeLabelsOrAnnotationsMap("selector", selectors, "", false)));
            vc.add("selectorHeader", serviceSelectors.isEmpty() ? "" : "  selector:\n");
            vc.add("selectorHeaderNoNewline", serviceSelectors.isEmpty() ? "" : "  selector: ");
            // Properties are keyed "prefix:key" when propertiesPrefix is not blank, otherwise by
            // the bare key. A property with the same key as an earlier variable is added after it.
            for (SimpleKeyValue kv : properties) {
                vc.add((StringUtils.isNotBlank(propertiesPrefix) ? propertiesPrefix + ":" : "") + kv.key, kv.value);
            }

            // The expanded text is both written to disk for kubectl and scanned below, so the
            // markers are read from exactly what gets applied.
            String expandedServiceDesc = vc.expandAllowUnresolved(serviceDesc);
            logger.trace(() -> "service=\n" + expandedServiceDesc);
            DKUFileUtils.writeFileUTF8(serviceFile, expandedServiceDesc);

            // Matches lines like "  name: my-svc # __exposed_service_id__ __use_endpoints__".
            // Group 1 is the value up to whitespace or '#', here my-svc. Group 2 is the optional
            // mode token, and it is null when no token follows.
            Pattern serviceIdLine = Pattern.compile("^.*name\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_service_id__(?:.*(__use_port_forward__|__use_endpoints__))?.*$");
            Pattern ingressIdLine = Pattern.compile("^.*name\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_ingress_id__.*$");
            Pattern gatewayIdLine = Pattern.compile("^.*name\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_gateway_id__.*$");
            Pattern gatewayNamespaceLine = Pattern.compile("^.*namespace\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_gateway_namespace__.*$");
            Pattern httprouteIdLine = Pattern.compile("^.*name\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_httproute_id__.*$");
            // Case-insensitive, so "Port: 8080 # __exposed_port__" matches too. Only a run of
            // digits is accepted as the value.
            Pattern portLine = Pattern.compile("^.*port\\s*:\\s*([0-9]+)\\s*#\\s?__exposed_port__.*$", Pattern.CASE_INSENSITIVE);
            // Any key works for the path and scheme markers, because only the trailing comment
            // identifies the line.
            Pattern servicePathLine = Pattern.compile("^.*\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_service_path__.*$");
            Pattern schemeLine = Pattern.compile("^.*\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_scheme__.*$");
            // The key part cannot contain a colon, so the value is taken after the first colon. A
            // value that itself contains colons, such as a URL, is captured whole.
            Pattern forcedUrlLine = Pattern.compile("^[^:]*\\s*:\\s*([^#\\s]+)\\s*#\\s?__exposed_forced_url__.*$");
            // A line like "dku/header.X-Foo: bar # __proxied_header__" maps X-Foo to bar; several
            // such lines accumulate into the map.
            Pattern proxiedHeaderLine = Pattern.compile("^.*dku/header.([^:\\s]+)\\s*:\\s*([^#\\s]+)\\s*#\\s?__proxied_header__.*$");

            // Every pattern is tried on every line. For single-valued markers a later match
            // overwrites an earlier one, so the last marker in the YAML wins.
            for (String line: expandedServiceDesc.split("\n")) {
                Matcher lineServiceIdMatcher = serviceIdLine.matcher(line);
                if (lineServiceIdMatcher.matches()) {
                    serviceId = lineServiceIdMatcher.group(1);
                    if ("__use_endpoints__".equals(lineServiceIdMatcher.group(2))) {
                        useEndpoints = true;
                    } else if ("__use_port_forward__".equals(lineServiceIdMatcher.group(2))) {
                        portForwardService = true;
                    }
                }
                Matcher lineIngressIdMatcher = ingressIdLine.matcher(line);
                if (lineIngressIdMatcher.matches()) {
                    ingressId = lineIngressIdMatcher.group(1);
                }
                Matcher gatewayIdLineMatcher = gatewayIdLine.matcher(line);
                if (gatewayIdLineMatcher.matches()) {
                    gatewayId = gatewayIdLineMatcher.group(1);
                }
                Matcher gatewayNamespaceLineMatcher = gatewayNamespaceLine.matcher(line);
                if (gatewayNamespaceLineMatcher.matches()) {
                    gatewayNamespace = gatewayNamespaceLineMatcher.group(1);
                }
                Matcher httprouteIdLineMatcher = httprouteIdLine.matcher(line);
                if (httprouteIdLineMatcher.matches()) {
                    httprouteId = httprouteIdLineMatcher.group(1);
                }
                Matcher linePathMatcher = servicePathLine.matcher(line);
                if (linePathMatcher.matches()) {
                    servicePath = linePathMatcher.group(1);
                }
                Matcher lineSchemeMatcher = schemeLine.matcher(line);
                if (lineSchemeMatcher.matches()) {
                    scheme = lineSchemeMatcher.group(1);
                }
                Matcher lineForcedUrlMatcher = forcedUrlLine.matcher(line);
                if (lineForcedUrlMatcher.matches()) {
                    forcedUrl = lineForcedUrlMatcher.group(1);
                }
                Matcher portLineMatcher = portLine.matcher(line);
                if (portLineMatcher.matches()) {
                    // A digit run beyond int range makes parseInt throw, which fails init.
                    port = Integer.parseInt(portLineMatcher.group(1));
                }
                Matcher proxiedHeaderLineMatcher = proxiedHeaderLine.matcher(line);
                if (proxiedHeaderLineMatcher.matches()) {
                    proxiedHeaders.put(proxiedHeaderLineMatcher.group(1), proxiedHeaderLineMatcher.group(2));
                }
            }

            // The checks run only at trace level, so the string building costs nothing otherwise.
            if (logger.isTraceEnabled()) {
                logger.trace("Found serviceId=" + serviceId + " useEndpoints=" + useEndpoints + " portForwardService=" + portForwardService);
                logger.trace("Found ingressId=" + ingressId);
                logger.trace("Found gatewayId=" + gatewayId);
                logger.trace("Found gatewayNamespace=" + gatewayNamespace);
                logger.trace("Found httprouteId=" + httprouteId);
                logger.trace("Found servicePath=" + servicePath);
                logger.trace("Found scheme=" + scheme);
                logger.trace("Found port=" + port);
                logger.trace("Found forcedUrl=" + forcedUrl);
                logger.trace("Found proxiedHeaders=" + JSON.log(proxiedHeaders));
            }
        }

        @Override
        protected String expositionType() {
            return META.getType();
        }

        @Override
        protected String logLinePrefix() {
            return "[ay] ";
        }

        @Override
        public void start(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // The apply command targets the file written by init, and its text is echoed into the
            // log tail so failures show what was deployed.
            super.start(expositionLog, smartLogTailBuilder);
            String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, "-f", serviceFile.getAbsolutePath());
            expositionLog.handle("Running arbitrary yaml " + Joiner.on(" ").join(cmd), false);
            smartLogTailBuilder.appendLine("Deploying arbitrary YAML exposition with YAML content:\n" + DKUFileUtils.readFileToStringUTF8(serviceFile));
            // Both output streams go to the smart log tail and to the exposition log. The
            // completion handler reports a failing command together with the log tail.
            new ExecBuilder()
                .withCwd(tmpDir)
                .withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
                .withArgs(cmd)
                .withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(expositionLog)
                .withErrorConsumer(expositionLog)
                .withTimestamps(true)
                .withLineContext(logLinePrefix())
                .withCompletionHandler(new SimpleExceptionExecCompletionHandler(Lists.newArrayList(cmd)).withLogTailBuilder(smartLogTailBuilder))
                .exec();
            // At most one background thread is started, with port forwarding preferred over
            // endpoints. The thread is stored so that cleanup can kill it. Without either mode,
            // discovery happens by polling in waitReady.
            if (portForwardService) {
                logger.info("Use port forwarding to service");
                ServicesPortForwarderThread thread = new ServicesPortForwarderThread(serviceId, endpointConsumer, status, exposedService);
                thread.start();
                portForwarderThread = thread;
            } else if (useEndpoints) {
                logger.info("Use endpoints to service");
                PodEndpointsThread thread = new PodEndpointsThread(serviceId, endpointConsumer, status);
                thread.start();
                podEndpointsThread = thread;
            }
        }

        @Override
        public void waitReady(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // With no object named, there is nothing to poll and the exposition counts as ready at
            // once.
            if (StringUtils.isBlank(serviceId) && StringUtils.isBlank(ingressId) && StringUtils.isBlank(gatewayId) && StringUtils.isBlank(httprouteId)) {
                logger.info("The exposition doesn't declare a service, ingress, gateway or httproute to hook to");
                return;
            }
            // In port-forward or endpoints mode, the thread started by start publishes endpoints,
            // so no polling happens here.
            if (StringUtils.isNotBlank(serviceId) && portForwardService) {
                return;
            }
            if (StringUtils.isNotBlank(serviceId) && useEndpoints) {
                return;
            }

            // Sleeps before each describe, so the first check comes one poll period after start.
            // The loop has no timeout of its own; it ends only when endpoints are found or an
            // exception, including an interrupt, escapes. The state label is closed in finally
            // either way.
            long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
            Closeable ipState = stateLabelAggregator.startWaitingOn("Waiting on exposed service");
            List<ExposedEndpoint> endpoints;
            try {
                do {
                    Thread.sleep(pollInterval);
                    JsonObject obj = describeURLBearingObject(expositionLog, smartLogTailBuilder);
                    status.raw = obj;
                    // Each round stores the raw described object in status, and the forced URL,
                    // when set, overrides the URL of every inferred endpoint.
                    endpoints = inferExposedEndpoints(authCtx, projectKey, META.getType(), obj, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, scheme, servicePath, port, proxiedHeaders, params.useEndpoint);
                    if (StringUtils.isNotBlank(forcedUrl)) {
                        endpoints.stream().forEach(e -> e.withForcedUrl(forcedUrl));
                    }
                } while (endpoints.isEmpty());
            } finally {
                ipState.close();
            }
            // Waits for every non-blank host through NginxUtils before registering any port.
            // Endpoints with a blank host are registered without waiting.
            for (ExposedEndpoint endpoint : endpoints) {
                if (StringUtils.isNotBlank(endpoint.host)) {
                    NginxUtils.waitForHost(endpoint.host, stateLabelAggregator);
                }
            }
            for (ExposedEndpoint endpoint : endpoints) {
                endpointConsumer.registerPort(endpoint);
            }
            // Marks the exposition healthy only after all endpoints are registered.
            status.endpoints.addAll(endpoints);
            status.isHealthy = true;
        }

        @Override
        public ExpositionStatus getStatus(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            if (StringUtils.isNotBlank(serviceId) && portForwardService) {
                if (status != null && portForwarderThread != null) {
                    return status;
                }
                synchronized (AbstractKubernetesExpositionHandler.class) {
                    try {
                        return JSON.parseFile(new File(tmpDir, "port-forward-" + exposedPort + "-status.json"), ExpositionHandler.ExpositionStatus.class);
                    } catch (IOException e) {
                        // Fall back to describing the service itself
                        logger.warn("Status not present on disk, use service itself");
                    }
                }
            } else if (StringUtils.isNotBlank(serviceId) && useEndpoints) {
                if (status != null && podEndpointsThread != null) {
                    return status;
                }
                synchronized (AbstractKubernetesExpositionHandler.class) {
                    try {
                        return JSON.parseFile(new File(tmpDir, "endpoints-" + exposedPort + "-status.json"), ExpositionHandler.ExpositionStatus.class);
                    } catch (IOException e) {
                        // Fall back to describing the service itself
                        logger.warn("Status not present on disk, use service itself");
                    }
                }
            }

            // A fresh status that shadows the field, so a status computed on demand never changes
            // the one shared with the background threads.
            ExpositionStatus status = new ExpositionStatus();

            if (StringUtils.isBlank(serviceId) && StringUtils.isBlank(ingressId) && StringUtils.isBlank(gatewayId) && StringUtils.isBlank(httprouteId)) {
                logger.info("The exposition doesn't declare a service, ingress, gateway or httproute to hook to");
                return status;
            }
            // After cleanup no kubectl call is made, and the empty, unhealthy status is returned.
            if (!closed) {
                JsonObject obj = describeURLBearingObject(expositionLog, smartLogTailBuilder);
                List<ExposedEndpoint> endpoints = inferExposedEndpoints(authCtx, projectKey, META.getType(), obj, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, scheme, servicePath, port, proxiedHeaders, params.useEndpoint);
                if (StringUtils.isNotBlank(forcedUrl)) {
                    endpoints.stream().forEach(e -> e.withForcedUrl(forcedUrl));
                }
                // No endpoints yet leaves isHealthy at its default.
                if (!endpoints.isEmpty()) {
                    status.endpoints.addAll(endpoints);
                    status.isHealthy = true;
                }
            }
            return status;
        }

        /**
         * Describes the first named object, in the order service, ingress, gateway, httproute. If
         * a YAML names several, only the earliest kind in that order is inspected.
         */
        private JsonObject describeURLBearingObject(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            JsonObject obj;
            if (StringUtils.isNotBlank(serviceId)) {
                obj = AbstractKubernetesExpositionHandler.describeService(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, serviceId, "[ay] ");
            } else if (StringUtils.isNotBlank(ingressId)) {
                obj = AbstractKubernetesExpositionHandler.describeIngress(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, ingressId, "[ay] ");
                // Give the ingress spec a type when it has none
                if (obj.has("spec") && !obj.getAsJsonObject("spec").has("type")) {
                    // Adds the type only when it is missing, leaving an existing spec type
                    // untouched. An ingress without a spec is returned unchanged.
                    obj.getAsJsonObject("spec").addProperty("type", "ingress");
                }
            } else if (StringUtils.isNotBlank(gatewayId)) {
                obj = AbstractKubernetesExpositionHandler.describeGateway(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, gatewayId, gatewayNamespace, "[ay] ");
            } else if (StringUtils.isNotBlank(httprouteId)) {
                obj = AbstractKubernetesExpositionHandler.describeHttpRoute(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, httprouteId, "[ay] ");
            } else {
                // Only reached when no id was found; waitReady and getStatus return before calling
                // this in that case.
                obj = new JsonObject(); // We never wait for (public) endpoints in this case
            }
            return obj;
        }

        @Override
        public ExposedEndpoint getExpectedExposedEndpoint(Exposable exposablePrototype) {
            // The expectation is the same whatever the prototype: only the type and PUBLIC
            // availability, with no host or URL and port -1.
            return new ExposedEndpoint(META.getType(), null, null, null, -1, null, ExposedEndpointAvailability.PUBLIC);
        }

    }

    /**
     * Shared by META and every handler instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.webapp.expose");
}
