/*
 * Defines the "ingress" exposition: a META descriptor that the exposition framework queries for
 * the type name, the parameter form, the container runtimes and exposable kinds it accepts, and
 * how to build a handler, plus the parameter bean and the handler. META.buildHandler reads the
 * exposition's parameters as IngressExpositionParams and passes them to IngressExpositionHandler.
 * That handler extends the shared ingress handler and supplies only the type-specific pieces: the
 * log prefix, the ingressClassName line, the port name and the two forms of the service path.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class IngressExposition {

    public static final ExpositionMeta META = new ExpositionMeta() {
        @Override
        public String getType() {
            return "ingress";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return IngressExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            // Starts from the form shared by the ingress expositions and adds this type's name,
            // display metadata and parameters in the order given; the service path field is built
            // locally, while the others come from shared helpers.
            ExpositionDesc desc = AbstractIngressExposition.getDesc();

            ParamDesc servicePath = new ParamDesc();
            servicePath.type = ParamDesc.Type.STRING;
            servicePath.name = "servicePath";
            servicePath.label = "Service path";
            servicePath.description = "URL subpath for the service, to discriminate between services exposed on the ingress. If empty, only one service can be used on the ingress.";

            ParamDesc port = AbstractIngressExposition.getPortParamDesc();
            ParamDesc portName = AbstractIngressExposition.getPortNameParamDesc();
            ParamDesc scheme = AbstractIngressExposition.getSchemeParamDesc();
            ParamDesc forcedUrl = AbstractIngressExposition.getForcedUrlParamDesc();
            ParamDesc extraHosts = AbstractIngressExposition.getExtraHostsParamDesc();
            ParamDesc hostForDSS = AbstractIngressExposition.getHostForDSS();
            return desc
                    .withType(getType())
                    .withMeta(new DkuComponentMetadata("Ingress", "Ingress on a " + "NodePort service", null, null))
                    .withParam(getIngressClassNameParamDesc())
                    .withParam(servicePath)
                    .withParam(scheme)
                    .withParam(port)
                    .withParam(portName)
                    .withParam(forcedUrl)
                    .withParam(extraHosts)
                    .withParam(hostForDSS)
                    ;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            // Converts the stored generic parameters into this type's bean; the handler keeps that
            // bean and later reads servicePath, ingressClassName and portName from it.
            IngressExpositionParams params = exposition.getParamsAs(IngressExpositionParams.class);
            return new IngressExpositionHandler(authCtx, projectKey, containerConfig, params, endpointConsumer);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            return 600000L;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig) {
            // Only Kubernetes runtimes are accepted, both for a full config here and for a bare
            // container type in the overload below.
            return containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig.Container containerType) {
            return containerType == ContainerExecRuntimeConfig.Container.KUBERNETES;
        }

        @Override
        public boolean handles(Exposables.ExposableKind kind) {
            // Only webapps and API deployer services can be exposed this way; every other kind is
            // rejected.
            return kind == Exposables.ExposableKind.WEBAPP || kind == Exposables.ExposableKind.API_DEPLOYER;
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
            IngressExpositionParams params = exposition.getParamsAs(IngressExpositionParams.class);
            // Inherited fields are expanded by the base params first; servicePath is then expanded
            // here with unresolved variables allowed to remain, and only when non-blank, so a null
            // or blank value is left as it is.
            params.expandParametersInPlace(vc);
            if (StringUtils.isNotBlank(params.servicePath)) {
                params.servicePath = vc.expandAllowUnresolved(params.servicePath);
            }
        }

        // Builds a fresh descriptor on each call; getDesc adds it as the first parameter, ahead of
        // the service path.
        public static ParamDesc getIngressClassNameParamDesc() {
            ParamDesc ingressClassName = new ParamDesc();
            ingressClassName.type = ParamDesc.Type.STRING;
            ingressClassName.name = "ingressClassName";
            ingressClassName.label = "Ingress class name";
            ingressClassName.description = "Use this parameter to select an ingress with ingressClassName rather than with the kubernetes.io/ingress.class annotation";
            return ingressClassName;
        }
    };

    /**
     * Blank values are tolerated: a blank servicePath makes the handler use the root path, and a
     * blank ingressClassName makes it return no class name line.
     */
    public static class IngressExpositionParams extends AbstractIngressExposition.AbstractIngressExpositionParams {
        public String servicePath = null;
        public String ingressClassName;
        public @Nullable String portName = null;
    }

    private static class IngressExpositionHandler extends AbstractIngressExposition.AbstractIngressExpositionHandler<IngressExpositionParams> {

        IngressExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, IngressExpositionParams params, ExposedEndpointConsumer endpointConsumer) {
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
        protected List<String> getExtra(Map<String, String> serviceAnnotations,
                Map<String, String> ingressAnnotations) {
            // No extra entries are contributed for this exposition type.
            return null;
        }

        @Override
        protected String getIngressClassNameSpec() {
            // For ingressClassName "nginx" this yields the line "ingressClassName: nginx"; a null
            // or blank value yields null instead.
            if (StringUtils.isNotBlank(params.ingressClassName)) {
                return "ingressClassName: " + params.ingressClassName;
            } else {
                return null;
            }
        }

        @Override
        protected @Nullable String getPortName() {
            return params.portName;
        }

        @Override
        protected String getServicePath() {
            // Always starts with a slash, and ends with one unless it ends with a wildcard
            String servicePath = StringUtils.defaultIfBlank(params.servicePath, "");
            if (!servicePath.startsWith("/")) {
                servicePath = "/" + servicePath;
            }
            if (!servicePath.endsWith("/") && !servicePath.endsWith("*")) {
                servicePath = servicePath + "/";
            }

            return servicePath;
        }

        @Override
        protected String getPublicServicePath() {
            String servicePath = StringUtils.defaultIfBlank(params.servicePath, "");
            if (servicePath.endsWith("*")) {
                servicePath = servicePath.substring(0, servicePath.length() - 1);
            }
            if (servicePath.startsWith("/")) {
                servicePath = servicePath.substring(1);
            }
            if (servicePath.endsWith("/")) {
                servicePath = servicePath.substring(0, servicePath.length() - 1);
            }
            return servicePath;
        }

        @Override
        protected List<String> getIngressTLS(List<KubernetesExecUtils.IngressTLS> tls) throws IOException {
            // No TLS entries are produced for this type; the given list is not read.
            return null;
        }


    }
}
