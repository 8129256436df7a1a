/*
 * Exposes a Kubernetes service through a kubectl port-forward and supplies the handler that runs
 * it. META describes the type, turns down every container config, container type and exposable
 * kind, and builds a handler from the exposition's params. The handler starts a
 * ServicesPortForwarderThread that shares the handler's status object. While that thread exists,
 * the handler reports the status directly; otherwise it falls back to a JSON status file in
 * tmpDir. On cleanup it kills the thread, or, if there is none, writes a stop flag and kills the
 * process ids listed in the status file; file access is synchronized on
 * AbstractKubernetesExpositionHandler.class.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Exposition by port-forwarding a Kubernetes service.
 */
public class PortForwardToServiceExposition {

    /**
     * Type descriptor registered under "port_forward_to_service"; its handler is created per
     * exposition through buildHandler.
     */
    public static final ExpositionMeta META = new ExpositionMeta() {

        @Override
        public String getType() {
            return "port_forward_to_service";
        }

        @Override
        public Class<? extends ExpositionParams> getParamsClass() {
            return PortForwardToServiceExpositionParams.class;
        }

        @Override
        public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
            return new ExpositionDesc().withType(getType()).withMeta(
                    new DkuComponentMetadata("Port forwarding",
                            "Forward to a service using kubectl", null, null));
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // Fixed start wait of 60000, the same for every auth context.
            return 60000L;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig) {
            // All three handles overloads return false, so matching on config, container type or
            // exposable kind never picks this type.
            return false;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig.Container containerType) {
            return false;
        }

        @Override
        public boolean handles(Exposables.ExposableKind kind) {
            return false;
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            // fixedPort from these params becomes the handler's port, reported later in the
            // expected endpoint.
            PortForwardToServiceExpositionParams params = exposition
                    .getParamsAs(PortForwardToServiceExpositionParams.class);
            return new PortForwardToServiceExpositionHandler(authCtx, projectKey, containerConfig, params,
                    endpointConsumer);
        }

        // Params are left as they are; no variables are expanded for this type.
        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {
        }
    };

    private static DKULogger logger = DKULogger.getLogger("dip.webapp.expose");

    public static class PortForwardToServiceExpositionParams implements ExpositionParams {
        /**
         * Local port announced for the service; if never set, the int field stays 0.
         */
        public int fixedPort;
    }

    private static class PortForwardToServiceExpositionHandler extends AbstractKubernetesExpositionHandler {

        private int port;
        /**
         * Null until start runs; cleanup and getStatus both branch on whether it was created.
         */
        private ServicesPortForwarderThread servicesPortForwarderThread;
        /**
         * The same instance is handed to the forwarder thread, so updates made by the thread show
         * up in getStatus.
         */
        private ExpositionStatus status = new ExpositionStatus();
        /**
         * Set by cleanup; after that getStatus returns an empty status instead of live or file
         * data.
         */
        private boolean closed;

        PortForwardToServiceExpositionHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig,
                PortForwardToServiceExpositionParams params,
                ExposedEndpointConsumer endpointConsumer) {
            super(authCtx, projectKey, containerConfig, endpointConsumer);
            this.port = params.fixedPort;
        }

        /**
         * The name depends only on exposedService, so handlers for the same service in the same
         * tmpDir share this file.
         */
        private File getStatusFile() {
            return new File(tmpDir, "port-forward-" + exposedService + "-status.json");
        }

        private File getStartFile() {
            return new File(tmpDir, "port-forward-" + exposedService + "-start.json");
        }

        @Override
        public void cleanup() {
            // Flagged before any teardown so a concurrent getStatus stops returning the live
            // status right away.
            closed = true;
            KubernetesObjectWatchingThread.invalidateStartFileIfExists(tmpDir, exposedService);
            if (servicesPortForwarderThread != null) {
                // This handler owns the thread, so stopping it is enough.
                servicesPortForwarderThread.kill();
            } else {
                // No forwarder thread in this handler: stop any port-forward processes recorded in the status file
                Set<Integer> pids = new HashSet<>();
                // getStatus takes the same lock, so it never reads the status file while the stop
                // flag and pids are being handled here.
                synchronized (AbstractKubernetesExpositionHandler.class) {
                    try {
                        // Writes "-1" to the start file as the thread stop flag; a failed write is
                        // logged and pid cleanup still goes ahead.
                        FileUtils.write(getStartFile(), Long.toString(-1), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        logger.error("Failed to write thread stop flag", e);
                    }
                    try {
                        // status.raw maps object ids to pids and each value is read as an int; the
                        // Set makes a pid shared by two ids get killed once.
                        ExpositionStatus status = JSON.parseFile(getStatusFile(), ExpositionStatus.class);
                        if (status.raw != null) {
                            for (String objectId : status.raw.keySet()) {
                                pids.add(status.raw.getAsJsonPrimitive(objectId).getAsInt());
                            }
                        }
                    } catch (IOException e) {
                        logger.error("Failed to read old status", e);
                    }
                }
                // Kills run after the lock is released, so the slow process termination does not
                // block other users of the status files.
                for (int pid : pids) {
                    logger.info("Kill old port-forward (if still present) " + pid);
                    DKUtils.evilKill(pid);
                }
            }
        }

        @Override
        protected String expositionType() {
            return META.getType();
        }

        @Override
        protected String logLinePrefix() {
            return "[pfs] ";
        }

        @Override
        public void start(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Super start runs first, then the log sinks are kept for later use by this handler.
            super.start(expositionLog, smartLogTailBuilder);
            this.expositionLog = expositionLog;
            this.smartLogTailBuilder = smartLogTailBuilder;
            // A fresh status, marked healthy, replaces any earlier one, so a restart does not
            // carry over old state.
            status = new ExpositionStatus();
            status.isHealthy = true;
            // Thread name is namePrefix + "-service-" + executionId; the thread gets the shared
            // status and the exposed service.
            servicesPortForwarderThread = new ServicesPortForwarderThread(namePrefix + "-service-" + executionId, endpointConsumer, status, exposedService);
            servicesPortForwarderThread.start();
        }

        @Override
        public void waitReady(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
            // no wait required for this kind of exposition
        }

        @Override
        public ExpositionStatus getStatus(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder)
                throws Exception {
            if (closed) {
                // Port-forward status has been cleaned up
                return new ExpositionStatus();
            }
            // A live thread means the in-memory status is current; otherwise the persisted file is
            // the only source.
            if (status != null && servicesPortForwarderThread != null) {
                return status;
            } else {
                synchronized (AbstractKubernetesExpositionHandler.class) {
                    File f = getStatusFile();
                    if (f.exists()) {
                        return JSON.parseFile(f, ExpositionStatus.class);
                    }
                }
                // No file yet gives an empty status rather than an error.
                return new ExpositionStatus();
            }
        }

        @Override
        public ExposedEndpointConsumer.ExposedEndpoint getExpectedExposedEndpoint(Exposables.Exposable exposablePrototype) {
            // Announces a LOCAL "svc" endpoint on the configured fixedPort, whatever the exposable
            // prototype.
            return new ExposedEndpointConsumer.ExposedEndpoint(META.getType(), "svc", null, null, port, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
        }
    }
}
