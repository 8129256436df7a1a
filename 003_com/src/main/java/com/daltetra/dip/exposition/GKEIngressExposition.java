/*
 * Provides the "gke_ingress" exposition: an ingress on a NodePort service, for Kubernetes clusters
 * whose cloud.provider property is gke. META describes the type and its UI parameters, and it
 * builds a GKEIngressExpositionHandler from the exposition's GKEIngressExpositionParams. The
 * handler plugs GKE specifics into the shared ingress handler. It defaults the ingress class
 * annotation to gce and writes a BackendConfig manifest when session affinity is requested. It
 * also turns certificate and key files into TLS secret manifests, and it scans service start logs
 * for a missing HTTP load balancing addon.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GKEIngressExposition {
    public static final ExpositionMeta META = new ExpositionMeta() {
        @Override
        public String getType() {
            return "gke_ingress";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return GKEIngressExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {

            // Select parameter whose values are the Affinity constant names, defaulting to NONE.
            ParamDesc affinity = new ParamDesc();
            affinity.type = ParamDesc.Type.SELECT;
            affinity.name = "affinity";
            affinity.label = "Affinity";
            affinity.defaultValue = Affinity.NONE.name();
            affinity.selectChoices = Lists.newArrayList();
            affinity.selectChoices.add(new ParamDesc.SelectChoice().withLabel("None").withValue(Affinity.NONE.name()));
            affinity.selectChoices.add(new ParamDesc.SelectChoice().withLabel("Client IP").withValue(Affinity.CLIENT_IP.name()));
            affinity.selectChoices.add(new ParamDesc.SelectChoice().withLabel("Generated cookie").withValue(Affinity.GENERATED_COOKIE.name()));

            ParamDesc tlsTermination = new ParamDesc();
            tlsTermination.type = ParamDesc.Type.BOOLEAN;
            tlsTermination.name = "tlsTermination";
            tlsTermination.label = "TLS termination";

            ParamDesc tlsSecretName = new ParamDesc();
            tlsSecretName.type = ParamDesc.Type.STRING;
            tlsSecretName.name = "secretName";
            tlsSecretName.label = "Certificate secret";
            tlsSecretName.description = "Name of a certificate secret in the cluster";

            ParamDesc tlsKeyPath = new ParamDesc();
            tlsKeyPath.type = ParamDesc.Type.STRING;
            tlsKeyPath.name = "keyPath";
            tlsKeyPath.label = "TLS key path";
            tlsKeyPath.description = "Path to a TLS key on the server filesystem";

            ParamDesc tlsCrtPath = new ParamDesc();
            tlsCrtPath.type = ParamDesc.Type.STRING;
            tlsCrtPath.name = "crtPath";
            tlsCrtPath.label = "TLS cert path";
            tlsCrtPath.description = "Path to a TLS cert on the server filesystem.";

            // Each certificate entry offers either a secret name or a key and cert file pair. The
            // list shows only when the expression model.tlsTermination holds.
            ParamDesc tlsCertHosts = new ParamDesc();
            tlsCertHosts.type = ParamDesc.Type.OBJECT_LIST;
            tlsCertHosts.name = "tlsCertHosts";
            tlsCertHosts.label = "Certificates";
            tlsCertHosts.visibilityCondition = "model.tlsTermination";
            tlsCertHosts.subParams = Lists.newArrayList(tlsSecretName, tlsKeyPath, tlsCrtPath);

            // Starts from the common ingress description and adds the GKE type, its metadata and
            // these three parameters.
            ExpositionDesc desc = AbstractIngressExposition.getDesc();
            return desc.withType(getType()).withMeta(new DkuComponentMetadata("Ingress (GKE)", "Ingress on a NodePort service (GKE)", null, null)).withParam(affinity).withParam(tlsTermination).withParam(tlsCertHosts);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // 10 * 60 * 1000 = 600,000, the same value for every auth context.
            return 10 * 60 * 1000;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig) {
            // Needs both a Kubernetes container config and a cloud.provider of gke, compared
            // ignoring case and treated as empty when unset. The overload below checks only the
            // container type.
            return containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES && "gke".equalsIgnoreCase(containerConfig.getProperty("cloud.provider", ""));
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig.Container containerType) {
            return containerType == ContainerExecRuntimeConfig.Container.KUBERNETES;
        }

        @Override
        public boolean handles(Exposables.ExposableKind kind) {
            // Accepts only webapp and API deployer exposables.
            return kind == Exposables.ExposableKind.WEBAPP || kind == Exposables.ExposableKind.API_DEPLOYER;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            // Params come from getParamsAs, so an exposition without params still gets a default
            // GKEIngressExpositionParams.
            GKEIngressExpositionParams params = exposition.getParamsAs(GKEIngressExpositionParams.class);
            return new GKEIngressExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            // Expansion changes the params object in place. When the exposition had no params, a
            // fresh default instance is expanded but not stored on the exposition.
            GKEIngressExpositionParams params = exposition.getParamsAs(GKEIngressExpositionParams.class);
            params.expandParametersInPlace(vc);
        }
    };
    private static DKULogger logger = DKULogger.getLogger("dip.webapp.expose");

    public enum Affinity {
        NONE,
        CLIENT_IP,
        GENERATED_COOKIE
    }

    /**
     * Fixed values for the GKE ingress: plain http on port 80, no forced URL, no host for DSS and
     * no extra hosts. Beyond the inherited fields, only affinity can be set here.
     */
    public static class GKEIngressExpositionParams extends AbstractIngressExposition.AbstractIngressExpositionParams {

        /**
         * NONE means no BackendConfig manifest is written.
         */
        public Affinity affinity = Affinity.NONE;


        @Override
        public String getScheme() {
            return "http";
        }

        @Override
        public int getPort() {
            return 80;
        }

        @Override
        public String getForcedUrl() {
            return null;
        }

        @Override
        public String getHostForDSS() {
            return null;
        }

        @Override
        public List<String> getExtraHosts() {
            return Lists.newArrayList();
        }
    }

    /**
     * Uses fields inherited from the shared ingress handler (executionId, namePrefix, exposedPort,
     * tmpDir, labels and annotations) to name and fill the files it writes.
     */
    private static class GKEIngressExpositionHandler extends AbstractIngressExposition.AbstractIngressExpositionHandler<GKEIngressExpositionParams> {


        GKEIngressExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, GKEIngressExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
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
        protected List<String> getExtra(Map<String, String> serviceAnnotations, Map<String, String> ingressAnnotations) throws IOException {
            // A class annotation that is already present is kept; otherwise gce is set.
            if (!ingressAnnotations.containsKey("kubernetes.io/ingress.class")) {
                ingressAnnotations.put("kubernetes.io/ingress.class", "gce");
            }

            if (params.affinity != Affinity.NONE) {
                // Points the service port at the BackendConfig named
                // <namePrefix>-backend-<executionId>. With exposedPort 8080, prefix p and id 7,
                // the value is '{"ports": {"8080":"p-backend-7"}}', including the outer single
                // quotes.
                serviceAnnotations.put("beta.cloud.google.com/backend-config", String.format("'{\"ports\": {\"%d\":\"%s-backend-" + executionId + "\"}}'", exposedPort, namePrefix));
                File backendFile = new File(tmpDir, "backend_" + executionId + ".yaml");
                List<String> snippetLines = Lists.newArrayList();
                // These lines carry their own YAML indentation and are joined with newlines into
                // the spec that is passed to getBackendConfigConf.
                snippetLines.add("  timeoutSec: 40");
                snippetLines.add("  connectionDraining:");
                snippetLines.add("    drainingTimeoutSec: 60");
                snippetLines.add("  sessionAffinity:");
                switch (params.affinity) {
                    case GENERATED_COOKIE:
                        snippetLines.add("    affinityType: \"GENERATED_COOKIE\"");
                        snippetLines.add("    affinityCookieTtlSec: 50");
                        break;
                    case CLIENT_IP:
                        snippetLines.add("    affinityType: \"CLIENT_IP\"");
                        break;
                    // The enclosing check excludes NONE, so only the two other constants reach
                    // this switch.
                    default:
                        throw new Error("unreachable");
                }
                // The manifest is written to a per-execution file in tmpDir and returned to the
                // caller as a "-f" argument pair.
                String backendDesc = KubernetesExecUtils.getBackendConfigConf(namePrefix, executionId, Joiner.on("\n").join(snippetLines), labels, annotations);
                logger.trace(() -> "backend=\n" + backendDesc);
                DKUFileUtils.writeFileUTF8(backendFile, backendDesc);
                return Lists.newArrayList("-f", backendFile.getAbsolutePath());
            }

            // Without affinity there is no extra manifest and there are no extra arguments.
            return Lists.newArrayList();
        }

        @Override
        protected String getIngressClassNameSpec() {
            // No class name spec is returned; the ingress class is set by annotation in getExtra
            // instead.
            return null;
        }

        @Override
        protected void checkServiceStartFailure(DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            SmartLogTail logTail = smartLogTailBuilder.get();
            // With a leading and trailing .* and matches(), a line matches when it contains the
            // message anywhere, in any case. The first such line aborts with a clearer error, and
            // no match means no failure is reported.
            Pattern missingHttpLoadBalancingPattern = Pattern.compile(".*no matches for kind \"BackendConfig\" in version \"cloud.google.com/v1beta1\".*", Pattern.CASE_INSENSITIVE);
            for (String line: logTail.getLines()) {
                if (missingHttpLoadBalancingPattern.matcher(line).matches()) {
                    throw new Exception("Cluster was started without HTTP load balancing addon, cannot use GKE-enabled ingress");
                }
            }
        }

        @Override
        protected String getServicePath() {
            // Both service paths are empty strings for this exposition.
            return "";
        }

        @Override
        protected String getPublicServicePath() {
            return "";
        }

        @Override
        protected List<String> getIngressTLS(List<KubernetesExecUtils.IngressTLS> tls) throws IOException {
            List<String> files = Lists.newArrayList();
            int i = 0;
            // The index i counts every entry, including those that name a secret, so generated
            // names can skip numbers. For example, entries [secret "a", files, files] give
            // tls-ingress-1-<id> and tls-ingress-2-<id>.
            for (AbstractIngressExposition.TLSCertHost certHost: params.tlsCertHosts) {
                String tlsSecretName;
                // Without a secret name, both the cert path and the key path must be set and must
                // exist on this filesystem, with the cert checked first. Any gap throws
                // IllegalArgumentException before anything is written for that entry.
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
                    tlsSecretName = "tls-ingress-" + i + "-" + executionId;
                    File secretFile = new File(tmpDir, "secret_tls_" + i + "_" + executionId + ".yaml");

                    // A secret manifest built from the key and cert paths is written to tmpDir,
                    // and its path is queued as a "-f" pair.
                    String secretDesc = KubernetesExecUtils.getTlsSecretConf(tlsSecretName, certHost.keyPath, certHost.crtPath);
                    // The guard avoids building the concatenated string when trace logging is off.
                    if (logger.isTraceEnabled()) {
                        logger.trace("secret_" + i + "=\n" + secretDesc);
                    }
                    DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
                    files.add("-f");
                    files.add(secretFile.getAbsolutePath());
                } else {
                    tlsSecretName = certHost.secretName;
                }
                // Every entry, whether its secret is named or generated, adds one TLS item with a
                // null second argument to the list passed in, which this method fills in place.
                tls.add(new KubernetesExecUtils.IngressTLS(tlsSecretName, null));
                i++;
            }

            // Holds only the "-f" pairs for generated secrets. It is empty when every entry names
            // its own secret or when there are no entries.
            return files;
        }
    }

}
