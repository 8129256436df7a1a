/*
 * Defines the Kubernetes Gateway API exposition. META describes the form fields, accepts only
 * Kubernetes containers and the WEBAPP and API_DEPLOYER kinds, expands variables in the stored
 * parameters, and builds a handler. The handler's init checks the parameters and writes YAML
 * manifests into tmpDir: a ClusterIP service, an optional health-check policy, a Gateway in
 * CREATE_NEW mode, and an HTTPRoute. Their paths are collected as "-f" pairs in serviceFiles.
 * start applies that list with one kubectl apply, and waitReady polls the gateway and route until
 * an address appears, then registers an endpoint. getStatus re-describes the same objects, and
 * cleanup deletes every file in the list, so init must run before start and before cleanup.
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
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.ExecBuilder;
import com.daltetra.dip.utils.DKUtils.LineSubscriptionAttacher;
import com.daltetra.dip.utils.DKUtils.SimpleExceptionExecCompletionHandler;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.DKUtils.TailerLineSubscription;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.webapps.backend.NginxUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A proxy using the Kubernetes Gateway API.
 */
public class GatewayAPIExposition {
	/**
	 * USE_EXISTING routes to the gateway named by gatewayName and gatewayNamespace. CREATE_NEW
	 * makes init write its own Gateway manifest from gatewayClass, listeners and gatewayYaml.
	 */
	public enum GatewayMode {
		USE_EXISTING,
		CREATE_NEW
	}

	/**
	 * init resolves GUESS from the container config's cloud.provider property: gke, eks or azure
	 * map to GKE, EKS_LATTICE or AZURE_ALB, and anything else maps to NONE. Each of those three
	 * values adds one health-check manifest to the applied files.
	 */
	public enum HealthCheckMode {
		NONE,
		GUESS,
		GKE,
		EKS_LATTICE,
		AZURE_ALB
	}

	/**
	 * Used as the protocol of each listener and, through protocolForDSS, as the endpoint scheme.
	 * When no positive port is given, it also picks the default port: 80 for HTTP and 443 for
	 * HTTPS.
	 */
	public enum ListenerProtocol {
		HTTP,
		HTTPS
	}

	/**
	 * Read only for HTTPS listeners built without custom YAML. In init any value other than
	 * TERMINATE, including null, produces "mode: Passthrough".
	 */
	public enum ListenerTLSMode {
		TERMINATE,
		PASSTHROUGH
	}
	
	/**
	 * Registry entry under the type "gateway_api". Stored parameters are bound to
	 * GatewayAPIExpositionParams, which both buildHandler and expandParametersInPlace read back
	 * through getParamsAs.
	 */
	public static final ExpositionMeta META = new ExpositionMeta() {
		@Override
		public String getType() {
			return "gateway_api";
		}

		@Override
		public Class<? extends ExpositionParams> getParamsClass() {
			return GatewayAPIExpositionParams.class;
		}

		@Override
		public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
			// Each ParamDesc name matches a field of GatewayAPIExpositionParams, or of
			// GatewayListener for listener sub-fields, so the entered values land in those fields.
			// The visibilityCondition strings test the form model and hide fields that do not
			// apply to the chosen gatewayMode.
			ParamDesc serviceAnnotations =  new ParamDesc();
				serviceAnnotations.type = Type.KEY_VALUE_LIST;  //As multiple
				serviceAnnotations.name = "serviceAnnotations";
				serviceAnnotations.label = "Service annotations";
				serviceAnnotations.description = "Applies to the ClusterIP service that is routed via the Gateway API";
			
			ParamDesc gatewayAnnotations =  new ParamDesc();
				gatewayAnnotations.type = Type.KEY_VALUE_LIST;  //As multiple
				gatewayAnnotations.name = "gatewayAnnotations";
				gatewayAnnotations.label = "Gateway annotations";
				gatewayAnnotations.visibilityCondition = "model.gatewayMode == 'CREATE_NEW'";

			ParamDesc routeAnnotations =  new ParamDesc();
			routeAnnotations.type = Type.KEY_VALUE_LIST;  //As multiple
			routeAnnotations.name = "routeAnnotations";
			routeAnnotations.label = "Route annotations";
			
			// The default of a single empty object gives a new form one listener, and init rejects
			// CREATE_NEW with an empty listener list.
			ParamDesc listeners = getListenerDesc();
				listeners.defaultValue = List.of(new Object());
				listeners.visibilityCondition="model.gatewayMode == 'CREATE_NEW'";

			ParamDesc port = new ParamDesc();
				port.type = Type.INT;
				port.name = "port";
				port.label = "Port";
				port.description = "Port of the gateway listener to use";
				// Only read in USE_EXISTING mode. A value of zero or below makes init fall back to
				// 80 or 443, chosen from protocolForDSS.
				port.defaultValue = -1;
				port.visibilityCondition = "model.gatewayMode == 'USE_EXISTING'";
				
			// Sets the scheme of every endpoint the handler builds: only HTTP gives "http" and
			// anything else gives "https". In USE_EXISTING mode it also picks the default port.
			ParamDesc protocolForDSS = new ParamDesc();
				protocolForDSS.type = Type.SELECT;
				protocolForDSS.name = "protocolForDSS";
				protocolForDSS.label = "Protocol";
				protocolForDSS.description = "DSS will use this protocol to access the gateway";
				protocolForDSS.defaultValue = ListenerProtocol.HTTP;
				protocolForDSS.selectChoices = Lists.newArrayList();
				protocolForDSS.selectChoices.add(new SelectChoice().withLabel("HTTP").withValue(ListenerProtocol.HTTP.name()));
				protocolForDSS.selectChoices.add(new SelectChoice().withLabel("HTTPS").withValue(ListenerProtocol.HTTPS.name()));

			// init turns a blank value or "/" into the route prefix "/". Any other value is
			// normalised by PathUtils.makeLeadingNoTrailing.
			ParamDesc path = new ParamDesc();
				path.type = Type.STRING;
				path.name = "path";
				path.label = "Path";
				path.description = "HTTP path that the service is exposed on (after the scheme://host:port part)";
			
			ParamDesc gatewayMode = new ParamDesc();
				gatewayMode.type = Type.SELECT;
				gatewayMode.name = "gatewayMode";
				gatewayMode.label = "Gateway mode";
				gatewayMode.defaultValue = GatewayMode.CREATE_NEW.name();
				gatewayMode.selectChoices = Lists.newArrayList();
				gatewayMode.selectChoices.add(new SelectChoice().withLabel("Create new gateway").withValue(GatewayMode.CREATE_NEW.name()));
				gatewayMode.selectChoices.add(new SelectChoice().withLabel("Use existing gateway").withValue(GatewayMode.USE_EXISTING.name()));

			ParamDesc gatewayName = new ParamDesc();
				gatewayName.type = Type.STRING;
				gatewayName.name = "gatewayName";
				gatewayName.label = "Gateway";
				gatewayName.description = "Name of the gateway";
				gatewayName.visibilityCondition = "model.gatewayMode == 'USE_EXISTING'";
			
			ParamDesc gatewayNamespace = new ParamDesc();
				gatewayNamespace.type = Type.STRING;
				gatewayNamespace.name = "gatewayNamespace";
				gatewayNamespace.label = "Namespace";
				gatewayNamespace.description = "Namespace of the gateway (same as pods if left empty)";
				gatewayNamespace.visibilityCondition = "model.gatewayMode == 'USE_EXISTING'";

			ParamDesc gatewayClass = new ParamDesc();
				gatewayClass.type = Type.STRING;
				gatewayClass.name = "gatewayClass";
				gatewayClass.label = "Gateway class";
				gatewayClass.visibilityCondition = "model.gatewayMode == 'CREATE_NEW'";

			ParamDesc gatewayYaml = new ParamDesc();
				gatewayYaml.type = Type.TEXTAREA;
				gatewayYaml.name = "gatewayYaml";
				gatewayYaml.label = "Gateway YAML";
				gatewayYaml.description = "Additional definition for the gateway, like infrastructure";
				gatewayYaml.codeMirrorDialect = "text/x-yaml";
				gatewayYaml.visibilityCondition = "model.gatewayMode == 'CREATE_NEW'";

			ParamDesc rewrite = new ParamDesc();
				rewrite.type = Type.BOOLEAN;
				rewrite.name = "rewrite";
				rewrite.label = "Rewrite URL";
				rewrite.description = "Add a filter to rewrite the URL for the target service, to remove the path part";
				rewrite.defaultValue = true;
				// This condition follows init: a URLRewrite filter is added only when the path is
				// not the root and routeYaml is blank. A non-blank routeYaml replaces that filter
				// entirely.
				rewrite.visibilityCondition="model.path && model.path != '/' && model.path.trim().length > 0 && (!model.routeYaml || model.routeYaml.trim().length == 0)";
			
			// Passed unchanged to getHttpRouteConf. Blank entries survive variable expansion as
			// they are.
			ParamDesc hostnames = new ParamDesc();
				hostnames.type = Type.STRINGS;
				hostnames.name = "hostnames";
				hostnames.label = "Hostnames";
				hostnames.description = "Which hostnames should the HTTPRoute accept. If emtpy, the hostnames of the gateway spec are used";

			// When non-blank, getProxiedHeaders sends it as the Host header on every endpoint.
			// With useHostForDSSForChecks set, it also replaces the gateway address discovered
			// from the cluster.
			ParamDesc hostForDSS = new ParamDesc();
				hostForDSS.type = Type.STRING;
				hostForDSS.name = "hostForDSS";
				hostForDSS.label = "Host for DSS";
				hostForDSS.description = "If using hostnames in the routes or listeners, a hostname to select the appropriate route or listener";

			ParamDesc useHostForDSSForChecks = new ParamDesc();
				useHostForDSSForChecks.type = Type.BOOLEAN;
				useHostForDSSForChecks.name = "useHostForDSSForChecks";
				useHostForDSSForChecks.label = "Use for end-to-end checks";
				useHostForDSSForChecks.description = "Use the Host for DSS as hostname to connect to the gateway in end-to-end checks performed by DSS";
				useHostForDSSForChecks.defaultValue = false;
				useHostForDSSForChecks.visibilityCondition = "model.hostForDSS != undefined && model.hostForDSS.length > 0";

				
			// Attached to each endpoint through withForcedUrl. It does not change the scheme,
			// address or port that are computed.
			ParamDesc forcedUrl = new ParamDesc();
				forcedUrl.type = Type.STRING;
				forcedUrl.name = "forcedUrl";
				forcedUrl.label = "Public URL";
				forcedUrl.description = "Base URL to present to the user for accessing services deployed by this gateway";
			
			// When non-blank, its lines are de-indented by removeLeadingIndentation and become the
			// route's extra definition in place of the generated rewrite filter.
			ParamDesc routeYaml = new ParamDesc();
				routeYaml.type = Type.TEXTAREA;
				routeYaml.name = "routeYaml";
				routeYaml.label = "Route YAML";
				routeYaml.description = "Additional definition for the route, like extra filters or timeouts";
				routeYaml.codeMirrorDialect = "text/x-yaml";
				
			// GUESS is the default here and in GatewayAPIExpositionParams, so an unset mode is
			// resolved from the cloud provider in init.
			ParamDesc healthCheckMode = new ParamDesc();
				healthCheckMode.type = Type.SELECT;
				healthCheckMode.name = "healthCheckMode";
				healthCheckMode.label = "Healthcheck";
				healthCheckMode.defaultValue = HealthCheckMode.GUESS.name();
				healthCheckMode.selectChoices = Lists.newArrayList();
				healthCheckMode.selectChoices.add(new SelectChoice().withLabel("No healthcheck").withValue(HealthCheckMode.NONE.name()));
				healthCheckMode.selectChoices.add(new SelectChoice().withLabel("Automatic").withValue(HealthCheckMode.GUESS.name()));
				healthCheckMode.selectChoices.add(new SelectChoice().withLabel("GKE").withValue(HealthCheckMode.GKE.name()));
				healthCheckMode.selectChoices.add(new SelectChoice().withLabel("AWS Lattice").withValue(HealthCheckMode.EKS_LATTICE.name()));
				healthCheckMode.selectChoices.add(new SelectChoice().withLabel("Azure ALB").withValue(HealthCheckMode.AZURE_ALB.name()));

			return new ExpositionDesc()
					.withType(getType())
					.withMeta(new DkuComponentMetadata("Gateway API", "Expose via the Gateway API", null, null))
					.withParam(listeners)
					.withParam(port)
					.withParam(path)
					.withParam(hostnames)
					.withParam(rewrite)
					.withParam(gatewayMode)
					.withParam(gatewayClass)
					.withParam(gatewayName)
					.withParam(gatewayNamespace)
					.withParam(healthCheckMode)
					.withParam(hostForDSS)
					.withParam(useHostForDSSForChecks)
					.withParam(protocolForDSS)
					.withParam(forcedUrl)
					.withParam(routeYaml)
					.withParam(gatewayYaml)
					.withParam(serviceAnnotations)
					.withParam(gatewayAnnotations)
					.withParam(routeAnnotations);
		}
		
		// Builds the sub-form for one list element. The custom flag switches between a raw YAML
		// field and the structured port, protocol, hostname and TLS fields, just as init reads
		// only yaml when custom is true.
		private ParamDesc getListenerDesc() {
			ParamDesc custom = new ParamDesc();
				custom.type = Type.BOOLEAN;
				custom.name = "custom";
				custom.label = "Use advanced setup";
				custom.defaultValue = false;

			ParamDesc port = new ParamDesc();
				port.type = Type.INT;
				port.name = "port";
				port.label = "Port";
				// -1 means unset. init then writes "port: 80" for HTTP or "port: 443" for HTTPS
				// into the generated listener.
				port.defaultValue = -1;
				port.visibilityCondition = "!model.custom";

			ParamDesc protocol = new ParamDesc();
				protocol.type = Type.SELECT;
				protocol.name = "protocol";
				protocol.label = "Protocol";
				protocol.defaultValue = ListenerProtocol.HTTP;
				protocol.selectChoices = Lists.newArrayList();
				protocol.selectChoices.add(new SelectChoice().withLabel("HTTP").withValue(ListenerProtocol.HTTP.name()));
				protocol.selectChoices.add(new SelectChoice().withLabel("HTTPS").withValue(ListenerProtocol.HTTPS.name()));
				protocol.visibilityCondition = "!model.custom";

			ParamDesc hostname = new ParamDesc();
				hostname.type = Type.STRING;
				hostname.name = "hostname";
				hostname.label = "Host";
				hostname.visibilityCondition = "!model.custom";

			ParamDesc tlsMode = new ParamDesc();
				tlsMode.type = Type.SELECT;
				tlsMode.name = "tlsMode";
				tlsMode.label = "TLS Mode";
				tlsMode.defaultValue = ListenerTLSMode.TERMINATE;
				tlsMode.selectChoices = Lists.newArrayList();
				tlsMode.selectChoices.add(new SelectChoice().withLabel("Terminate").withValue(ListenerTLSMode.TERMINATE.name()));
				tlsMode.selectChoices.add(new SelectChoice().withLabel("Pass-through").withValue(ListenerTLSMode.PASSTHROUGH.name()));
				// The TLS fields are shown only for HTTPS, which matches the only case in which
				// init writes a tls block.
				tlsMode.visibilityCondition = "!model.custom && model.protocol == 'HTTPS'";

			ParamDesc tlsCertificateSecret = new ParamDesc();
				tlsCertificateSecret.type = Type.STRING;
				tlsCertificateSecret.name = "tlsCertificateSecret";
				tlsCertificateSecret.label = "Certificate secret";
				tlsCertificateSecret.description = "Used to terminate TLS";
				tlsCertificateSecret.visibilityCondition = "!model.custom && model.protocol == 'HTTPS'";

			ParamDesc yaml = new ParamDesc();
				yaml.type = Type.TEXTAREA;
				yaml.name = "yaml";
				yaml.label = "Listener YAML";
				// allowedRoutes is left out because init appends its own allowedRoutes block to
				// every listener, custom or not.
				yaml.description = "Definition for one gateway listener, minus the allowedRoutes";
				yaml.codeMirrorDialect = "text/x-yaml";
				yaml.visibilityCondition = "model.custom";
				
			ParamDesc listeners =  new ParamDesc();
				listeners.type = Type.OBJECT_LIST;  //As multiple
				listeners.name = "listeners";
				listeners.label = "Listeners";
				listeners.subParams = new ArrayList<>();
				listeners.subParams.add(custom);
				listeners.subParams.add(yaml);
				listeners.subParams.add(port);
				listeners.subParams.add(protocol);
				listeners.subParams.add(hostname);
				listeners.subParams.add(tlsMode);
				listeners.subParams.add(tlsCertificateSecret);
			
			return listeners;
		}


		@Override
		public long getMaxStartWait(AuthCtx authCtx) {
			// Two minutes, in milliseconds.
			return 120000;
		}

		@Override
		public boolean handles(ContainerExecRuntimeConfig containerConfig) {
			// Both handles overloads accept only the Kubernetes container type.
			return containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES;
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
		public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer expositionPoller) {
			// The handler keeps this params object and reads all of its settings from it.
			GatewayAPIExpositionParams params = exposition.getParamsAs(GatewayAPIExpositionParams.class);
			return new GatewayAPIExpositionHandler(authCtx, projectKey, containerConfig, params, expositionPoller);
		}

		@Override
		public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
			// Rewrites the free-text fields of the params object in place through the
			// VariablesContext. Blank values are skipped, so null fields stay null. gatewayClass,
			// the ports, the protocols and tlsCertificateSecret are not expanded.
			GatewayAPIExpositionParams params = exposition.getParamsAs(GatewayAPIExpositionParams.class);
			for (ExpositionParams.Annotation annotation : params.serviceAnnotations) {
				annotation.expandParametersInPlace(vc);
			}
			for (ExpositionParams.Annotation annotation : params.gatewayAnnotations) {
				annotation.expandParametersInPlace(vc);
			}
			for (ExpositionParams.Annotation annotation : params.routeAnnotations) {
				annotation.expandParametersInPlace(vc);
			}
			if (StringUtils.isNotBlank(params.path)) {
				params.path = vc.expandAllowUnresolved(params.path);
			}
			if (StringUtils.isNotBlank(params.routeYaml)) {
				params.routeYaml = vc.expandAllowUnresolved(params.routeYaml);
			}
			if (StringUtils.isNotBlank(params.gatewayName)) {
				params.gatewayName = vc.expandAllowUnresolved(params.gatewayName);
			}
			if (StringUtils.isNotBlank(params.gatewayNamespace)) {
				params.gatewayNamespace = vc.expandAllowUnresolved(params.gatewayNamespace);
			}
			if (StringUtils.isNotBlank(params.gatewayYaml)) {
				params.gatewayYaml = vc.expandAllowUnresolved(params.gatewayYaml);
			}
			if (StringUtils.isNotBlank(params.hostForDSS)) {
				params.hostForDSS = vc.expandAllowUnresolved(params.hostForDSS);
			}
			// The list is rebuilt with Stream.toList, which replaces the field with an
			// unmodifiable list. The order is kept and blank entries pass through unchanged.
			params.hostnames = params.hostnames.stream().map(h -> {
				if (StringUtils.isNotBlank(h)) {
					return vc.expandAllowUnresolved(h);
				} else {
					return h;
				}
			}).toList();
			if (StringUtils.isNotBlank(params.forcedUrl)) {
				params.forcedUrl = vc.expandAllowUnresolved(params.forcedUrl);
			}
			// Only the hostname and yaml of each listener go through expansion.
			for (GatewayListener listener : params.listeners) {
				if (StringUtils.isNotBlank(listener.hostname)) {
					listener.hostname = vc.expandAllowUnresolved(listener.hostname);
				}
				if (StringUtils.isNotBlank(listener.yaml)) {
					listener.yaml = vc.expandAllowUnresolved(listener.yaml);
				}
			}
		}
	};
	
	/**
	 * One gateway listener. When custom is true, init reads only yaml. Otherwise yaml is ignored
	 * and the other fields build the entry.
	 */
	public static class GatewayListener {
		public boolean custom = false;
		public String hostname;
		/**
		 * A value of zero or below is replaced by 80 or 443 according to protocol, both when
		 * validating for Azure ALB and when generating the YAML.
		 */
		public int port;
		public ListenerProtocol protocol;
		public ListenerTLSMode tlsMode;
		public String tlsCertificateSecret;
		public String yaml;
	}
	
	/**
	 * Field names are the keys bound from the form. The defaults matter when a key is absent:
	 * rewrite is on, a new gateway is created, and the health check is guessed.
	 */
	public static class GatewayAPIExpositionParams implements ExpositionParams {
		public List<Annotation> serviceAnnotations = Lists.newArrayList();
		public List<Annotation> gatewayAnnotations = Lists.newArrayList();
		public List<Annotation> routeAnnotations = Lists.newArrayList();
		public List<GatewayListener> listeners = new ArrayList<>();
		/**
		 * Read only in USE_EXISTING mode. In CREATE_NEW mode the port comes from the listeners.
		 */
		public int port;
		public List<String> hostnames = new ArrayList<>();
		public boolean rewrite = true;
		public String path;
		public GatewayMode gatewayMode = GatewayMode.CREATE_NEW;
		public String gatewayName;
		public String gatewayNamespace;
		public String gatewayClass;
		public String gatewayYaml;
		public String routeYaml;
		public HealthCheckMode healthCheckMode = HealthCheckMode.GUESS;
		public String forcedUrl;
		public String hostForDSS;
		public boolean useHostForDSSForChecks;
		/**
		 * Has no default in this class. init uses it to pick the default port in USE_EXISTING
		 * mode, and endpoints use "http" only when it equals HTTP; for example, null gives
		 * "https".
		 */
		public ListenerProtocol protocolForDSS;
	}
	


	/**
	 * Drives one exposition through init, start, waitReady, getStatus and cleanup. The names and
	 * files computed in init are kept in fields that the later steps read.
	 */
	private static class GatewayAPIExpositionHandler extends AbstractKubernetesExpositionHandler {
		private final GatewayAPIExpositionParams params;
		/**
		 * External port reported in every endpoint. It stays 0 until init computes it.
		 */
		private int port;
		/**
		 * kubectl arguments made of alternating "-f" and absolute manifest paths. It stays null
		 * until init, which tells cleanup that nothing was written.
		 */
		private List<String> serviceFiles;
		/**
		 * Assigned in init and used by waitReady to show the waiting state and to pass to
		 * NginxUtils.waitForHost.
		 */
		private IStateLabelAggregator stateLabelAggregator;
		/**
		 * Filled by waitReady. getStatus builds a fresh status instead of reading this one.
		 */
		private ExpositionStatus status = new ExpositionStatus();
		/**
		 * Set by cleanup. After that, getStatus returns an empty, unhealthy status without
		 * querying the cluster.
		 */
		private boolean closed;
		/**
		 * Either the user-supplied name or the generated "<namePrefix>-gateway-<executionId>".
		 * waitReady and getStatus pass it to describeGateway.
		 */
		private String gatewayName;
		/**
		 * Null unless an existing gateway has a non-blank namespace, which is the case the form
		 * describes as "same as pods".
		 */
		private String gatewayNamespace;
		/**
		 * Computed in init and passed to describeHttpRoute in waitReady and getStatus.
		 */
		private String routeName;
		
		GatewayAPIExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
				GatewayAPIExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
			super(authCtx, projectKey, containerConfig, endpointConsumer);
			this.params = params;
		}

		@Override
		protected String expositionType() {
			return META.getType();
		}

		@Override
		protected String logLinePrefix() {
			// The prefix uses exposedPort, the container port, not the external gateway port.
			return "[gw-" + exposedPort + "] ";
		}
		

		/**
		 * closed is set before deleting, so later getStatus calls skip the describe calls even if
		 * the deletion fails. The same "-f" list used to apply is passed to delete. IO errors are
		 * only logged, and on interruption the thread's interrupt flag is restored.
		 */
		@Override
		public void cleanup() {
			closed = true;
			if (serviceFiles != null) {
				logger.info("Remove GatewayAPI service");
				try {
					KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, serviceFiles.toArray(new String[0]));
				} catch (IOException e) {
					logger.error("Could not stop Kubernetes service", e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error("Interrupted while stopping Kubernetes service", e);
				}
			}
		}
		
		@Override
		public void init(Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
			this.stateLabelAggregator = stateLabelAggregator;
			super.init(exposable, stateLabelAggregator);
						
			if (params.gatewayMode == GatewayMode.USE_EXISTING && StringUtils.isBlank(params.gatewayName)) {
				throw new IllegalArgumentException("A gateway name is needed");
			}
			if (params.gatewayMode == GatewayMode.CREATE_NEW && StringUtils.isBlank(params.gatewayClass)) {
				throw new IllegalArgumentException("A gateway class is needed");
			}
			if (params.gatewayMode == GatewayMode.CREATE_NEW && params.listeners.isEmpty()) {
				throw new IllegalArgumentException("At least one listener is needed");
			}
			// Ports of zero or below pass this check because they default to 80 or 443; for
			// example, ports [-1, 443] pass and [8080] throws.
			if (params.gatewayMode == GatewayMode.CREATE_NEW && "azure-alb-external".equals(params.gatewayClass)) {
				for (GatewayListener listener : params.listeners) {
					if (listener.port > 0 && listener.port != 80 && listener.port != 443) {
						throw new IllegalArgumentException("The Azure ALB controller can only listen on ports 80 and 443");
					}
				}
			}

			logger.info("Add GatewayAPI service");
			
			// Each of the three maps starts from the inherited annotations, and user entries
			// override them by key. Entries with a blank key are dropped, and a blank value
			// becomes "".
			Map<String, String> serviceAnnotations = new HashMap<>(annotations);
			for (Annotation kv : params.serviceAnnotations) {
				if (StringUtils.isNotBlank(kv.from)) {
					serviceAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
				}
			}

			Map<String, String> gatewayAnnotations = new HashMap<>(annotations);
			for (Annotation kv : params.gatewayAnnotations) {
				if (StringUtils.isNotBlank(kv.from)) {
					gatewayAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
				}
			}

			Map<String, String> routeAnnotations = new HashMap<>(annotations);
			for (Annotation kv : params.routeAnnotations) {
				if (StringUtils.isNotBlank(kv.from)) {
					routeAnnotations.put(kv.from, StringUtils.defaultIfBlank(kv.to, ""));
				}
			}


			// USE_EXISTING takes params.port and protocolForDSS. CREATE_NEW takes the first
			// listener with a positive port. For example, listeners (-1, HTTPS), (8080, HTTP) give
			// 8080 and HTTP. If no port is positive, the last listener's values remain; a single
			// (-1, HTTPS) gives -1 and HTTPS.
			int portDefined = -1;
			ListenerProtocol protocolDefined = ListenerProtocol.HTTP;
			if (params.gatewayMode == GatewayMode.USE_EXISTING) {
				portDefined = params.port;
				protocolDefined = params.protocolForDSS;
			} else {
				for (GatewayListener listener : params.listeners) {
					portDefined = listener.port;
					protocolDefined = listener.protocol;
					if (portDefined > 0) {
						break;
					}
				}
			}
			// internalPort is the service port and the route's backend port, while exposedPort is
			// always the target port. With exposedPort 10000 and portDefined 8080, the service
			// listens on 8080 and forwards to 10000. With portDefined -1, both are 10000, and with
			// HTTPS the external port becomes 443.
			int internalPort = portDefined <= 0 ? exposedPort : portDefined;
			port = portDefined > 0 ? portDefined : protocolDefined == ListenerProtocol.HTTP ? 80 : 443;
			
			serviceFiles = new ArrayList<>();
			// Every manifest file name carries executionId. The service file is always written
			// first.
			File serviceFile = new File(tmpDir, "service_" + executionId + ".yaml");
			// The port lines are indented by two spaces and given to getServiceConf as the service
			// body.
			String serviceSnippet = String.format(
			"  type: ClusterIP\n" + 
			"  ports:\n" + 
			"  - port: %d\n" + 
			"    targetPort: %d\n" + 
			"    protocol: TCP",
			internalPort,
			exposedPort);
			String serviceDesc = KubernetesExecUtils.getServiceConf(namePrefix, executionId, serviceSnippet, labels, serviceAnnotations, selectors);
			logger.trace(() -> "service=\n" + serviceDesc);
			DKUFileUtils.writeFileUTF8(serviceFile, serviceDesc);
			// Each manifest adds a "-f" flag followed by its absolute path, so kubectl apply and
			// delete can use the list directly.
			serviceFiles.add("-f");
			serviceFiles.add(serviceFile.getAbsolutePath());

			HealthCheckMode healthCheckMode = params.healthCheckMode;
			// Only the cloud.provider property is checked. An unknown or missing provider turns
			// off health checks with a warning instead of failing.
			if (params.healthCheckMode == HealthCheckMode.GUESS) {		
				if ("gke".equals(containerConfig.getProperty("cloud.provider"))) {
					healthCheckMode = HealthCheckMode.GKE;
				} else if ("eks".equals(containerConfig.getProperty("cloud.provider"))) {
					healthCheckMode = HealthCheckMode.EKS_LATTICE;
				} else if ("azure".equals(containerConfig.getProperty("cloud.provider"))) {
					healthCheckMode = HealthCheckMode.AZURE_ALB;
				} else {
					logger.warn("Unable to guess cluster type, won't use healthchecks");
					healthCheckMode = HealthCheckMode.NONE;
				}
			}
			
			// All three variants write to the same healthcheck_<executionId>.yaml and refer to the
			// service as "<namePrefix>-service-<executionId>". The GKE variant names its object
			// "-healthcheck-", while the EKS and Azure variants use "-policy-". Only EKS also
			// receives exposedPort.
			if (healthCheckMode == HealthCheckMode.GKE) {
				File healthcheckFile = new File(tmpDir, "healthcheck_" + executionId + ".yaml");
				String healthcheckDesc = KubernetesExecUtils.getGKEHealthcheckConf(namePrefix + "-healthcheck-" + executionId, namePrefix + "-service-" + executionId, labels, annotations);
				logger.trace(() -> "healthcheck=\n" + healthcheckDesc);
				DKUFileUtils.writeFileUTF8(healthcheckFile, healthcheckDesc);
				serviceFiles.add("-f");
				serviceFiles.add(healthcheckFile.getAbsolutePath());
			} else if (healthCheckMode == HealthCheckMode.EKS_LATTICE) {
				File healthcheckFile = new File(tmpDir, "healthcheck_" + executionId + ".yaml");
				String healthcheckDesc = KubernetesExecUtils.getEKSLatticeHealthcheckConf(namePrefix + "-policy-" + executionId, namePrefix + "-service-" + executionId, exposedPort, labels, annotations);
				logger.trace(() -> "healthcheck=\n" + healthcheckDesc);
				DKUFileUtils.writeFileUTF8(healthcheckFile, healthcheckDesc);
				serviceFiles.add("-f");
				serviceFiles.add(healthcheckFile.getAbsolutePath());
			} else if (healthCheckMode == HealthCheckMode.AZURE_ALB) {
				File healthcheckFile = new File(tmpDir, "healthcheck_" + executionId + ".yaml");
				String healthcheckDesc = KubernetesExecUtils.getAzureALBHealthcheckConf(namePrefix + "-policy-" + executionId, namePrefix + "-service-" + executionId, labels, annotations);
				logger.trace(() -> "healthcheck=\n" + healthcheckDesc);
				DKUFileUtils.writeFileUTF8(healthcheckFile, healthcheckDesc);
				serviceFiles.add("-f");
				serviceFiles.add(healthcheckFile.getAbsolutePath());
			}
				
			// The generated gateway name depends only on namePrefix and executionId, so the route
			// can refer to it before the Gateway exists.
			gatewayName = params.gatewayMode == GatewayMode.USE_EXISTING ? params.gatewayName : namePrefix + "-gateway-" + executionId;
			gatewayNamespace = params.gatewayMode == GatewayMode.USE_EXISTING ? StringUtils.defaultIfBlank(params.gatewayNamespace,  null) : null;

			if (params.gatewayMode == GatewayMode.CREATE_NEW) {	
				File gatewayFile = new File(tmpDir, "gateway_" + executionId + ".yaml");
				List<String> listenersSpec = new ArrayList<>();
				// A one-based counter gives generated listeners the names listener-1, listener-2
				// and so on. Custom listeners still advance it.
				int l = 0;
				for (GatewayListener listener : params.listeners) {
					l++;
					List<String> listenerSpec = new ArrayList<>();
					// A custom listener with blank YAML gets no fields of its own, only the
					// allowedRoutes block below, and a warning is logged.
					if (listener.custom) {
						if (StringUtils.isNotBlank(listener.yaml)) {
							listenerSpec.addAll(removeLeadingIndentation("listener", listener.yaml));
						} else {
							logger.warn("Empty listener definition, will be all default");
						}
					} else {
						listenerSpec.add("name: listener-" + l);							
						listenerSpec.add("protocol: " + listener.protocol.name());
						if (StringUtils.isNotBlank(listener.hostname)) {
							// The hostname is quoted so that values such as wildcards stay YAML
							// strings.
							listenerSpec.add("hostname: \"" + listener.hostname + "\"");
						}
						if (listener.port > 0) {
							listenerSpec.add("port: " + listener.port);
						} else if (listener.protocol == ListenerProtocol.HTTP) {
							listenerSpec.add("port: 80");
						} else if (listener.protocol == ListenerProtocol.HTTPS) {
							listenerSpec.add("port: 443");
						}
						// The certificateRefs block is written only when a secret name is given.
						// Passthrough never gets one.
						if (listener.protocol == ListenerProtocol.HTTPS) {
							listenerSpec.add("tls:");
							if (listener.tlsMode == ListenerTLSMode.TERMINATE) {
								listenerSpec.add("  mode: Terminate");
								if (StringUtils.isNotBlank(listener.tlsCertificateSecret)){
									listenerSpec.add("  certificateRefs:");
									listenerSpec.add("  - kind: Secret");
									listenerSpec.add("    name: " + listener.tlsCertificateSecret);
								}
							} else {
								listenerSpec.add("  mode: Passthrough");
							}
						}
					}
					// Every listener, custom or not, accepts only HTTPRoutes from its own
					// namespace.
					listenerSpec.add("allowedRoutes:");
					listenerSpec.add("  namespaces:");
					listenerSpec.add("    from: Same");
					listenerSpec.add("  kinds:");
					listenerSpec.add("  - kind: HTTPRoute");
					// The first line opens a YAML sequence item with "- " and the rest are
					// indented two spaces to align under it. For example, "name: listener-1" and
					// "protocol: HTTP" become "- name: listener-1" and "  protocol: HTTP".
					for (int i = 0; i < listenerSpec.size(); i++) {
						listenersSpec.add((i == 0 ? "- " : "  ") + listenerSpec.get(i));
					}
				}
				// A blank gatewayYaml gives an empty list. The joined string below is then just
				// two spaces.
				List<String> extraDef = removeLeadingIndentation("gateway", params.gatewayYaml);
				// Joining with a newline plus two spaces, and prefixing two spaces, indents every
				// listener and extra line by two more spaces for getGatewayConf.
				String gatewayDesc = KubernetesExecUtils.getGatewayConf(gatewayName, params.gatewayClass, "  " + String.join("\n  ", listenersSpec), labels, gatewayAnnotations, "  " + String.join("\n  ", extraDef));
				logger.trace(() -> "gateway=\n" + gatewayDesc);
				DKUFileUtils.writeFileUTF8(gatewayFile, gatewayDesc);
				serviceFiles.add("-f");
				serviceFiles.add(gatewayFile.getAbsolutePath());
			}
			
			{
				File routeFile = new File(tmpDir, "route_" + executionId + ".yaml");
	
				String pathPrefix;
				// For example, "api/v1/" becomes the prefix produced by
				// PathUtils.makeLeadingNoTrailing, while "" and "/" both give "/".
				if (StringUtils.isBlank(params.path) || "/".equals(params.path)) {
					pathPrefix = "/";
				} else {
					pathPrefix = PathUtils.makeLeadingNoTrailing(params.path);
				}
				
				List<String> extraDef = new ArrayList<>();
				if (StringUtils.isBlank(params.routeYaml)) {
					// The rewrite filter replaces the matched prefix with "/", so a request to the
					// prefix reaches the service at its root. No filter is needed when the prefix
					// is already "/".
					if (!"/".equals(pathPrefix) && params.rewrite) {
						extraDef.add("filters:");
						extraDef.add("- type: URLRewrite");
						extraDef.add("  urlRewrite:");
						extraDef.add("    path:");
						extraDef.add("      type: ReplacePrefixMatch");
						extraDef.add("      replacePrefixMatch: /");
					}
				} else {
					extraDef.addAll(removeLeadingIndentation("route", params.routeYaml));
				}

				// Use a shorter route name on EKS
				routeName = namePrefix + "-route-" + executionId;
				// The EKS route name keeps only executionId and drops namePrefix.
				if ("eks".equals(containerConfig.getProperty("cloud.provider"))) {
					routeName = "rt-" + executionId;
				}
				// The backend port is internalPort, the same port the ClusterIP service listens
				// on. Extra route lines are indented four spaces.
				String routeDesc = KubernetesExecUtils.getHttpRouteConf(namePrefix, executionId, routeName, gatewayName, gatewayNamespace, pathPrefix, params.hostnames, "    " + String.join("\n    ", extraDef), internalPort, labels, routeAnnotations);
				logger.trace(() -> "route=\n" + routeDesc);
				DKUFileUtils.writeFileUTF8(routeFile, routeDesc);
				serviceFiles.add("-f");
				serviceFiles.add(routeFile.getAbsolutePath());
			}
		}
		
		/**
		 * Takes the indentation to strip from the whitespace before the first non-blank character,
		 * counting only what follows the last newline. For example, "\n    a: 1\n    b: 2" gives a
		 * padding of four spaces and the lines "", "a: 1" and "b: 2". Blank lines are replaced by
		 * the padding itself. A line that does not start with the padding throws, with a
		 * zero-based line index.
		 */
		private static List<String> removeLeadingIndentation(String yamlDesc, String yaml) {
			List<String> ret = new ArrayList<>();
			if (StringUtils.isBlank(yaml)) {
				return ret;
			}
			int paddingStart = 0;
			int paddingSize = 0;
			// Tabs and other whitespace count toward the padding size, so every later line must
			// start with the same characters.
			for (int i = 0; i < yaml.length() && Character.isWhitespace(yaml.charAt(i)); i++) {
				if (yaml.charAt(i) == '\n') {
					paddingStart = i + 1;
					paddingSize = 0;
				} else {
					paddingSize++;
				}
			}
			String padding = yaml.substring(paddingStart, paddingStart + paddingSize);
			int p = 0;
			for (String line : yaml.split("\n")) {
				if (StringUtils.isBlank(line)) {
					ret.add(padding);
				} else if (line.startsWith(padding)) {
					ret.add(line.substring(paddingSize));
				} else {
					throw new IllegalArgumentException("Inconsistent padding on line " + p + " of yaml for " + yamlDesc + " : " + line);
				}
				p++;
			}
			return ret;
		}
		
		@Override
		public void start(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			// super.start runs first. A single kubectl apply then sends every manifest gathered by
			// init in the order written.
			super.start(expositionLog, smartLogTailBuilder);
			
			String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, projectKey, null, containerConfig, serviceFiles.toArray(new String[0]));
			expositionLog.handle("Running GatewayAPI " + Joiner.on(" ").join(cmd), false);
			// Both output and errors go to the log tail and to the exposition log. The completion
			// handler receives the command and the tail.
			new ExecBuilder()
				.withCwd(tmpDir)
				.withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
				.withArgs(cmd)
				.withErrorConsumer(new TailerLineSubscription(smartLogTailBuilder))
				.withOutputConsumer(new TailerLineSubscription(smartLogTailBuilder))
				.withOutputConsumer(expositionLog)
				.withErrorConsumer(expositionLog)
				.withCompletionHandler(new SimpleExceptionExecCompletionHandler(Lists.newArrayList(cmd)).withLogTailBuilder(smartLogTailBuilder))
				.withTimestamps(true)
				.withLineContext("GatewayAPI")
				.exec();
		}
		
		/**
		 * Sleeps for the polling period before each pass, then looks for an address on both the
		 * gateway and the route. Either one registers an endpoint and ends the loop, and both can
		 * register in the same pass. There is no limit inside the loop. The finally block ends the
		 * waiting label even when a describe call or waitForHost throws.
		 */
		@Override
		public void waitReady(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
			Closeable ipState = stateLabelAggregator.startWaitingOn("Waiting on gateway");
			boolean gotEndpoint = false;
			try {
			while (!gotEndpoint) {
				Thread.sleep(pollInterval);
				JsonObject obj = describeGateway(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig,  tmpDir, gatewayName, gatewayNamespace, "[gw] ");
				status.raw = obj;
				String address;
				// With useHostForDSSForChecks and a non-blank hostForDSS, the address is taken
				// from hostForDSS instead of from the gateway status. In that case the first pass
				// always succeeds.
				if (params.useHostForDSSForChecks && StringUtils.isNotBlank(params.hostForDSS)) {
					address = params.hostForDSS;
				} else {
					address = getGatewayAddress(obj);
				}
				if (address != null) {
					ipState.close();
					// The value returned by waitForHost replaces the address used in the endpoint.
					address = NginxUtils.waitForHost(address, stateLabelAggregator);
					ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, params.protocolForDSS == ListenerProtocol.HTTP ? "http" : "https", address, port, params.path, ExposedEndpointAvailability.PUBLIC)
							.withForcedUrl(params.forcedUrl)
							.withHeaders(getProxiedHeaders(address));
					endpointConsumer.registerPort(endpoint);
					status.endpoints.add(endpoint);
					gotEndpoint = true;
				}
				// The route is described on every pass, even after the gateway produced an address
				// in the same pass. Its JSON replaces the gateway JSON in status.raw.
				JsonObject routeObj = describeHttpRoute(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig,  tmpDir, routeName, "[gw] ");
				status.raw = routeObj;
				String routeAddress = getRouteAddress(routeObj);
				if (routeAddress != null) {
					ipState.close();
					routeAddress = NginxUtils.waitForHost(routeAddress, stateLabelAggregator);
					ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, params.protocolForDSS == ListenerProtocol.HTTP ? "http" : "https", routeAddress, port, params.path, ExposedEndpointAvailability.PUBLIC)
							.withForcedUrl(params.forcedUrl)
							.withHeaders(getProxiedHeaders(routeAddress));
					endpointConsumer.registerPort(endpoint);
					status.endpoints.add(endpoint);
					gotEndpoint = true;
				}
			}
			} finally {
				ipState.close();
			}
			// Reached only after at least one endpoint has been registered.
			status.isHealthy = true;
		}

		/**
		 * Ignores gwHost. The result is an empty map, or a single Host header set to hostForDSS
		 * when that is non-blank.
		 */
		protected Map<String, String> getProxiedHeaders(String gwHost) {
			HashMap<String, String> headers = Maps.newHashMap();
			if (StringUtils.isNotBlank(params.hostForDSS)) {
				headers.put("Host", params.hostForDSS);
			}
			return headers;
		}

		/**
		 * Builds a new status on each call and registers nothing. It is healthy as soon as either
		 * the gateway or the route yields an address, and it can then list two endpoints.
		 */
		@Override
		public ExpositionStatus getStatus(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) throws Exception {
			ExpositionStatus status = new ExpositionStatus();
			if (!closed) {
				JsonObject obj = describeGateway(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig,  tmpDir, gatewayName, gatewayNamespace, "[gw] ");
				String address;
				if (params.useHostForDSSForChecks && StringUtils.isNotBlank(params.hostForDSS)) {
					address = params.hostForDSS;
				} else {
					address = getGatewayAddress(obj);
				}
				if (address != null) {
					ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, params.protocolForDSS == ListenerProtocol.HTTP ? "http" : "https", address, port, params.path, ExposedEndpointAvailability.PUBLIC)
						.withForcedUrl(params.forcedUrl)
						.withHeaders(getProxiedHeaders(address));
					status.endpoints.add(endpoint);
					status.isHealthy = true;
				}		
				JsonObject routeObj = describeHttpRoute(authCtx, projectKey, expositionLog, smartLogTailBuilder, containerConfig,  tmpDir, routeName, "[gw] ");
				String routeAddress = getRouteAddress(routeObj);
				if (routeAddress != null) {
					ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, params.protocolForDSS == ListenerProtocol.HTTP ? "http" : "https", routeAddress, port, params.path, ExposedEndpointAvailability.PUBLIC)
						.withForcedUrl(params.forcedUrl)
						.withHeaders(getProxiedHeaders(routeAddress));
					status.endpoints.add(endpoint);
					status.isHealthy = true;
				}
			}
			return status;
		}
		

		/**
		 * Describes the endpoint before any address is known: the host is the placeholder
		 * "${K8S_GATEWAY_ADDRESS}", the scheme is null, and the port is whatever init computed, or
		 * 0 if init has not run.
		 */
		@Override
		public ExposedEndpoint getExpectedExposedEndpoint(Exposable exposablePrototype) {
			return new ExposedEndpoint(META.getType(), null, null, "${K8S_GATEWAY_ADDRESS}", port, params.path, ExposedEndpointAvailability.PUBLIC)
					.withForcedUrl(params.forcedUrl)
					.withHeaders(getProxiedHeaders("${K8S_GATEWAY_ADDRESS}"));
		}
	}

	/**
	 * Shared by all instances, under the category "dip.expose.gatewayapi".
	 */
	static private DKULogger logger = DKULogger.getLogger("dip.expose.gatewayapi");
}
