/*
 * Exposes a Docker-run webapp by publishing its container port on a host port through the docker
 * daemon's default bridge network. META advertises the "docker_direct" type with one boolean
 * parameter and builds a DockerDirectExpositionHandler. The handler's init picks a free host port
 * and rewrites the docker command line, start registers the endpoint right away, and waitReady
 * does nothing, so this handler never checks that the backend answers. getStatus returns the
 * status filled by start until cleanup marks the handler closed.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.autoconfig.ParamDesc.Type;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig.Container;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpoint;
import com.daltetra.dip.exposition.ExposedEndpointConsumer.ExposedEndpointAvailability;
import com.daltetra.dip.exposition.Exposables.DockerExposable;
import com.daltetra.dip.exposition.Exposables.Exposable;
import com.daltetra.dip.exposition.Exposables.ExposableKind;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.LineSubscriptionAttacher;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles exposing a webapp over the network, by forwarding port using the default bridge of the docker daemon.
 *
 */
public class DockerDirectExposition {
    public static final ExpositionMeta META = new ExpositionMeta() {

        @Override
        public String getType() {
            return "docker_direct";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return DockerDirectExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            final ParamDesc allInterfaces = new ParamDesc();
            allInterfaces.type = Type.BOOLEAN;
            allInterfaces.name = "allInterfaces";
            allInterfaces.label = "Expose on all interfaces";
            allInterfaces.description = "Makes the process reachable from outside the DSS host";

            return new ExpositionDesc().withType(getType())
                .withMeta(new DkuComponentMetadata("Docker", "Backend running in docker on machine accessible directly", null, null))
                .withParam(allInterfaces);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // One minute, in milliseconds.
            return 60_000;
        }

        @Override
        public boolean handles(ExposableKind kind) {
            // Only webapps can use this exposition.
            return kind == ExposableKind.WEBAPP;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig) {
            return containerConfig.type == Container.DOCKER;
        }

        @Override
        public boolean handles(Container containerType) {
            return containerType == Container.DOCKER;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            final DockerDirectExpositionParams params = exposition.getParamsAs(DockerDirectExpositionParams.class);
            return new DockerDirectExpositionHandler(endpointConsumer, params);
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
        }

    };

    public static class DockerDirectExpositionParams implements ExpositionParams {
        /**
         * False by default, which binds the published port to the loopback address only.
         */
        public boolean allInterfaces;
    }

    private static class DockerDirectExpositionHandler implements ExpositionHandler {

        private final ExposedEndpointConsumer endpointConsumer;
        private final DockerDirectExpositionParams params;
        /**
         * Host port chosen in init; 0 until then.
         */
        private int port;
        /**
         * Filled once by start and returned by getStatus while the handler is open.
         */
        private ExpositionStatus status = new ExpositionStatus();
        private boolean closed;

        DockerDirectExpositionHandler(ExposedEndpointConsumer endpointConsumer,
                final DockerDirectExpositionParams params) {
            this.endpointConsumer = endpointConsumer;
            this.params = params;
        }

        @Override
        public void cleanup() {
            closed = true;
        }

        @Override
        public void init(Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
            // Unchecked cast: any exposable that is not a DockerExposable makes init throw
            // ClassCastException.
            final DockerExposable dockerExposable = (DockerExposable) exposable;
            // Chosen here so start and getExpectedExposedEndpoint can report the same host port.
            this.port = DKUNetUtils.findUnusedPort();
            logger.info("Pick port " + port + " for docker");

            List<List<Pattern>> removed = Lists.newArrayList();
            // One removal rule made of two patterns, the literal "--network" and any non-empty
            // value, so an existing network option is taken out before bridge is added.
            removed.add(Lists.newArrayList(Pattern.compile(Pattern.quote("--network")), Pattern.compile(".+")));
            List<List<String>> added = Lists.newArrayList();
            added.add(Lists.newArrayList("--network", "bridge"));
            String expositionPortSpec = Integer.toString(port) + ":" + Integer.toString(dockerExposable.getContainerizedPort());
            if (params.allInterfaces) {
                expositionPortSpec = "0.0.0.0:" + expositionPortSpec;
            } else {
                expositionPortSpec = "127.0.0.1:" + expositionPortSpec;
            }
            added.add(Lists.newArrayList("-p", expositionPortSpec));
            // No environment entries are added, only the argument groups.
            dockerExposable.alterCommandLine(removed, new ArrayList<>(), added);
        }

        @Override
        public void start(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder)
                throws Exception {

            // The host is null and only the port is set; availability is PUBLIC with allInterfaces
            // and LOCAL otherwise, matching the address the port was bound to.
            final ExposedEndpoint endpoint = new ExposedEndpoint(META.getType(), null, null, null, port, null,
                    params.allInterfaces ? ExposedEndpointAvailability.PUBLIC : ExposedEndpointAvailability.LOCAL);
            endpointConsumer.registerPort(endpoint);
            status.endpoints.add(endpoint);
            status.isHealthy = true;
        }

        @Override
        public void waitReady(LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) {
            // Do nothing
        }

        @Override
        public ExpositionStatus getStatus(
                LineSubscriptionAttacher expositionLog, SmartLogTailBuilder smartLogTailBuilder) {
            // After cleanup a new empty status is returned instead of the stored one.
            return closed ? new ExpositionStatus() : status;
        }

        @Override
        public ExposedEndpoint getExpectedExposedEndpoint(Exposable exposablePrototype) {
            // Same endpoint as start registers, built from the current port field.
            return new ExposedEndpoint(META.getType(), null, null, null, port, null, params.allInterfaces ? ExposedEndpointAvailability.PUBLIC : ExposedEndpointAvailability.LOCAL);
        }

    }

    private static DKULogger logger = DKULogger.getLogger("dip.webapp.exposition.docker");

}
