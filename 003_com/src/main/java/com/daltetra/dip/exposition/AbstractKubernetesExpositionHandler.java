/*
 * Turns a Kubernetes exposable into reachable endpoints. It does so either by reading kubectl JSON
 * for a service, ingress, gateway or httproute and inferring host, port and path, or by running
 * background threads that port-forward a service or follow the pod endpoints behind it. The
 * handler is set up in two steps: init copies the work-unit settings from a KubernetesExposable
 * into protected fields, and start attaches the exposition log and log tail that logLine and the
 * inner threads write to. The static helpers run kubectl through KubernetesExecUtils, collect
 * stdout as JSON and send stderr to the exposition log. The inner watching threads register and
 * deregister endpoints with a consumer and mirror them into a JSON status file under tmpDir, using
 * a start file to let each thread check whether it is still the most recently started one.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class AbstractKubernetesExpositionHandler implements ExpositionHandler, PortForwardUtils.ExpositionLoggingCallbacks {

    /**
     * Annotation key read from the metadata of gateway and httproute objects as a fallback address
     * when nothing more specific is present; see getGatewayAddress and getRouteAddress.
     */
    public static final String DKU_NOTEBOOK_GATEWAY_HOSTNAME = "daltetra.com/gateway.hostname";
    /**
     * Formats the timestamp that logLine puts in front of each line, in the JVM's default time
     * zone with millisecond precision. DateTimeFormatter is immutable, so one static instance
     * serves all handlers and threads.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    // Work Unit context
    protected final AuthCtx authCtx;
    /**
     * Set once in the constructor; the inner threads and the kubectl helpers pass authCtx,
     * projectKey and containerConfig to KubernetesExecUtils to build each command and its
     * environment.
     */
    protected final String projectKey;
    protected final ContainerExecRuntimeConfig containerConfig;
    /**
     * Consumer for the handler itself; the inner threads are handed a consumer through their own
     * constructors and keep it in a field of the same name.
     */
    protected final ExposedEndpointConsumer endpointConsumer;

    // Work Unit specifics
    protected String namePrefix;
    /**
     * These fields stay null, or 0 for exposedPort, until init copies them from the exposable. The
     * inner thread constructors read executionId and tmpDir, so init must run before any of those
     * threads is created.
     */
    protected String executionId;
    protected File tmpDir;
    /**
     * Port inside the container: the remote side of the service port-forward, the port registered
     * for each pod endpoint, and part of the endpoints status and start file names.
     */
    protected int exposedPort;
    protected String exposedService;
    protected Map<String, String> annotations;
    protected Map<String, String> labels;
    protected Map<String, String> selectors;
    protected String propertiesPrefix;
    protected List<SimpleKeyValue> properties;
    /**
     * Taken from getExposedServiceId, a separate getter from the getExposedService used for
     * exposedService.
     */
    protected String publishedServiceId;


    // Context for logging
    protected DKUtils.LineSubscriptionAttacher expositionLog;
    /**
     * Both sinks stay null until start; logLine checks each for null, while the port-forward and
     * endpoint threads hand them to their output consumers without a check.
     */
    protected DKUtils.SmartLogTailBuilder smartLogTailBuilder;

    /**
     * Package-private, so subclasses in this package supply the fixed context here and the
     * per-exposition settings later through init.
     */
    AbstractKubernetesExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, ExposedEndpointConsumer endpointConsumer) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.containerConfig = containerConfig;
        this.endpointConsumer = endpointConsumer;
    }

    /**
     * Type tag placed on each endpoint that the port-forward and pod-endpoint threads register or
     * deregister.
     */
    protected abstract String expositionType();
    /**
     * Prepended as is, with no separator added, to every line logLine writes to the rotating file
     * and the tail. It is also the line context of the port-forward watcher's kubectl stderr.
     */
    protected abstract String logLinePrefix();

    /**
     * Sends the bare line to the class logger and the timestamped, prefixed form to the rotating
     * file and the tail builder. A failing file write is only logged as a warning, so the tail
     * still receives the line.
     */
    @Override
    public void logLine(String line) {
        logger.info(line);
        // Example: prefix "[pf] " and line "ready" give "[<timestamp>] [pf] ready"; the prefix
        // must carry its own trailing space.
        String lineWithTimestampAndContext = "[" + dateFormat.format(Instant.now()) + "] " + logLinePrefix() + line;
        if (expositionLog != null) {
            // Log to rotating file
            try {
                expositionLog.handle(lineWithTimestampAndContext, false);
            } catch (IOException e) {
                logger.warn("Unable to log to rotating file", e);
            }
        }
        if (smartLogTailBuilder != null) {
            smartLogTailBuilder.appendLine(lineWithTimestampAndContext);
        }
    }

    @Override
    public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() {
        return smartLogTailBuilder;
    }

    @Override
    public DKUtils.LineSubscriptionAttacher getExpositionLog() {
        return expositionLog;
    }

    /**
     * Only stores the two logging sinks and starts nothing; logging through logLine before this
     * call reaches the class logger alone.
     */
    @Override
    public void start(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
        this.expositionLog = expositionLog;
        this.smartLogTailBuilder = smartLogTailBuilder;
    }

    /**
     * Copies the work-unit settings out of the exposable into the fields that the inner threads
     * and subclasses read. Because of the cast, an exposable that is not a KubernetesExposable
     * fails here with ClassCastException.
     */
    @Override
    public void init(Exposables.Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
        Exposables.KubernetesExposable kubernetesExposable = (Exposables.KubernetesExposable) exposable;

        this.namePrefix = kubernetesExposable.getNamePrefix();
        this.executionId = kubernetesExposable.getExecutionId();
        this.tmpDir = kubernetesExposable.getTmpDir();
        this.exposedPort = kubernetesExposable.getContainerizedPort();
        this.exposedService = kubernetesExposable.getExposedService();
        this.annotations = kubernetesExposable.getAnnotations();
        this.labels = kubernetesExposable.getLabels();
        this.selectors = kubernetesExposable.getSelectors();
        this.propertiesPrefix = kubernetesExposable.getPropertiesPrefix();
        this.properties = kubernetesExposable.getProperties();

        this.publishedServiceId = kubernetesExposable.getExposedServiceId();
    }


    /**
     * Reads status.loadBalancer.ingress[0] and prefers its ip over its hostname. Returns null when
     * the status has no ingress entry or the entry has neither field. Used both for Ingress
     * objects and for LoadBalancer services, which share this status layout.
     */
    @Nullable
    public static String getIngressHost(JsonObject obj) {
        // The path mixes object keys with the array index 0, so only the first ingress entry is
        // looked at.
        JsonElement ingress = JsonUtils.getOrNull_noJsonNull(obj, "status", "loadBalancer", "ingress", 0);
        if (ingress instanceof JsonObject ingressObj) {
            if (ingressObj.has("ip")) {
                return ingressObj.get("ip").getAsString();
            }
            if (ingressObj.has("hostname")) {
                return ingressObj.get("hostname").getAsString();
            }
        }
        return null;
    }

    /**
     * Returns spec.clusterIP as a string, or null when the path is absent. A headless service
     * carries the literal "None" here, and that is returned as is.
     */
    @Nullable
    public static String getClusterIP(JsonObject obj) {
        JsonElement clusterIp = JsonUtils.getOrNull_noJsonNull(obj, "spec", "clusterIP");
        if (clusterIp != null) {
            return clusterIp.getAsString();
        }
        return null;
    }

    /**
     * Maps each endpoint name to its first address, reading only the first EndpointSlice of a
     * kubectl list. The name is the endpoint's hostname when set, otherwise its targetRef.name.
     * Endpoints with a blank name or no addresses are skipped, and a repeated name keeps the last
     * address seen. Never returns null: an empty list or empty slice gives an empty map.
     */
    @NotNull
    public static Map<String, String> getEndpointIPs(JsonObject obj) {
        Map<String, String> ret = new HashMap<>();
        if (obj.has("items") && !obj.getAsJsonArray("items").isEmpty()) {
            // Only items[0] is read, so a service whose endpoints are spread over several slices
            // contributes just the first slice.
            JsonObject item = obj.getAsJsonArray("items").get(0).getAsJsonObject();
            if (item.has("endpoints") && !item.getAsJsonArray("endpoints").isEmpty()) {
                for (JsonElement endpoint : item.getAsJsonArray("endpoints")) {
                    JsonObject endpointObj = endpoint.getAsJsonObject();
                    String endpointName = null;
                    if (endpointObj.has("hostname")) {
                        endpointName = endpointObj.getAsJsonPrimitive("hostname").getAsString();
                    } else if (endpointObj.has("targetRef") && endpointObj.getAsJsonObject("targetRef").has("name")) {
                        endpointName = endpointObj.getAsJsonObject("targetRef").getAsJsonPrimitive("name").getAsString();
                    }

                    if (StringUtils.isNotBlank(endpointName) && endpointObj.has("addresses") && !endpointObj.getAsJsonArray("addresses").isEmpty()) {
                        String ip = endpointObj.getAsJsonArray("addresses").get(0).getAsString();
                        ret.put(endpointName, ip);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads items[0].ports[0].port from an EndpointSlice list, which is the port the backing pods
     * listen on rather than the service port; null when absent.
     */
    @Nullable
    public static Integer getEndpointPort(JsonObject obj) {
        JsonElement port = JsonUtils.getOrNull_noJsonNull(obj, "items", 0, "ports", 0, "port");
        if (port != null) {
            return port.getAsInt();
        }
        return null;
    }

    /**
     * Reads spec.ports[0].port, so a multi-port Service is reduced to its first declared port.
     * Null when spec.ports is missing, which inferExposedEndpoints turns into 80 for ingresses.
     */
    @Nullable
    public static Integer getServicePort(JsonObject obj) {
        JsonElement port = JsonUtils.getOrNull_noJsonNull(obj, "spec", "ports", 0, "port");
        if (port != null) {
            return port.getAsInt();
        }
        return null;
    }


    /**
     * Reads spec.ports[0].nodePort, which Kubernetes fills in for NodePort and LoadBalancer
     * services. It is null for a plain ClusterIP service.
     */
    @Nullable
    public static Integer getNodePort(JsonObject obj) {
        JsonElement port = JsonUtils.getOrNull_noJsonNull(obj, "spec", "ports", 0, "nodePort");
        if (port != null) {
            return port.getAsInt();
        }
        return null;
    }

    /**
     * Prefers the first address published in the gateway status and falls back to the hostname
     * annotation. Null when neither exists, in which case no gateway endpoint is inferred.
     */
    @Nullable
    public static String getGatewayAddress(JsonObject obj) {
        JsonElement addressValue = JsonUtils.getOrNull_noJsonNull(obj, "status", "addresses", 0, "value");
        if (addressValue != null) {
            return addressValue.getAsString();
        }
        // Without status.addresses, fall back to the gateway hostname annotation
        JsonElement hostnameAnnotation = JsonUtils.getOrNull_noJsonNull(obj, "metadata", "annotations", DKU_NOTEBOOK_GATEWAY_HOSTNAME);
        if (hostnameAnnotation != null) {
            return hostnameAnnotation.getAsString();
        }
        return null;
    }

    /**
     * Returns the route's host from annotations only, since an HTTPRoute status carries no
     * address. The lattice-assigned domain name is tried first, then the gateway hostname
     * annotation, else null.
     */
    @Nullable
    public static String getRouteAddress(JsonObject obj) {
        // AWS Lattice stores the assigned domain name in an annotation
        JsonElement awsLatticeAnnotation = JsonUtils.getOrNull_noJsonNull(obj, "metadata", "annotations", "application-networking.k8s.aws/lattice-assigned-domain-name");
        if (awsLatticeAnnotation != null) {
            return awsLatticeAnnotation.getAsString();
        }
        // Otherwise fall back to the gateway hostname annotation on the route
        JsonElement hostnameAnnotation = JsonUtils.getOrNull_noJsonNull(obj, "metadata", "annotations", DKU_NOTEBOOK_GATEWAY_HOSTNAME);
        if (hostnameAnnotation != null) {
            return hostnameAnnotation.getAsString();
        }
        return null;
    }

    /**
     * Runs kubectl get nodes and maps each node name to its InternalIP address. Nodes without a
     * name or without an InternalIP are left out, and when a node lists several InternalIP entries
     * the last one wins. Throws when kubectl exits non-zero; expositionLog must be non-null
     * because it is written to directly.
     */
    @NotNull
    public static Map<String, String> getNodesInternalIPs(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                                                          File tmpDir, DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
        // getKubeCtlCommand builds the full kubectl invocation from the project and container
        // settings, and the trailing arguments become the subcommand.
        ProcessBuilder pollServiceProcessBuilder = new ProcessBuilder(
                KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false,
                        "get", "nodes", "-o", "json"));
        pollServiceProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
        pollServiceProcessBuilder.directory(tmpDir);
        logger.info("Get node IPs " + Joiner.on(" ").join(pollServiceProcessBuilder.command()));
        expositionLog.handle("Poll node IPs " + Joiner.on(" ").join(pollServiceProcessBuilder.command()), false);
        RegularProcess pollServiceProcess = new RegularProcess(pollServiceProcessBuilder, tmpDir);
        pollServiceProcess.start();
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        // Stdout is only collected as bytes for JSON parsing. Stderr lines, stamped and tagged
        // [nodePort], go to both the exposition log and the tail builder.
        DKUtils.ExecOutputConsumer pollServiceEoc = new DKUtils.ExecOutputConsumer()
                .withTimestamps(true).withLineContext("[nodePort]")
                .withErrorConsumer(expositionLog)
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(outputCollector);
        pollServiceEoc.start(pollServiceProcess.getInputStream(), pollServiceProcess.getErrorStream(), null);
        // A non-zero exit code throws before finish is called or any output is parsed, so callers
        // never get a partial map.
        int rv = pollServiceProcess.waitFor();
        if (rv != 0) {
            throw new Exception("Unable to get nodeIPs of cluster");
        }
        pollServiceEoc.finish();
        // The whole of stdout must be one JSON object, the kubectl node list.
        JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
        if (logger.isTraceEnabled()) {
            logger.trace("Service JSON: " + JSON.prettyLog(obj));
        }
        // A list without items yields an empty map rather than an error.
        Map<String, String> ips = Maps.newHashMap();
        if (obj.has("items")) {
            JsonArray nodesArr = obj.getAsJsonArray("items");
            for (int i = 0; i < nodesArr.size(); i++) {
                JsonObject nodeElt = nodesArr.get(i).getAsJsonObject();

                String name = JsonUtils.getOrNullStr(nodeElt, "metadata", "name");

                if (name != null) {
                    JsonElement addresses = JsonUtils.getOrNull_noJsonNull(nodeElt, "status", "addresses");

                    if (addresses instanceof JsonArray addressesArr) {
                        for (int j = 0; j < addressesArr.size(); j++) {
                            JsonObject addressObj = addressesArr.get(j).getAsJsonObject();
                            if (addressObj.has("type") && !addressObj.get("type").isJsonNull()
                                    && "InternalIP".equals(addressObj.getAsJsonPrimitive("type").getAsString())
                                    && addressObj.has("address") && !addressObj.get("address").isJsonNull()) {
                                ips.put(name, addressObj.getAsJsonPrimitive("address").getAsString());
                            }
                        }
                    }
                }
            }
        }
        return ips;
    }

    /**
     * Infers the exposed endpoints from a described k8s object (service, ingress, gateway or httproute)
     */
    @NotNull
    public static List<ExposedEndpointConsumer.ExposedEndpoint> inferExposedEndpoints(AuthCtx authCtx,
                                                                                      String projectKey,
                                                                                      String expositionType,
                                                                                      JsonObject obj,
                                                                                      DKUtils.LineSubscriptionAttacher expositionLog,
                                                                                      DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                                                      ContainerExecRuntimeConfig containerConfig,
                                                                                      File tmpDir,
                                                                                      String scheme,
                                                                                      String servicePath,
                                                                                      int exposedPort,
                                                                                      Map<String, String> proxiedHeaders,
                                                                                      boolean useEndpoint) throws Exception {
        List<ExposedEndpointConsumer.ExposedEndpoint> l = Lists.newArrayList();
        // Returns an empty list, never null, both for a null object and for any object it cannot
        // interpret; a missing kind also ends with the empty list.
        if (obj == null) {
            return l;
        }

        // type selects the switch branch below. It is the kind itself for gateway, httproute and
        // ingress, and spec.type for a Service; e.g. kind Service with spec.type NodePort gives
        // "NodePort", which is matched as "nodeport".
        String type;
        if (obj.has("kind") && !obj.getAsJsonPrimitive("kind").isJsonNull()) {
            String kind = obj.getAsJsonPrimitive("kind").getAsString();

            // Kinds are compared case-insensitively, so "HTTPRoute" matches "httproute".
            if ("gateway".equalsIgnoreCase(kind)) {
                type = "gateway";
            } else if ("httproute".equalsIgnoreCase(kind)) {
                type = "httproute";
            } else if ("ingress".equalsIgnoreCase(kind)) {
                type = "ingress";
            } else if ("service".equalsIgnoreCase(kind)) {
                if (obj.has("spec") && obj.getAsJsonObject("spec").has("type") && !obj.getAsJsonObject("spec").getAsJsonPrimitive("type").isJsonNull()) {
                    type = obj.getAsJsonObject("spec").getAsJsonPrimitive("type").getAsString();
                } else {
                    // A Service without spec.type cannot be classified, so nothing is inferred.
                    return l;
                }
            } else {
                // Any other kind, for example a Deployment, yields the empty list.
                return l;
            }

            // strip the leading and trailing / from the service path
            String cleanServicePath = StringUtils.defaultIfBlank(servicePath, "");
            // Example: "/lab/" becomes "lab", while "//lab" becomes "/lab" because only one slash
            // is stripped from each end. A null or blank path becomes empty.
            if (cleanServicePath.startsWith("/")) {
                cleanServicePath = cleanServicePath.substring(1);
            }
            if (cleanServicePath.endsWith("/")) {
                cleanServicePath = cleanServicePath.substring(0, cleanServicePath.length() - 1);
            }

            // Logs the resolved type, e.g. "ClusterIP" or "ingress", before any branch runs.
            expositionLog.handle("Infer endpoint from " + type, false);

            // The lower-cased type picks the branch. A Service type with no case here, such as
            // ExternalName, falls through and returns the empty list.
            switch (type.toLowerCase()) {
                case "clusterip":

                    // Target either the service cluster IP, or the IPs of the backing pods when useEndpoint is set

                    if (!useEndpoint) {
                        // Without useEndpoint the single endpoint is the service's cluster IP with
                        // its first service port, and it is added only when both are known.
                        String host = getClusterIP(obj);
                        Integer port = getServicePort(obj);

                        if (host != null && port != null) {
                            l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                    expositionType,
                                    null,
                                    scheme,
                                    host,
                                    port,
                                    null,
                                    ExposedEndpointConsumer.ExposedEndpointAvailability.CLUSTER));
                        }
                    } else {
                        // find the backing pods
                        String serviceId = obj.getAsJsonObject("metadata").getAsJsonPrimitive("name").getAsString();

                        // With useEndpoint the backing pods come from the EndpointSlices labelled
                        // with this service's name. This costs one more kubectl call, which throws
                        // if it fails.
                        JsonObject eobj = AbstractKubernetesExpositionHandler.describeEndpoint(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, serviceId, "[ay] ");

                        Map<String, String> hostIPs = getEndpointIPs(eobj);
                        Integer port = getEndpointPort(eobj);

                        if (!hostIPs.isEmpty() && port != null) {
                            for (Map.Entry<String, String> e : hostIPs.entrySet()) {
                                l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                        expositionType,
                                        e.getKey(),
                                        scheme,
                                        e.getValue(),
                                        port,
                                        null,
                                        ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL));
                            }
                        }
                    }
                    break;
                case "nodeport":
                    // A NodePort service is reachable on that port of every node, so one CLUSTER
                    // endpoint is added per node InternalIP, using the nodePort rather than the
                    // service port. The node list is fetched only when a nodePort is known.
                    Integer nodePort = getNodePort(obj);
                    if (nodePort != null) {
                        Map<String, String> nodesInternalIPs = getNodesInternalIPs(authCtx, projectKey, containerConfig, tmpDir, expositionLog, smartLogTailBuilder);
                        for (Map.Entry<String, String> e : nodesInternalIPs.entrySet()) {
                            l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                    expositionType,
                                    e.getKey(),
                                    scheme,
                                    e.getValue(),
                                    nodePort,
                                    null,
                                    ExposedEndpointConsumer.ExposedEndpointAvailability.CLUSTER));
                        }
                    }
                    break;
                case "ingress":
                    // An ingress without a load balancer address adds nothing. With one, the
                    // endpoint carries the cleaned service path and is marked PUBLIC.
                    String ingressHost = getIngressHost(obj);
                    Integer ingressPort = getServicePort(obj);

                    if (ingressPort == null) {
                        // default to port 80 when no service port is known
                        ingressPort = 80;
                    }

                    if (ingressHost != null) {
                        l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                expositionType,
                                null,
                                scheme,
                                ingressHost,
                                ingressPort,
                                cleanServicePath,
                                ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC));
                    }
                    break;
                case "loadbalancer":
                    // A LoadBalancer service needs both an external ip or hostname and a service
                    // port; the path is left null, unlike in the ingress case.
                    String lbHost = getIngressHost(obj);
                    Integer lbPort = getServicePort(obj);
                    if (lbHost != null && lbPort != null) {
                        l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                expositionType,
                                null,
                                scheme,
                                lbHost,
                                lbPort,
                                null,
                                ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC));
                    }
                    break;
                case "gateway":
                    String address = getGatewayAddress(obj);
                    if (address != null) {
                        // The port follows the scheme unless exposedPort is positive: http with
                        // exposedPort 0 gives 80, https gives 443, and an exposedPort of 8443 is
                        // used as is. Any scheme other than http, null included, counts as 443.
                        // Proxied headers are attached only to gateway and httproute endpoints.
                        int portForScheme = "http".equalsIgnoreCase(scheme) ? 80 : 443;
                        l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                expositionType,
                                null,
                                scheme,
                                address,
                                exposedPort <= 0 ? portForScheme : exposedPort,
                                cleanServicePath,
                                ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC).withHeaders(proxiedHeaders));
                    }
                    break;
                case "httproute":
                    String routeAddress = getRouteAddress(obj);
                    if (routeAddress != null) {
                        // Same port rule as the gateway branch, applied to the route's annotated
                        // address.
                        int portForScheme = "http".equalsIgnoreCase(scheme) ? 80 : 443;
                        l.add(new ExposedEndpointConsumer.ExposedEndpoint(
                                expositionType,
                                null,
                                scheme,
                                routeAddress,
                                exposedPort <= 0 ? portForScheme : exposedPort,
                                cleanServicePath,
                                ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC).withHeaders(proxiedHeaders));
                    }
                    break;
            }
        }
        return l;
    }

    /**
     * Describes a k8s object by name and returns the result as a JsonObject
     */
    public static JsonObject describeK8SObjectByName(AuthCtx authCtx,
                                                     String projectKey,
                                                     DKUtils.LineSubscriptionAttacher expositionLog,
                                                     DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                     ContainerExecRuntimeConfig containerConfig,
                                                     File tmpDir,
                                                     String logPrefix,
                                                     String objectType,
                                                     String objectId) throws Exception {

        // The object id is passed as the filter itself, so the command is "get <type> <id> -o
        // json", e.g. get ingress nb-ingress -o json, which returns the single object rather than
        // a list.
        return describeK8SObjectByNameOrLabel(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, objectType, objectId, objectId);
    }

    public static JsonObject describeK8SObjectByNameAndNamespace(AuthCtx authCtx,
                                                                 String projectKey,
                                                                 DKUtils.LineSubscriptionAttacher expositionLog,
                                                                 DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                                 ContainerExecRuntimeConfig containerConfig,
                                                                 File tmpDir,
                                                                 String logPrefix,
                                                                 String objectType,
                                                                 String objectId,
                                                                 String objectNamespace) throws Exception {
        // Adds the namespace flag after the name, e.g. get gateway gw --namespace infra -o json,
        // so an object outside the kubectl context's namespace can be read.
        return describeK8SObjectByNameOrLabel(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, objectType, objectId, objectId, "--namespace", objectNamespace);
    }

    /**
     * Lists objects of the type that carry the label labelName=objectId instead of fetching one by
     * name, so the result is a kubectl List whose items may be empty. objectId appears only in the
     * label value and the error message.
     */
    public static JsonObject describeK8SObjectByLabel(AuthCtx authCtx,
                                                      String projectKey,
                                                      DKUtils.LineSubscriptionAttacher expositionLog,
                                                      DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                      ContainerExecRuntimeConfig containerConfig,
                                                      File tmpDir,
                                                      String logPrefix,
                                                      String objectType,
                                                      String objectId,
                                                      String labelName) throws Exception {
        return describeK8SObjectByNameOrLabel(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, objectType, objectId, "-l", labelName + "=" + objectId);
    }

    /**
     * Builds "get <type> <filters...> -o json", runs it through kubectl in tmpDir and parses the
     * collected stdout as one JSON object. Stderr goes to the exposition log and the tail, with
     * logPrefix as line context. A non-zero exit, such as a name that is not found, throws with
     * the type and id in the message. A label filter that matches nothing exits zero with an empty
     * list.
     */
    private static JsonObject describeK8SObjectByNameOrLabel(AuthCtx authCtx,
                                                             String projectKey,
                                                             DKUtils.LineSubscriptionAttacher expositionLog,
                                                             DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                             ContainerExecRuntimeConfig containerConfig,
                                                             File tmpDir,
                                                             String logPrefix,
                                                             String objectType,
                                                             String objectId,
                                                             String... commandFilter) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("get");
        command.add(objectType);
        for (String arg : commandFilter) {
            command.add(arg);
        }
        command.add("-o");
        command.add("json");
        ProcessBuilder pollObjectProcessBuilder = new ProcessBuilder(
                KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false,
                        command.toArray(new String[0])));
        pollObjectProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
        pollObjectProcessBuilder.directory(tmpDir);
        logger.info("Poll " +objectType+ " status " + Joiner.on(" ").join(pollObjectProcessBuilder.command()));
        // Written before the process starts, so the log shows the exact command even when it later
        // fails.
        expositionLog.handle("Poll yaml " + Joiner.on(" ").join(pollObjectProcessBuilder.command()), false);
        RegularProcess pollObjectProcess = new RegularProcess(pollObjectProcessBuilder, tmpDir);
        pollObjectProcess.start();
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ExecOutputConsumer pollObjectEoc = new DKUtils.ExecOutputConsumer()
                .withTimestamps(true).withLineContext(logPrefix)
                .withErrorConsumer(expositionLog)
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(outputCollector);
        pollObjectEoc.start(pollObjectProcess.getInputStream(), pollObjectProcess.getErrorStream(), null);
        // The exit code is checked before finish and parsing, so a failed call never returns a
        // half-read object.
        int rv = pollObjectProcess.waitFor();
        if (rv != 0) {
            throw new Exception("Unable to get status of " + objectType + " " + objectId);
        }
        pollObjectEoc.finish();
        JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
        if (logger.isTraceEnabled()) {
            logger.trace(objectType + " JSON: " + JSON.prettyLog(obj));
        }
        return obj;
    }

    /**
     * Fetches a Service by name; its JSON is what the clusterip, nodeport and loadbalancer cases
     * of inferExposedEndpoints read.
     */
    public static JsonObject describeService(AuthCtx authCtx,
                                             String projectKey,
                                             DKUtils.LineSubscriptionAttacher expositionLog,
                                             DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                             ContainerExecRuntimeConfig containerConfig,
                                             File tmpDir,
                                             String serviceId,
                                             String logPrefix) throws Exception {
        return describeK8SObjectByName(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, "service", serviceId);
    }

    /**
     * Fetches the EndpointSlices of a service through the standard kubernetes.io/service-name
     * label, giving the list that getEndpointIPs and getEndpointPort read.
     */
    public static JsonObject describeEndpoint(AuthCtx authCtx,
                                              String projectKey,
                                              DKUtils.LineSubscriptionAttacher expositionLog,
                                              DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                              ContainerExecRuntimeConfig containerConfig,
                                              File tmpDir,
                                              String serviceId,
                                              String logPrefix) throws Exception {
        return describeK8SObjectByLabel(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, "endpointslice", serviceId, "kubernetes.io/service-name");
    }

    /**
     * Fetches an Ingress by name, the input for the ingress case of inferExposedEndpoints.
     */
    public static JsonObject describeIngress(AuthCtx authCtx,
                                             String projectKey,
                                             DKUtils.LineSubscriptionAttacher expositionLog,
                                             DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                             ContainerExecRuntimeConfig containerConfig,
                                             File tmpDir,
                                             String ingressId,
                                             String logPrefix) throws Exception {
        return describeK8SObjectByName(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, "ingress", ingressId);
    }

    /**
     * Uses the namespaced lookup only for a non-blank namespace; a null or blank one falls back to
     * the kubectl context's namespace.
     */
    protected static JsonObject describeGateway(AuthCtx authCtx,
                                                String projectKey,
                                                DKUtils.LineSubscriptionAttacher expositionLog,
                                                DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                ContainerExecRuntimeConfig containerConfig,
                                                File tmpDir,
                                                String gatewayId,
                                                String gatewayNamespace,
                                                String logPrefix) throws Exception {
        if (StringUtils.isNotBlank(gatewayNamespace)) {
            return describeK8SObjectByNameAndNamespace(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, "gateway", gatewayId, gatewayNamespace);
        } else {
            return describeK8SObjectByName(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, "gateway", gatewayId);
        }
    }

    /**
     * Fetches an HTTPRoute by name in the context's namespace; unlike describeGateway, it takes no
     * namespace.
     */
    protected static JsonObject describeHttpRoute(AuthCtx authCtx,
                                                  String projectKey,
                                                  DKUtils.LineSubscriptionAttacher expositionLog,
                                                  DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                                  ContainerExecRuntimeConfig containerConfig,
                                                  File tmpDir,
                                                  String httprouteId,
                                                  String logPrefix) throws Exception {
        return describeK8SObjectByName(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir, logPrefix, "httproute", httprouteId);
    }

    /**
     * Polled item for the service watcher. Its key is the service id, so one service maps to at
     * most one forwarder key.
     */
    private class ServicePolled implements KubernetesObjectWatchingThread.KubernetesObjectPolled {
        private final String svcId;

        public ServicePolled(String svcId) {
            this.svcId = svcId;
        }

        @Override
        public String key() {
            return svcId;
        }
    }

    /**
     * Watches one service with kubectl get service and, while the service exists, keeps a
     * ServicePortForwarderThread for it. It is also that forwarder's listener: forward, unforward
     * and setForwardPid update the shared ExpositionStatus, notify the consumer and rewrite the
     * status file. Writes to the status and start files synchronize on the handler class, so
     * writers in the same JVM do not interleave.
     */
    protected class ServicesPortForwarderThread extends KubernetesObjectWatchingThread<ServicePortForwarderThread, ServicePolled> implements PortForwardUtils.PortForwardsOverseer, PortForwardUtils.SinglePortForwardListener {
        private final String serviceId;
        private final ExposedEndpointConsumer endpointConsumer;

        /**
         * Local forward port per service id, added by forward and removed by unforward, which
         * reads it to rebuild the endpoint it deregisters.
         */
        private final Map<String, Integer> ports = Maps.newHashMap();
        /**
         * Changed in place and written out whole after each change: endpoints holds the live
         * forwards, and raw maps each service id to its port-forward pid.
         */
        private final ExpositionHandler.ExpositionStatus status;
        /**
         * Tells this watcher's files apart in tmpDir, e.g. identifier abc gives
         * port-forward-abc-status.json and port-forward-abc-start.json.
         */
        private final String statusFileIdentifier;

        private File getStatusFile() {
            return new File(tmpDir, "port-forward-" + statusFileIdentifier + "-status.json");
        }

        private File getStartFile() {
            return new File(tmpDir, "port-forward-" + statusFileIdentifier + "-start.json");
        }

        /**
         * Writes the initial status to disk at once, so the status file exists before any forward
         * has started.
         */
        public ServicesPortForwarderThread(String serviceId, ExposedEndpointConsumer endpointConsumer, ExpositionHandler.ExpositionStatus status, String statusFileIdentifier) throws IOException {
            super(authCtx, projectKey, executionId, containerConfig, tmpDir);
            this.serviceId = serviceId;
            this.endpointConsumer = endpointConsumer;
            this.status = status;
            this.statusFileIdentifier = statusFileIdentifier;
            setName("K8SPFForwarder-" + executionId + "-" + this.getId());
            synchronized (AbstractKubernetesExpositionHandler.class) {
                JSON.prettyToFile(status, getStatusFile());
            }
        }

        /**
         * Records the local port, registers a LOCAL endpoint with no scheme or host, adds it to
         * the status and saves the file, in that order.
         */
        @Override
        public void forward(String svcId, int port) throws Exception {
            logger.info("Forwarding of " + svcId + " on " + port + " started");
            ports.put(svcId, port);
            ExposedEndpointConsumer.ExposedEndpoint endpoint = new ExposedEndpointConsumer.ExposedEndpoint(
                    expositionType(), svcId, null, null, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
            endpointConsumer.registerPort(endpoint);
            status.endpoints.add(endpoint);
            synchronized (AbstractKubernetesExpositionHandler.class) {
                JSON.prettyToFile(status, getStatusFile());
            }
        }

        @Override
        public void unforward(String svcId, Integer port) throws Exception {
            // The port the caller passes is not used; the one recorded by forward is, and -1 is
            // sent when the id has no recorded port.
            Integer removed = ports.remove(svcId);
            logger.info("Forwarding of " + svcId + " on " + removed + " stopped");
            endpointConsumer.deregisterPort(
                    new ExposedEndpointConsumer.ExposedEndpoint(
                            expositionType(), svcId, null, null, removed == null ? -1 : removed, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL
                            )
                    );
            // Every status entry with a matching id is collected first, so the collection is not
            // modified during the for-each loop. The pid that setForwardPid stored under the same
            // id is dropped afterwards.
            List<ExposedEndpointConsumer.ExposedEndpoint> endpointsToRemove = Lists.newArrayList();
            for (ExposedEndpointConsumer.ExposedEndpoint endpoint : status.endpoints) {
                if (StringUtils.equals(svcId, endpoint.id)) {
                    endpointsToRemove.add(endpoint);
                }
            }
            status.endpoints.removeAll(endpointsToRemove);
            if (status.raw != null) {
                if (status.raw.has(svcId)) {
                    status.raw.remove(svcId);
                }
            }
            synchronized (AbstractKubernetesExpositionHandler.class) {
                JSON.prettyToFile(status, getStatusFile());
            }
        }

        /**
         * Stores the kubectl port-forward pid under the object id in status.raw, creating that
         * object on first use, and saves it; unforward removes the same key.
         */
        @Override
        public void setForwardPid(String objectId, int pid) throws IOException {
            if (status.raw == null) {
                status.raw = new JsonObject();
            }
            status.raw.addProperty(objectId, pid);
            synchronized (AbstractKubernetesExpositionHandler.class) {
                JSON.prettyToFile(status, getStatusFile());
            }
        }

        /**
         * Fetches the Service by name, so the listing is the object itself and parsePolled treats
         * the presence of its metadata as proof that it exists.
         */
        @Override
        protected String[] getKubectlCommand() {
            return new String[]{"get", "service", "-o", "json", serviceId};
        }

        @Override
        protected void logLine(String line) {
            AbstractKubernetesExpositionHandler.this.logLine(line);
        }

        @Override
        protected DKULogger getLogger() {
            return logger;
        }

        /**
         * Routes kubectl stderr to the class logger at WARN, to the tail and to the exposition
         * log, stamped and tagged with logLinePrefix.
         */
        @Override
        protected void logProcessErrors(DKUtils.ExecOutputConsumer execOutputConsumer) {
            execOutputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN))
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withErrorConsumer(expositionLog)
                    .withTimestamps(true)
                    .withLineContext(logLinePrefix())
            ;
        }

        @Override
        protected String describe() {
            return "port forwarding";
        }

        @Override
        protected String describe(ServicePortForwarderThread object) {
            return object.getObjectDesc();
        }

        /**
         * Records this thread's start value in the start file, which a newer watcher with the same
         * identifier overwrites. A write failure is only logged, and isStillLatest then compares
         * against whatever the file already held.
         */
        @Override
        protected void onStart(long threadStart) {
            synchronized (AbstractKubernetesExpositionHandler.class) {
                try {
                    FileUtils.write(getStartFile(), Long.toString(threadStart), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("Failed to write thread start flag", e);
                }
            }
        }

        /**
         * True only while the start file still holds the value this thread wrote; a newer watcher
         * or an unreadable file makes it false.
         */
        @Override
        protected boolean isStillLatest(long threadStart) {
            try {
                long curStart = Long.parseLong(FileUtils.readFileToString(getStartFile(), StandardCharsets.UTF_8));
                return curStart == threadStart;
            } catch (IOException e) {
                logger.error("Failed to read thread start flag", e);
                return false;
            }
        }

        /**
         * A returned Service object has metadata, so it yields one polled entry keyed by the
         * watched serviceId; any other listing yields none.
         */
        @Override
        protected List<ServicePolled> parsePolled(JsonObject listing) {
            if (listing.has("metadata")) {
                return List.of(new ServicePolled(serviceId));
            } else {
                return List.of();
            }
        }

        /**
         * Each appearance of the service starts a new forwarder with this watcher as its listener,
         * and stopWatching does nothing to it.
         */
        @Override
        protected ServicePortForwarderThread startWatching(ServicePolled polled) {
            return new ServicePortForwarderThread(polled.svcId, this);
        }

        @Override
        protected void stopWatching(ServicePortForwarderThread watched) {
            // Nothing to do here
        }
    }

    /**
     * Forwards one service to a free local port with kubectl port-forward. Its key is the object
     * id, the same value that ServicePolled uses as its key.
     */
    private class ServicePortForwarderThread extends PortForwardUtils.SinglePortForwarderThread implements KubernetesObjectWatchingThread.KubernetesObjectWatched {
        public ServicePortForwarderThread(String serviceId, ServicesPortForwarderThread parent) {
            super(executionId, serviceId, tmpDir, parent, AbstractKubernetesExpositionHandler.this, "");
        }

        @Override
        public String key() {
            return getObjectId();
        }

        /**
         * The remote side of the forward is the container port set by init.
         */
        @Override
        protected int getTargetPort() {
            return exposedPort;
        }

        @Override
        protected String getObjectDesc() {
            return "service " + objectId;
        }

        /**
         * A fresh unused local port is requested on each call, so the local port is not fixed.
         */
        @Override
        protected int getForwardPort() throws IOException {
            return DKUNetUtils.findUnusedPort();
        }

        /**
         * Example: object svc-a, forwardPort 41234 and exposedPort 8888 give port-forward
         * services/svc-a 41234:8888. No working directory is set here, unlike in the describe
         * helpers.
         */
        @Override
        protected ProcessBuilder getKubectlProcessBuilder(int forwardPort) throws IOException, InterruptedException {
            ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false,
                    "port-forward", "services/" + objectId, Integer.toString(forwardPort) + ":" + Integer.toString(exposedPort)));
            pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            return pb;
        }
    }

    /**
     * Pod behind the service together with the first address of its EndpointSlice entry; the key
     * is the pod name only, not the IP.
     */
    private class EndpointPolled implements KubernetesObjectWatchingThread.KubernetesObjectPolled {
        private final String podId;
        private final String ip;

        public EndpointPolled(String podId, String ip) {
            this.podId = podId;
            this.ip = ip;
        }

        @Override
        public String key() {
            return podId;
        }
    }

    /**
     * Holds only the pod name and IP, so that stopWatching can deregister the same endpoint that
     * startWatching registered; it runs nothing itself.
     */
    private class EndpointWatched implements KubernetesObjectWatchingThread.KubernetesObjectWatched {
        private final String podId;
        private final String ip;

        public EndpointWatched(String podId, String ip) {
            this.podId = podId;
            this.ip = ip;
        }

        @Override
        public String key() {
            return podId;
        }

        @Override
        public void start() {
            // Nothing to do here, the endpoint is registered when watching starts
        }

        @Override
        public void kill() {
            // Nothing to do here
        }
    }

    /**
     * Polls the service's EndpointSlices and registers one LOCAL endpoint per pod, at the pod IP
     * and the container port, instead of forwarding. Its files are named after exposedPort alone,
     * e.g. endpoints-8888-status.json and endpoints-8888-start.json, so any handler using the same
     * tmpDir and port uses the same files.
     */
    protected class PodEndpointsThread extends KubernetesObjectWatchingThread<EndpointWatched, EndpointPolled> {
        private final String serviceId;
        private final ExposedEndpointConsumer endpointConsumer;

        private final ExpositionHandler.ExpositionStatus status;

        public PodEndpointsThread(String serviceId, ExposedEndpointConsumer endpointConsumer, ExpositionHandler.ExpositionStatus status) throws IOException {
            super(authCtx, projectKey, executionId, containerConfig, tmpDir);
            this.serviceId = serviceId;
            this.endpointConsumer = endpointConsumer;
            this.status = status;
            setName("K8SEndpoints-" + executionId + "-" + this.getId());
            // Writes the initial status at once, so the file exists before any pod is seen.
            synchronized (AbstractKubernetesExpositionHandler.class) {
                JSON.prettyToFile(status, new File(tmpDir, "endpoints-" + exposedPort + "-status.json"));
            }
        }

        /**
         * Makes the running endpoints thread for this port see itself as outdated by raising the
         * stored start value by one, so its isStillLatest comparison fails. A missing, unreadable
         * or non-positive value leaves the file untouched, and any error is only logged.
         */
        public static void invalidateStartFileIfExists(File tmpDir, int exposedPort) {
            File startFile = new File(tmpDir, "endpoints-" + exposedPort + "-start.json");
            if (startFile.exists() && startFile.canRead()) {
                try {
                    long currentStart = Long.parseLong(FileUtils.readFileToString(startFile, StandardCharsets.UTF_8).trim());
                    if (currentStart > 0) {
                        FileUtils.write(startFile, Long.toString(currentStart + 1), StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to invalidate endpoint thread by altering start file", e);
                }
            }
        }

        /**
         * Selects every EndpointSlice labelled with the service name, the same query that
         * describeEndpoint runs.
         */
        @Override
        protected String[] getKubectlCommand() {
            return new String[]{"get", "endpointslice", "-o", "json", "-l", "kubernetes.io/service-name=" + serviceId};
        }

        @Override
        protected void logLine(String line) {
            AbstractKubernetesExpositionHandler.this.logLine(line);
        }

        @Override
        protected DKULogger getLogger() {
            return logger;
        }

        /**
         * Same stderr routing as the service watcher, but tagged pf-<exposedPort>, e.g. pf-8888.
         */
        @Override
        protected void logProcessErrors(DKUtils.ExecOutputConsumer execOutputConsumer) {
            execOutputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN))
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withErrorConsumer(expositionLog)
                    .withTimestamps(true)
                    .withLineContext("pf-" + exposedPort)
            ;
        }

        @Override
        protected String describe() {
            return "endpoints";
        }

        @Override
        protected String describe(EndpointWatched object) {
            return "endpoint of " + object.podId;
        }

        /**
         * Writes the port-keyed start file under the PortForwardExposition.class lock, the lock
         * that startWatching and stopWatching also take for the status file.
         */
        @Override
        protected void onStart(long threadStart) {
            synchronized (PortForwardExposition.class) {
                try {
                    FileUtils.write(new File(tmpDir, "endpoints-" + exposedPort + "-start.json"), Long.toString(threadStart), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("Failed to write thread start flag", e);
                }
            }
        }

        /**
         * True only while the port-keyed start file holds this thread's value. A newer thread on
         * the same port, a call to invalidateStartFileIfExists or a read error makes it false.
         */
        @Override
        protected boolean isStillLatest(long threadStart) {
            try {
                long curStart = Long.parseLong(FileUtils.readFileToString(new File(tmpDir, "endpoints-" + exposedPort + "-start.json"), StandardCharsets.UTF_8));
                return curStart == threadStart;
            } catch (IOException e) {
                logger.error("Failed to read thread start flag", e);
                return false;
            }
        }

        @Override
        protected long getWait() {
            return 5000;
        }

        /**
         * Reads only the first EndpointSlice and keeps endpoints that have an address and a
         * targetRef of kind Pod, taking the first address. Other endpoints are dropped, and a
         * listing with no items or no endpoints yields an empty list. Unlike getEndpointIPs, the
         * key is always targetRef.name, never the hostname.
         */
        @Override
        protected List<EndpointPolled> parsePolled(JsonObject listing) {
            if (listing.has("items") && !listing.getAsJsonArray("items").isEmpty()) {
                JsonObject endpointSlice = listing.getAsJsonArray("items").get(0).getAsJsonObject();
                if (endpointSlice.has("endpoints") && !endpointSlice.getAsJsonArray("endpoints").isEmpty()) {
                    List<EndpointPolled> ret = new ArrayList<>();
                    for (JsonElement endpointObj : endpointSlice.getAsJsonArray("endpoints")) {
                        JsonObject endpoint = endpointObj.getAsJsonObject();
                        if (endpoint.has("addresses") && !endpoint.getAsJsonArray("addresses").isEmpty()) {
                            String ip = endpoint.getAsJsonArray("addresses").get(0).getAsString();

                            if (endpoint.has("targetRef")
                                    && endpoint.getAsJsonObject("targetRef").has("kind")
                                    && "Pod".equals(endpoint.getAsJsonObject("targetRef").getAsJsonPrimitive("kind").getAsString())) {
                                String podId = endpoint.getAsJsonObject("targetRef").getAsJsonPrimitive("name").getAsString();
                                ret.add(new EndpointPolled(podId, ip));
                            }
                        }
                    }
                    return ret;
                } else {
                    return List.of();
                }
            } else {
                return List.of();
            }
        }

        /**
         * Registers the pod as a LOCAL endpoint at its IP and the container port, records it in
         * the status and saves the file, then returns the handle that stopWatching will later
         * receive.
         */
        @Override
        protected EndpointWatched startWatching(EndpointPolled polled) throws Exception {
            logger.info("Endpoint of " + polled.podId + " on " + exposedPort + " appeared");
            ExposedEndpointConsumer.ExposedEndpoint endpoint = new ExposedEndpointConsumer.ExposedEndpoint(
                    expositionType(), polled.podId, null, polled.ip, exposedPort, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
            endpointConsumer.registerPort(endpoint);
            status.endpoints.add(endpoint);
            synchronized (PortForwardExposition.class) {
                JSON.prettyToFile(status, new File(tmpDir, "endpoints-" + exposedPort + "-status.json"));
            }
            return new EndpointWatched(polled.podId, polled.ip);
        }

        /**
         * Deregisters an endpoint built from the same fields as in startWatching, so the consumer
         * can match it. It then removes every status entry with this pod's id and saves the file.
         */
        @Override
        protected void stopWatching(EndpointWatched watched) throws Exception {
            logger.info("Forwarding of " + watched.podId + " on " + exposedPort + " disappeared");
            endpointConsumer.deregisterPort(
                    new ExposedEndpointConsumer.ExposedEndpoint(
                            expositionType(), watched.podId, null, watched.ip, exposedPort, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL
                    )
            );
            List<ExposedEndpointConsumer.ExposedEndpoint> endpointsToRemove = Lists.newArrayList();
            for (ExposedEndpointConsumer.ExposedEndpoint endpoint : status.endpoints) {
                if (StringUtils.equals(watched.podId, endpoint.id)) {
                    endpointsToRemove.add(endpoint);
                }
            }
            status.endpoints.removeAll(endpointsToRemove);
            synchronized (PortForwardExposition.class) {
                JSON.prettyToFile(status, new File(tmpDir, "endpoints-" + exposedPort + "-status.json"));
            }
        }
    }

    /**
     * Shared by the handler, its static kubectl helpers and all inner threads. It is declared
     * last, but as a static field it is set up before any method can run.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.k8s.expose");
}
