/*
 * Turns an exposed container port into a Kubernetes service plus ingress and publishes the ingress
 * address as an endpoint. init builds the service and ingress YAML from the params and the
 * superclass state, writes them to tmpDir and records the kubectl "-f" arguments in serviceFiles.
 * start applies those files, and waitReady polls the ingress until it reports a host, registers
 * the endpoint with the consumer, then waits for a healthy backend annotation when one is present.
 * getStatus re-describes the ingress on demand, and cleanup deletes the same file set, so init
 * must run before start, waitReady and cleanup can act. The static ParamDesc builders describe the
 * settings that fill the params fields.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.autoconfig.ParamDesc.SelectChoice;
import com.daltetra.dip.autoconfig.ParamDesc.Type;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils.IngressTLS;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.exposition.Exposables.Exposable;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpoint;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpointAvailability;
import com.daltetra.dip.exposition.ExpositionHandler.ExpositionStatus;
import com.daltetra.dip.exposition.ExpositionParams.Annotation;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.LineSubscriptionAttacher;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.DKUtils.TailerLineSubscription;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.webapps.backend.NginxUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.Yaml;

public class AbstractIngressExposition {

	/**
	 * One manual TLS certificate entry, listed in tlsCertHosts; the shown code never reads these
	 * fields itself, and it hands the TLS list to getIngressTLS only when tlsTermination is set.
	 */
	static public class TLSCertHost {
		public String secretName = null; // name to assign to the kubernetes secret created
		public String keyPath = null; // path to private key
		public String crtPath = null; // path to certificate
		public List<String> hosts = Lists.newArrayList(); // domain names served by the certificate
		public String hostForDSS; // optional host DSS uses to access the webapp
	}

	/**
	 * Public fields filled from the exposition configuration; init reads them once to derive the
	 * handler's port, scheme, forcedUrl, annotations and host rules.
	 */
	public abstract static class AbstractIngressExpositionParams implements ExpositionParams {
		// Annotations on the generated Kubernetes service
		public List<Annotation> serviceAnnotations = Lists.newArrayList();

		// Annotations on the generated Kubernetes ingress
		public List<Annotation> ingressAnnotations = Lists.newArrayList();

		// Manual TLS configuration
		public boolean tlsTermination = false;
		public List<TLSCertHost> tlsCertHosts = Lists.newArrayList(); // if tlsTermination: cert info

		// cf getPortParamDesc
		// Port the service is listening on
		public int port = 80;
		/**
		 * Compared with "https" in init, where it picks 443 as the automatic port; any other value
		 * picks 80.
		 */
		public String scheme = "http";
		/**
		 * Copied into the handler only when non-blank, then attached to every endpoint through
		 * withForcedUrl.
		 */
		public String forcedUrl;

		// Optional: hosts to add in the rules of the ingress, * for a catch-all rule
		public List<String> extraHosts = Lists.newArrayList();
		
		public String hostForDSS; // optional Host header DSS uses to access the webapp
		
		public String getScheme() {
			return scheme;
		}
		
		public int getPort() {
			return port;
		}
		
		public String getForcedUrl() {
			return forcedUrl;
		}
		
		public String getHostForDSS() {
			return hostForDSS;
		}
		
		/**
		 * Returns the params' own list; expandRuleForHosts copies it before handing it on.
		 */
		public List<String> getExtraHosts() {
			return extraHosts;
		}
		
		/**
		 * Mutates this object: annotation entries and a non-blank forcedUrl are expanded against
		 * vc, while extraHosts, tlsCertHosts and hostForDSS are left unexpanded.
		 */
		public void expandParametersInPlace(VariablesContext vc) {
			// Expand variables in the annotations and the forced URL
			for (Annotation annotation : serviceAnnotations) {
				annotation.expandParametersInPlace(vc);
			}
			for (Annotation annotation : ingressAnnotations) {
				annotation.expandParametersInPlace(vc);
			}
			if (StringUtils.isNotBlank(forcedUrl)) {
				forcedUrl = vc.expandAllowUnresolved(forcedUrl);
			} 
		}
	}
	
	/**
	 * The "<= 0 for auto" rule is applied in init: port 0 with scheme "https" resolves to 443, and
	 * port -1 with "http" resolves to 80.
	 */
	static public ParamDesc getPortParamDesc() {
		ParamDesc port = new ParamDesc();
		port.type = Type.INT;
		port.mandatory = true;
		port.name = "port";
		port.label = "Port";
		port.defaultValue = 80;
		port.description = "Leave any value <= 0 for auto";
		return port;
	}

	/**
	 * In this class getPortName returns null, so the generated service port and ingress backend
	 * carry no name unless a subclass supplies one.
	 */
	static public ParamDesc getPortNameParamDesc() {
		ParamDesc d = new ParamDesc();
		d.type = Type.STRING;
		d.mandatory = false;
		d.name = "portName";
		d.label = "Port name";
		d.defaultValue = null;
		d.description = "Optional: name this port to reference it reliably in Ingress rules";
		return d;
	}

	/**
	 * The choice values are the exact strings init compares against when choosing the automatic
	 * port.
	 */
	static public ParamDesc getSchemeParamDesc() {
		ParamDesc scheme = new ParamDesc();
		scheme.type = Type.SELECT;
		scheme.name = "scheme";
		scheme.label = "Scheme";
		scheme.defaultValue = "http";
		scheme.selectChoices = Lists.newArrayList();
		scheme.selectChoices.add(new SelectChoice().withLabel("HTTP").withValue("http"));
		scheme.selectChoices.add(new SelectChoice().withLabel("HTTPS").withValue("https"));
		return scheme;
	}

	static public ParamDesc getForcedUrlParamDesc() {
		ParamDesc forcedUrl = new ParamDesc();
		forcedUrl.type = Type.STRING;
		forcedUrl.name = "forcedUrl";
		forcedUrl.label = "Public URL";
		forcedUrl.description = "Base URL to present to the user for accessing services deployed by this ingress";
		return forcedUrl;
	}

	/**
	 * Each distinct entry becomes its own copy of the first ingress rule; "*" or a blank entry
	 * produces a rule without a host.
	 */
	static public ParamDesc getExtraHostsParamDesc() {
		ParamDesc extraHosts = new ParamDesc();
		extraHosts.type = Type.STRINGS;
		extraHosts.name = "extraHosts";
		extraHosts.label = "Additional hosts";
		extraHosts.description =  "Hosts to use in the rules of the ingress. If non-empty, you may use * to add a catch-all rule. Be careful, using a wildcard will redirect all calls targeting the node.";
		return extraHosts;
	}

	/**
	 * A non-blank value ends up as the Host header in getProxiedHeaders on every endpoint this
	 * handler builds.
	 */
	static public ParamDesc getHostForDSS() {
		ParamDesc hostForDSS = new ParamDesc();
		hostForDSS.type = Type.STRING;
		hostForDSS.name = "hostForDSS";
		hostForDSS.label = "Host used by DSS";
		hostForDSS.description = "Host that DSS will use (for https or when the ingress has several rules with different hosts)";
		return hostForDSS;
	}
	
	/** Exposition desc with the service and ingress annotations */
	static public ExpositionDesc getDesc() {
		// The param names equal the field names of AbstractIngressExpositionParams that init reads
		// the annotation pairs from.
		ParamDesc serviceAnnotations = new ParamDesc();
		serviceAnnotations.type = Type.KEY_VALUE_LIST;
		serviceAnnotations.name = "serviceAnnotations";
		serviceAnnotations.label = "Service annotations";

		ParamDesc ingressAnnotations = new ParamDesc();
		ingressAnnotations.type = Type.KEY_VALUE_LIST;
		ingressAnnotations.name = "ingressAnnotations";
		ingressAnnotations.label = "Ingress annotations";

		return new ExpositionDesc()
		.withParam(serviceAnnotations)
		.withParam(ingressAnnotations);
	}

	/**
	 * Lifecycle in the shown code: init, then start, then waitReady; getStatus may be called
	 * repeatedly and cleanup ends it, after which getStatus returns an empty status.
	 */
	public abstract static class AbstractIngressExpositionHandler<T extends AbstractIngressExpositionParams> extends AbstractKubernetesExpositionHandler {
		protected final T params;
		/**
		 * Resolved in init from params; it is the public port advertised in endpoints, not the
		 * service port chosen for Kubernetes.
		 */
		protected int port;
		protected String scheme;
		
		protected String forcedUrl;
		/**
		 * Alternating "-f" and path arguments for kubectl; null until init, so cleanup skips
		 * deletion before init and start would fail on it.
		 */
		protected List<String> serviceFiles;

		/**
		 * Set in init and used by waitReady for its waiting labels, so init must come before
		 * waitReady.
		 */
		private IStateLabelAggregator stateLabelAggregator;
		private boolean closed;
		/**
		 * Shared with describeIngress, which overwrites raw on every call; waitReady appends the
		 * registered endpoint and sets isHealthy at its end.
		 */
		private ExpositionStatus status = new ExpositionStatus();

		AbstractIngressExpositionHandler(
			AuthCtx authCtx,
			String projectKey, ContainerExecRuntimeConfig containerConfig, T params, ExposedEndpointConsumer endpointConsumer
		) {
			super(authCtx, projectKey, containerConfig, endpointConsumer);
			this.params = params;
		}
		
		/**
		 * Sets closed before deleting so getStatus stops describing the ingress even when the
		 * delete fails; the same file list removes service, ingress, secrets and extra objects.
		 */
		@Override
		public void cleanup() {
			closed = true;
			if (serviceFiles != null) {
				logger.info("Remove ingress service");
				try {
					KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, serviceFiles.toArray(new String[0]));
				} catch (IOException e) {
					logger.error("Could not stop Kubernetes service", e);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, since catching InterruptedException clears it.
					Thread.currentThread().interrupt();
					logger.error("Interrupted while stopping Kubernetes service", e);
				}
			}
		}

		@Override
		public void init(Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
			this.stateLabelAggregator = stateLabelAggregator;
			super.init(exposable, stateLabelAggregator);

			logger.info("Add ingress service");
			
			// Both maps start from the superclass annotations; params entries with a non-blank key
			// override on the same key, and a blank value is stored as "".
			Map<String,String> serviceAnnotations = new HashMap<>(annotations);
			Map<String,String> ingressAnnotations = new HashMap<>(annotations);
			
			for (Annotation kv : params.serviceAnnotations) {
				if (StringUtils.isNotBlank(kv.from))
					serviceAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
			}
			for (Annotation kv : params.ingressAnnotations) {
				if (StringUtils.isNotBlank(kv.from))
					ingressAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
			}
			
			scheme = params.getScheme();
			// Example: params.port 8080 keeps 8080; params.port 0 with scheme "https" gives 443.
			if (params.getPort()>0) {
				port = params.getPort();
			} else {
				port = "https".equals(scheme) ? 443 : 80;
			}
			
			if (StringUtils.isNotBlank(params.getForcedUrl())) {
				forcedUrl = params.getForcedUrl();
			}

			// potential customization for standard yamls
			List<String> extraFiles = getExtra(serviceAnnotations, ingressAnnotations);

			// Kubernetes service pointing to the exposed port, then ingress pointing to the service
			int servicePort = DKUNetUtils.findUnusedK8SPort();
			// The service listens on servicePort, chosen by findUnusedK8SPort, and forwards to
			// exposedPort from the superclass; the ingress targets servicePort.
			File serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");

			@Nullable String servicePortName = getPortName();
			// The leading newline and four spaces align the name key under the "- port:" list
			// item, e.g. "- port: 30000" followed by "    name: web".
			String servicePortNameFragment = StringUtils.isNotBlank(servicePortName) ? "\n    name: " + servicePortName : "";
			String serviceSnippet = String.format("  type: %s\n"+
			                                            "  ports:\n"+
			                                            "  - port: %d%s\n"+
			                                            "    targetPort: %d\n"+
			                                            "    protocol: TCP",
			                                      getServiceType(), servicePort, servicePortNameFragment, exposedPort);
			String serviceDesc = KubernetesExecUtils.getServiceConf(namePrefix,
			    executionId, serviceSnippet, labels, serviceAnnotations, selectors);
			logger.trace(() -> "service=\n" + serviceDesc);
			DKUFileUtils.writeFileUTF8(serviceFile, serviceDesc);

			List<IngressTLS> tls = Lists.newArrayList();
			List<String> secretFiles = null;
			// Without TLS termination an empty list reaches getIngressConf and secretFiles stays
			// null, adding nothing to the kubectl arguments.
			if (params.tlsTermination) {
				secretFiles = getIngressTLS(tls);
			}
			String ingressClassNameSpec = getIngressClassNameSpec();
			
			File ingressFile = new File(tmpDir, "ingress_" + executionId + ".yaml");
			String ingressDesc = KubernetesExecUtils.getIngressConf(namePrefix, executionId, servicePort,
			    servicePortName, getServicePath(), labels, ingressAnnotations, tls, containerConfig, ingressClassNameSpec);
			logger.info("ingress before expansion for hosts=\n"+ingressDesc);
			
			// An empty list leaves the generated rules untouched; otherwise the first rule becomes
			// a template.
			List<String> hosts = expandRuleForHosts();
			// duplicate the first rule of spec.rules once per host
			if (!hosts.isEmpty()) {
				logger.trace(() -> "Expand for hosts=" + JSON.log(hosts));
				DumperOptions dumperOptions = new DumperOptions();
				dumperOptions.setDefaultFlowStyle(FlowStyle.BLOCK);
				Yaml yamlHandler = new Yaml(dumperOptions);
				// The YAML is loaded through snakeyaml and converted to Gson so the rules can be
				// copied and edited as JSON.
				JsonObject ingressJson = JSON.toJsonObject(yamlHandler.load(ingressDesc)); // snakeyaml -> json
				JsonArray rulesArray = ingressJson.getAsJsonObject("spec").getAsJsonArray("rules");

				// The first rule is removed and its copies appended after any remaining rules.
				// Example: rules [A, B] with hosts ["x", "*"] yields B, A with host x, and A with
				// no host; the copies follow HashSet iteration order.
				JsonObject ruleObj = rulesArray.get(0).getAsJsonObject();
				rulesArray.remove(0);
				HashSet<String> uniqueHosts = Sets.newHashSet(hosts); // de-duplicate hosts
				for (String host : uniqueHosts) {
					JsonObject rule = (JsonObject)JSON.deepCopy(ruleObj);
					if (StringUtils.isNotBlank(host) && ! "*".equals(host)) {
						rule.addProperty("host", host); // no host for a catch-all rule
					}
					rulesArray.add(rule);
				}
				// Converted back to Java values so snakeyaml can dump it with the block style set
				// above.
				ingressDesc = yamlHandler.dump(JSON.toJavaLongPreserving(ingressJson));
				if (logger.isTraceEnabled()) {
					logger.trace("expanded to=\n" + ingressDesc);
				}
			}
			
			DKUFileUtils.writeFileUTF8(ingressFile, ingressDesc);
			// Order is service, ingress, then TLS secret arguments, then subclass extras; start
			// applies and cleanup deletes this exact list.
			serviceFiles = Lists.newArrayList("-f", serviceFile.getAbsolutePath(), "-f", ingressFile.getAbsolutePath());
			if (secretFiles != null) {
				serviceFiles.addAll(secretFiles);
			}
			if (extraFiles != null) {
				serviceFiles.addAll(extraFiles);
			}
		}
		
		/**
		 * Override to adjust the rules of the Ingress for given hosts. Defaults to the extraHosts of the params.
		 * When several hosts are generated, the first rule is duplicated for each of the hosts.
		 * 
		 * A blank host or * leaves the host of the rule empty, which makes it a catch-all rule.
		 * 
		 * @return the list of hosts to use for generating the rules. If empty, the rules are left as they are. 
		 */
		protected List<String> expandRuleForHosts() {
			// A copy, so overrides and callers can change the list without touching params.
			return Lists.newArrayList(params.getExtraHosts());
		}

		/**
		 * Only a non-blank hostForDSS produces a header; otherwise an empty map is attached.
		 */
		protected Map<String, String> getProxiedHeaders() {
			HashMap<String,String> headers = Maps.newHashMap();
			if (StringUtils.isNotBlank(params.getHostForDSS())) {
				headers.put("Host", params.getHostForDSS());
			}
			return headers;
		}

		@Override
		abstract protected String expositionType();

		/**
		 * Called when tlsTermination is set: fills the TLS entries and returns the extra kubectl file arguments.
		 */
		protected abstract List<String> getIngressTLS(List<IngressTLS> tls) throws IOException;
		
		protected abstract String getServicePath();
		
		protected abstract String getPublicServicePath();
 
		/**
		 * Passed only to the endpoint constructor used in getStatus.
		 */
		protected boolean shouldAddPublicApiPath() {
			return true;
		}
		
		/** Extra kubectl file arguments; may rely on the annotations built from params */
		protected abstract List<String> getExtra(Map<String, String> serviceAnnotations, Map<String, String> ingressAnnotations) throws IOException;

		/**
		 * Inserted verbatim after "type:" in the service snippet.
		 */
		protected String getServiceType() {
			return "NodePort";
		}
		
		/** Builds the name to give to the port in Kubernetes rules */
		protected @Nullable String getPortName() {
			return null;
		}
		
		protected abstract String getIngressClassNameSpec();

		/**
		 * Hook run before the generic exception when kubectl apply exits non-zero, letting a
		 * subclass throw a more specific error first.
		 */
		protected void checkServiceStartFailure(SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			// by default nothing
		}

		/**
		 * Runs the superclass start first, then one kubectl apply; output and errors go to both
		 * the log tail and the exposition log, prefixed "[ig] ".
		 */
		@Override
		public void start(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			super.start(expositionLog, smartLogTailBuilder);

			// start the service and ingress
			int serviceStart = new DKUtils.ExecBuilder()
					.withCwd(tmpDir)
					.withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
					.withArgs(KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, serviceFiles.toArray(new String[0])))
					.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
					.withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
					.withOutputConsumer(expositionLog)
					.withErrorConsumer(expositionLog)
					.withTimestamps(true)
					.withLineContext("[ig] ")
					.exec();
			if (serviceStart != 0) {
				checkServiceStartFailure(smartLogTailBuilder);
				// Reached only for a non-zero exit code and only if checkServiceStartFailure
				// returned without throwing.
				throw ProcessDiedException.getExceptionOnProcessDeath("Failed to start kubernetes service",
				    null, null, false, serviceStart, smartLogTailBuilder);
			}
			
		}
		
		/**
		 * Sleeps before each describe, including the first; the loop ends only when getIngressHost
		 * returns non-null, and describe exceptions propagate after the label is closed.
		 */
		@Override
		public void waitReady(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
			Closeable ipState = stateLabelAggregator.startWaitingOn("Waiting on ingress IP");
			String host;
			try {
				while (true) {
					Thread.sleep(pollInterval);
					JsonObject obj = describeIngress(expositionLog, smartLogTailBuilder);
					host = getIngressHost(obj);
					if (host != null)
						break;
				}
			} finally {
				ipState.close();
			}

			// The raw ingress host is passed through waitForHost, whose result is the host
			// registered in the endpoint.
			host = NginxUtils.waitForHost(host, stateLabelAggregator);

			// Register the endpoint
			ExposedEndpoint endpoint = new ExposedEndpoint(
					expositionType(),
					null,
					scheme,
					host,
					port,
					getPublicServicePath(),
					ExposedEndpointAvailability.PUBLIC
			).withForcedUrl(forcedUrl).withHeaders(getProxiedHeaders());
			// Registration happens before backend health is checked, so the endpoint is visible
			// while backends may still be starting.
			endpointConsumer.registerPort(endpoint);
			// keep the registered endpoint in the status
			status.endpoints.add(endpoint);
			
			// An absent annotation or a failed describe gives an empty map, and the health wait is
			// skipped entirely.
			CountMap<String> backendsStates = getBackendsStates(expositionLog, smartLogTailBuilder);
			if (backendsStates.size()>0) {
				// Wait until at least one backend is reported as healthy.
				Closeable state = null;
				try {
					// Accepts "Healthy", "healthy" or "HEALTHY". Inside the loop a failed describe
					// returns an empty map, which lacks all three, so polling continues rather
					// than ending.
					while (!(backendsStates.containsKey("Healthy") || backendsStates.containsKey("healthy") || backendsStates.containsKey("HEALTHY"))) {
						// Closes the previous label before opening a new one, keeping a single
						// waiting label. Example: {"be-1": "UNHEALTHY"} shows "Waiting on ingress
						// backends (UNHEALTHY (1))".
						if (state != null)
							state.close();
						
						List<String> chunks = Lists.newArrayList();
						for (Entry<String, MutableInt> status : backendsStates) {
							chunks.add(status.getKey() + " (" + status.getValue() + ")");	
						}
						state = stateLabelAggregator.startWaitingOn("Waiting on ingress backends (" + Joiner.on(", ").join(chunks) + ")");
						Thread.sleep(pollInterval);
						backendsStates = getBackendsStates(expositionLog, smartLogTailBuilder);
					}
				} finally {
					if (state != null)
						state.close();
				}
			}
			// Reached only after a host was found and either no backend annotation existed or a
			// healthy state appeared.
			status.isHealthy = true;
		}
		
		@Override
		public ExpositionStatus getStatus(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			// A fresh status per call; the field status only receives raw through describeIngress.
			ExpositionStatus status = new ExpositionStatus();
			if (!closed) {
				JsonObject obj = describeIngress(expositionLog, smartLogTailBuilder);
				String host = getIngressHost(obj);
				// Without a host the returned status has no endpoints and isHealthy keeps its
				// default.
				if (host != null) {
					ExposedEndpoint endpoint = new ExposedEndpoint(
							expositionType(),
							null,
							scheme,
							host,
							port,
							getPublicServicePath(),
							ExposedEndpointAvailability.PUBLIC,
							shouldAddPublicApiPath()
					).withForcedUrl(forcedUrl).withHeaders(getProxiedHeaders());
					status.endpoints.add(endpoint);
					// Reuses the object just described instead of issuing a second describe.
					CountMap<String> backendsStates = getBackendsStates(obj);
					if (backendsStates.size()>0) {
						status.isHealthy = backendsStates.containsKey("Healthy") || backendsStates.containsKey("healthy") || backendsStates.containsKey("HEALTHY");
					} else {
						status.isHealthy = true;
					}
				}
			}
			return status;
		}
		
		/**
		 * Swallows every exception and returns an empty map, which callers treat as "no backend
		 * information".
		 */
		private CountMap<String> getBackendsStates(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) {
			try {
				JsonObject obj = describeIngress(expositionLog, smartLogTailBuilder);
				return getBackendsStates(obj);
			} catch (Exception e) {
				logger.warn("unable to check for the presence of a backends annotation", e);
				return new CountMap<>();
			}
		}
		
		/**
		 * The annotation holds a JSON object mapping backend name to state; counts are per state.
		 * Example: {"a":"HEALTHY","b":"HEALTHY","c":"Unknown"} gives HEALTHY=2, Unknown=1.
		 */
		private CountMap<String> getBackendsStates(JsonObject obj) {
			CountMap<String> counts = new CountMap<>();
			if (obj.has("metadata") && obj.getAsJsonObject("metadata").has("annotations")
					&& obj.getAsJsonObject("metadata").getAsJsonObject("annotations").has("ingress.kubernetes.io/backends")) {
				String annotation = obj.getAsJsonObject("metadata").getAsJsonObject("annotations").get("ingress.kubernetes.io/backends").getAsString();
				Map<String, String> backends = (Map<String, String>)JSON.parse(annotation, new TypeToken<Map<String, String>>(){});
				for (Entry<String, String> backend : backends.entrySet()) {
					counts.inc(backend.getValue());
				}
			}
			return counts;
		}
		
		private JsonObject describeIngress(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder)
		    throws Exception {
			// The ingress is looked up by name as namePrefix + "-ingress-" + executionId.
			String ingressId = namePrefix + "-ingress-" + executionId;
			JsonObject obj = AbstractKubernetesExpositionHandler.describeIngress(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig, tmpDir,
			    ingressId, "[ig] ");
			// Side effect: every describe, from waitReady or getStatus, refreshes the raw object
			// kept in the handler's status.
			status.raw = obj;
			return obj;
		}

		@Override
		public ExposedEndpoint getExpectedExposedEndpoint(Exposable exposablePrototype) {
			// Uses the literal "${K8S_SERVICE_ADDRESS}" instead of a resolved host, so it needs no
			// kubectl call; scheme, port and forcedUrl are only set once init has run.
			return new ExposedEndpoint(expositionType(), null, scheme, "${K8S_SERVICE_ADDRESS}", port, getPublicServicePath(), ExposedEndpointAvailability.PUBLIC)
				.withForcedUrl(forcedUrl).withHeaders(getProxiedHeaders());
		}
	}

	/**
	 * Shared by the nested parameter and handler classes.
	 */
	private static DKULogger logger = DKULogger.getLogger("dip.webapp.expose");

}
