/*
 * Defines the "nginx_ingress" exposition kind, which exposes Kubernetes webapps and API
 * deployments through an nginx ingress controller. META describes the form parameters, tells
 * whether a container config or exposable kind is supported, expands variables in stored params,
 * and builds a handler from them. The handler fills in hooks of the AbstractIngressExposition
 * handler: ingress annotations, service type, ingress class spec, path regexes, host rules and TLS
 * secrets. Variables in servicePath are expanded in META.expandParametersInPlace, and the handler
 * substitutes the two path placeholders itself when it computes the path.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class NginxIngressExposition {
    /**
     * Stateless singleton holding the form description and factory for this exposition type.
     */
    public static final ExpositionMeta META = new ExpositionMeta() {

        @Override
        public String getType() {
            return "nginx_ingress";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return NginxIngressExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            // Choice values are Affinity enum names, so the stored value maps back onto
            // NginxIngressExpositionParams.affinity; the default is NONE.
            ParamDesc affinity = new ParamDesc();
            affinity.type = ParamDesc.Type.SELECT;
            affinity.name = "affinity";
            affinity.label = "Affinity";
            affinity.defaultValue = Affinity.NONE.name();
            affinity.selectChoices = Lists.newArrayList();
            affinity.selectChoices.add(new ParamDesc.SelectChoice().withLabel("None").withValue(Affinity.NONE.name()));
            affinity.selectChoices.add(new ParamDesc.SelectChoice().withLabel("Generated cookie").withValue(Affinity.COOKIE.name()));

            ParamDesc servicePath = new ParamDesc();
            servicePath.type = ParamDesc.Type.STRING;
            servicePath.name = "servicePath";
            servicePath.label = "Service path";
            servicePath.description = "URL subpath for the service, to discriminate between services exposed on the ingress. You can use the following variables in the path \"__published_service_id__\" and \"__deployment_id__\" which will get replaced with the actual values";

            ParamDesc rewriteToRoot = new ParamDesc();
            rewriteToRoot.type = ParamDesc.Type.BOOLEAN;
            rewriteToRoot.name = "rewriteToRoot";
            rewriteToRoot.label = "Rewrite path";
            // In code, a blank service path with rewriting on falls back to the execution id (see
            // getPublicServicePath).
            rewriteToRoot.description = "Rewrite the path of the URL to remove the service path. If service path is empty, uses a random one.";

            ParamDesc addApiPath = new ParamDesc();
            addApiPath.type = ParamDesc.Type.BOOLEAN;
            addApiPath.name = "addApiPath";
            addApiPath.label = "Add API path";
            addApiPath.description = "Add the public API path (/public/api/v1) to the resulting rewritten URL. If activated, you should also omit it from the service path field above.";
            // Only shown while rewriteToRoot is checked, since the API prefix is only added
            // through the rewrite target.
            addApiPath.visibilityCondition = "model.rewriteToRoot";

            ParamDesc tlsTermination = new ParamDesc();
            tlsTermination.type = ParamDesc.Type.BOOLEAN;
            tlsTermination.name = "tlsTermination";
            tlsTermination.label = "TLS termination";

            ParamDesc addRulesForTLSHosts = new ParamDesc();
            addRulesForTLSHosts.type = ParamDesc.Type.BOOLEAN;
            addRulesForTLSHosts.name = "addRulesForTLSHosts";
            addRulesForTLSHosts.label = "Add TLS hosts";
            addRulesForTLSHosts.defaultValue = true;
            addRulesForTLSHosts.description = "Add the hosts of the TLS certificates as rules in the ingress";
            addRulesForTLSHosts.visibilityCondition = "model.tlsTermination";

            ParamDesc tlsSecretName = new ParamDesc();
            tlsSecretName.type = ParamDesc.Type.STRING;
            tlsSecretName.name = "secretName";
            tlsSecretName.label = "Certificate secret";
            tlsSecretName.description = "Name of a certificate secret in the cluster";

            ParamDesc tlsKeyPath = new ParamDesc();
            tlsKeyPath.type = ParamDesc.Type.STRING;
            tlsKeyPath.name = "keyPath";
            tlsKeyPath.label = "Certificate key path";
            tlsKeyPath.description = "Path to a key on the server filesystem";

            ParamDesc tlsCrtPath = new ParamDesc();
            tlsCrtPath.type = ParamDesc.Type.STRING;
            tlsCrtPath.name = "crtPath";
            tlsCrtPath.label = "Certificate cert path";
            tlsCrtPath.description = "Path to a cert on the server filesystem.";

            ParamDesc tlsHosts = new ParamDesc();
            tlsHosts.type = ParamDesc.Type.STRINGS;
            tlsHosts.name = "hosts";
            tlsHosts.label = "Domains";
            tlsHosts.description = "Terminate TLS using the key/cert pair on this list of domains";

            ParamDesc tlsCertHosts = new ParamDesc();
            tlsCertHosts.type = ParamDesc.Type.OBJECT_LIST;
            tlsCertHosts.name = "tlsCertHosts";
            tlsCertHosts.label = "Certificates";
            tlsCertHosts.visibilityCondition = "model.tlsTermination";
            // Each certificate entry either names an existing secret or gives key and cert file
            // paths; getIngressTLS checks which one applies.
            tlsCertHosts.subParams = Lists.newArrayList(tlsSecretName, tlsKeyPath, tlsCrtPath, tlsHosts);

            final ParamDesc port = AbstractIngressExposition.getPortParamDesc();
            final ParamDesc portName = AbstractIngressExposition.getPortNameParamDesc();
            final ParamDesc scheme = AbstractIngressExposition.getSchemeParamDesc();
            final ParamDesc forcedUrl = AbstractIngressExposition.getForcedUrlParamDesc();
            final ParamDesc extraHosts = AbstractIngressExposition.getExtraHostsParamDesc();
            final ParamDesc hostForDSS = AbstractIngressExposition.getHostForDSS();

            // Starts from the shared ingress description and appends the nginx-specific and shared
            // ingress params in this sequence.
            final ExpositionDesc desc = AbstractIngressExposition.getDesc();
            return desc.withType(getType())
                    .withMeta(new DkuComponentMetadata("Ingress (Nginx)", "Ingress on a NodePort service (Nginx)", null,  null))
                    .withParam(getUseIngressClassNameParamDesc())
                    .withParam(affinity)
                    .withParam(getUseClusterIPServiceParamDesc())
                    .withParam(servicePath)
                    .withParam(rewriteToRoot)
                    .withParam(addApiPath)
                    .withParam(port)
                    .withParam(portName)
                    .withParam(scheme)
                    .withParam(forcedUrl)
                    .withParam(extraHosts)
                    .withParam(hostForDSS)
                    .withParam(tlsTermination)
                    .withParam(addRulesForTLSHosts)
                    .withParam(tlsCertHosts);
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            // The stored params are read as the nginx params subclass, so the handler sees every
            // nginx field with its default when unset.
            NginxIngressExpositionParams params = exposition.getParamsAs(NginxIngressExpositionParams.class);
            return new NginxIngressExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // Two minutes, expressed in milliseconds.
            return 120 * 1000;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig){
            // Requires a Kubernetes config whose "nginx-ingress.controller" property equals "true"
            // in any case; an absent property reads as "false", so the config is not handled.
            return containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES && "true".equalsIgnoreCase(containerConfig.getProperty("nginx-ingress.controller", "false"));
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig.Container containerType){
            // This overload checks only the container type, not the controller property.
            return containerType == ContainerExecRuntimeConfig.Container.KUBERNETES;
        }

        @Override
        public boolean handles(Exposables.ExposableKind kind) {
            // Only webapps and API deployer services can use this exposition.
            return kind == Exposables.ExposableKind.WEBAPP || kind == Exposables.ExposableKind.API_DEPLOYER;
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            NginxIngressExpositionParams params = exposition.getParamsAs(NginxIngressExpositionParams.class);
            // Generic params are expanded first; servicePath is then expanded on its own with
            // expandAllowUnresolved, and a blank one is left untouched so the fallback in
            // getPublicServicePath still applies.
            params.expandParametersInPlace(vc);
            if (StringUtils.isNotBlank(params.servicePath)) {
                params.servicePath = vc.expandAllowUnresolved(params.servicePath);
            }
        }

        // Public static so the same field description can be reused outside this meta.
        public static ParamDesc getUseIngressClassNameParamDesc() {
            ParamDesc ingressClassName = new ParamDesc();
            ingressClassName.type = ParamDesc.Type.BOOLEAN;
            ingressClassName.name = "useIngressClassName";
            ingressClassName.label = "Use ingress class name";
            ingressClassName.description = "Enable this option to select the nginx ingress using \"ingressClassName: nginx\" rather than with the kubernetes.io/ingress.class annotation";
            return ingressClassName;
        }

        public static ParamDesc getUseClusterIPServiceParamDesc() {
            ParamDesc desc = new ParamDesc();
            desc.type = ParamDesc.Type.BOOLEAN;
            desc.name = "useClusterIPService";
            desc.label = "Use Cluster IP service type";
            desc.description = "Enable this option to use the \"Cluster IP\" rather than the \"Node Port\" service type";
            return desc;
        }
    };

    /**
     * Values chosen in the form; field names match the ParamDesc names declared in META.
     */
    public static class NginxIngressExpositionParams extends AbstractIngressExposition.AbstractIngressExpositionParams {
        public Affinity affinity = Affinity.NONE;
        public String servicePath = null;
        public boolean addRulesForTLSHosts = false;
        /**
         * Defaults to true, so by default the service path becomes the capture-group regex built
         * in getServicePath.
         */
        public boolean rewriteToRoot = true;
        public boolean addApiPath = false;
        public boolean useIngressClassName = false;
        public boolean useClusterIPService = false;
        public @Nullable String portName = null;
    }

    public enum Affinity {
        NONE,
        COOKIE
    }

    /**
     * Shared by all handlers; used here only to trace generated secret names.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.webapp.expose.nginx");

    /**
     * Per-deployment handler; executionId, publishedServiceId and tmpDir come from the base
     * handler.
     */
    private static class NginxIngressExpositionHandler extends AbstractIngressExposition.AbstractIngressExpositionHandler<NginxIngressExpositionParams> {
        NginxIngressExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                NginxIngressExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
            super(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        protected String expositionType() {
            return META.getType();
        }

        @Override
        protected String logLinePrefix() {
            return "[ig] ";
        }

        @Override
        protected List<String> getExtra(Map<String, String> serviceAnnotations, Map<String, String> ingressAnnotations) {
            // The class annotation is used only when ingressClassName is off, and a value already
            // in the map is kept.
            if (!params.useIngressClassName && !ingressAnnotations.containsKey("kubernetes.io/ingress.class")) {
                ingressAnnotations.put("kubernetes.io/ingress.class", "nginx");
            }
            // Any affinity other than NONE yields cookie affinity; COOKIE is the only such value.
            if (params.affinity != Affinity.NONE) {
                ingressAnnotations.put("nginx.ingress.kubernetes.io/affinity", "cookie");
            }
            // "$2" is the second capture group of the regex from getServicePath: with path "svc",
            // a request to /svc/a/b gives "/a/b", or "/public/api/v1/a/b" when addApiPath is on.
            if (params.rewriteToRoot) {
                String pathPrefix = params.addApiPath ? "/public/api/v1" : "";
                ingressAnnotations.put("nginx.ingress.kubernetes.io/rewrite-target", pathPrefix + "/$2");
            }
            // The annotation maps are changed in place; no extra list is returned.
            return null;
        }

        @Override
        protected String getServiceType() {
            // Overrides the base service type only when ClusterIP is requested.
            if (params.useClusterIPService) {
                return "ClusterIP";
            }
            return super.getServiceType();
        }

        @Override
        protected String getIngressClassNameSpec() {
            // Null when off, so the class is selected by the annotation set in getExtra instead.
            if (params.useIngressClassName) {
                return "ingressClassName: nginx";
            }
            return null;
        }

        @Override
        protected @Nullable String getPortName() {
            return params.portName;
        }

        @Override
        protected String getServicePath() {
            // Removes at most one leading and one trailing slash: "/svc/" becomes "svc", while
            // "//svc" keeps one slash.
            String servicePath = getPublicServicePath();
            if (servicePath.startsWith("/")) {
                servicePath = servicePath.substring(1);
            }
            if (servicePath.endsWith("/")) {
                servicePath = servicePath.substring(0, servicePath.length() - 1);
            }
            // With rewriting, "svc" gives "/svc(/|$)(.*)", matching "/svc", "/svc/" and
            // "/svc/anything"; an empty path gives "/(/|$)(.*)".
            if (params.rewriteToRoot) {
                return "/" +  servicePath + "(/|$)(.*)";
            } else {
                // Without rewriting, "svc" gives "/svc/" and an empty path gives "/", so no double
                // slash appears.
                return "/" + servicePath + (servicePath.isEmpty() ? "" : "/");
            }

        }

        @Override
        protected String getPublicServicePath() {
            // A blank servicePath falls back to executionId when rewriting and to the root
            // otherwise; placeholders are then replaced, a blank id becoming empty, e.g.
            // "api/__deployment_id__" with executionId "abc" gives "api/abc".
            String servicePath = StringUtils.defaultIfBlank(params.servicePath, params.rewriteToRoot ? executionId : "");
            servicePath = servicePath
                    .replace("__published_service_id__", StringUtils.defaultIfBlank(this.publishedServiceId, ""))
                    .replace("__deployment_id__", StringUtils.defaultIfBlank(this.executionId, ""));
            return servicePath;
        }

        @Override
        protected List<String> expandRuleForHosts() {
            // Adds to the list returned by super, which must therefore be modifiable; TLS hosts
            // are appended without removing duplicates.
            List<String> hosts = super.expandRuleForHosts();
            if (params.tlsTermination && params.addRulesForTLSHosts) {
                // Flattens the domains of every certificate entry, in entry order.
                List<String> tlsHosts = params.tlsCertHosts.stream().flatMap(h -> h.hosts.stream()).collect(Collectors.toList());
                hosts.addAll(tlsHosts);
            }
            return hosts;
        }

        @Override
        protected List<String> getIngressTLS(List<KubernetesExecUtils.IngressTLS> tls) throws IOException {
            // Returns "-f", path pairs for each secret file written here, while tls is filled as
            // an output list with one entry per certificate.
            List<String> files = Lists.newArrayList();
            // Index counts every entry, including those naming an existing secret, so generated
            // names stay distinct within one execution.
            int i = 0;
            for (AbstractIngressExposition.TLSCertHost certHost : params.tlsCertHosts) {
                // An entry without domains aborts the whole call; secret files written for earlier
                // entries stay in tmpDir.
                if (certHost.hosts.isEmpty()) {
                    throw new IllegalArgumentException("A list of domains is needed for TLS termination");
                }
                String tlsSecretName;
                // A given secret name is used as is; otherwise cert and key paths must both be set
                // and point to existing files, checked cert first.
                if (StringUtils.isBlank(certHost.secretName)) {
                    if (StringUtils.isBlank(certHost.crtPath)) {
                        throw new IllegalArgumentException("Cert path not defined");
                    }
                    if (!new File(certHost.crtPath).exists()) {
                        throw new IllegalArgumentException("No file exists at the defined cert path");
                    }
                    if (StringUtils.isBlank(certHost.keyPath)) {
                        throw new IllegalArgumentException("Key path not defined");
                    }
                    if (!new File(certHost.keyPath).exists()) {
                        throw new IllegalArgumentException("No file exists at the defined key path");
                    }

                    // With i = 0 and executionId "abc" this gives secret "tls-ingress-0-abc"
                    // written to "secret_tls_0_abc.yaml" in tmpDir.
                    tlsSecretName = "tls-ingress-" + i + "-" + executionId;
                    File secretFile = new File(tmpDir, "secret_tls_" + i + "_" + executionId + ".yaml");
                    String secretDesc = KubernetesExecUtils.getTlsSecretConf(tlsSecretName, certHost.keyPath, certHost.crtPath);
                    if (logger.isTraceEnabled()) {
                        // the descriptor holds the private key, only its name is logged
                        logger.trace("secret_" + i + "=" + tlsSecretName);
                    }
                    DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
                    files.add("-f");
                    files.add(secretFile.getAbsolutePath());
                } else {
                    tlsSecretName = certHost.secretName;
                }
                // The secret, generated or named, is paired with the entry's domains.
                tls.add(new KubernetesExecUtils.IngressTLS(tlsSecretName, certHost.hosts));
                i++;
            }
            return files;
        }

        @Override
        protected boolean shouldAddPublicApiPath() {
            // Returns false when addApiPath is on, because the rewrite target built in getExtra
            // then carries the "/public/api/v1" prefix.
            return !params.addApiPath;
        }
    }
}
