/*
 * Builds a deployment status report for a Databricks serving endpoint by comparing the locally
 * stored endpoint definition with what Databricks returns. computeBasicCheck works from the base
 * endpoint view and runs a config sync check and an existence/readiness check. computeFullCheck
 * works from the detailed view, also compares the model version, and adds a traffic check. Each
 * check returns a health value and messages. The health values are passed to setHealthWithSeverity
 * and the messages are merged into one report.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointBase;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetailedConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointState;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointTrafficRoute;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksModelVersion;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Report the endpoint's status for the deployment status.
 */
public class DatabricksDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    public DatabricksDeploymentStatusReporter(String deploymentId, String infraId) {
        super(infraId, deploymentId);
    }

    /**
     * Basic check: a non-empty result from the config comparison marks the report out of sync
     * before the endpoint health is applied. A null remoteEndpoint skips the comparison and leads
     * to a missing-endpoint or disabled outcome.
     */
    public DeploymentStatusReport computeBasicCheck(@NonNull DatabricksDeploymentLocalSummary localSummary,
                                                    @Nullable DatabricksServingEndpointBase remoteEndpoint, boolean isDeploymentEnabled) {
        DeploymentStatusReport deploymentStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        // The sync messages are merged first, so that isEmpty below reflects only sync differences
        // and not health messages.
        deploymentStatusReport.statusMessages.mergeFrom(checkEndpointSync(localSummary.endpoint, remoteEndpoint));
        if (!deploymentStatusReport.statusMessages.isEmpty()) {
            deploymentStatusReport.isOutOfSync = true;
            deploymentStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        Pair<DeploymentHealth, InfoMessage.InfoMessages> healthReport = createEndpointHealthReport(localSummary, remoteEndpoint, isDeploymentEnabled);
        deploymentStatusReport.setHealthWithSeverity(healthReport.getLeft());
        deploymentStatusReport.statusMessages.mergeFrom(healthReport.getRight());
        return deploymentStatusReport;
    }


    /**
     * Full check: same order as the basic check, then the traffic health of the detailed remote
     * endpoint is added. The detailed comparator also receives the local model version.
     */
    public DeploymentStatusReport computeFullCheck(DatabricksDeploymentLocalSummary localSummary,
                                                   DatabricksDeploymentRemoteSummary remoteSummary, boolean isDeploymentEnabled) {
        DatabricksServingEndpointDetails remoteEndpoint = remoteSummary.endpoint;
        DeploymentStatusReport fullStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        fullStatusReport.statusMessages.mergeFrom(checkEndpointDetailsSync(localSummary, remoteEndpoint));
        if (!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        Pair<DeploymentHealth, InfoMessage.InfoMessages> endpointStatusReport = createEndpointHealthReport(localSummary, remoteEndpoint, isDeploymentEnabled);
        fullStatusReport.setHealthWithSeverity(endpointStatusReport.getLeft());
        fullStatusReport.statusMessages.mergeFrom(endpointStatusReport.getRight());

        // Traffic is checked last and returns UNKNOWN with no messages when the remote endpoint is
        // null. In that case only the endpoint health report decides whether the missing endpoint
        // matters.
        Pair<DeploymentHealth, InfoMessage.InfoMessages> trafficStatusReport = getTrafficHealthReport(localSummary, remoteEndpoint, isDeploymentEnabled);
        fullStatusReport.setHealthWithSeverity(trafficStatusReport.getLeft());
        fullStatusReport.statusMessages.mergeFrom(trafficStatusReport.getRight());

        return fullStatusReport;
    }


    /**
     * Returns no messages when either side is null, so a missing endpoint is never reported here
     * as out of sync. Each field reported by the comparator gives one warning with the
     * OUT_OF_SYNC_CONFIG code.
     */
    private InfoMessage.InfoMessages checkEndpointSync(@Nullable DatabricksEndpoint localEndpoint,
                                                       @Nullable DatabricksServingEndpointBase remoteEndpoint) {
        InfoMessage.InfoMessages endpointSyncMessages = new InfoMessage.InfoMessages();
        if (localEndpoint == null || remoteEndpoint == null) return endpointSyncMessages;

        DatabricksEndpointComparator endpointComparator = new DatabricksEndpointComparator(localEndpoint);
        if (endpointComparator.isOutOfSync(remoteEndpoint)) {
            for (String outOfSyncField : endpointComparator.reportOutOfSyncFields(remoteEndpoint)) {
                logger.warnV("Databricks endpoint %s out of sync. %s", localEndpoint.name, outOfSyncField);
                endpointSyncMessages.withWarningV(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
            }
        } else {
            logger.debugV("Databricks endpoint %s is synchronized.", localEndpoint.name);
        }
        return endpointSyncMessages;
    }


    /**
     * Same as checkEndpointSync, but compares against the detailed remote endpoint and the local
     * model version.
     */
    private InfoMessage.InfoMessages checkEndpointDetailsSync(@NonNull DatabricksDeploymentLocalSummary localSummary,
                                                              @Nullable DatabricksServingEndpointDetails remoteEndpoint) {
        InfoMessage.InfoMessages endpointSyncMessages = new InfoMessage.InfoMessages();
        DatabricksEndpoint localEndpoint = localSummary.endpoint;
        if (localEndpoint == null || remoteEndpoint == null) return endpointSyncMessages;

        DatabricksEndpointDetailsComparator endpointComparator = new DatabricksEndpointDetailsComparator(localEndpoint, localSummary.modelVersion);
        if (endpointComparator.isOutOfSync(remoteEndpoint)) {
            for (String outOfSyncField : endpointComparator.reportOutOfSyncFields(remoteEndpoint)) {
                logger.warnV("Databricks endpoint %s out of sync. %s", localEndpoint.name, outOfSyncField);
                endpointSyncMessages.withWarningV(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
            }
            // The pending-config note is added only when something is already out of sync. An
            // in-sync endpoint with a pending config gets no such note.
            if (remoteEndpoint.hasPendingConfig()) {
                endpointSyncMessages.withWarningV(
                        DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_IN_PROGRESS,
                        "Using the pending configuration for computing the full-check report since the endpoint is not ready."
                );
            }
        } else {
            logger.debugV("Databricks endpoint %s is synchronized.", localEndpoint.name);
        }
        return endpointSyncMessages;
    }


    /**
     * Rates how the remote endpoint routes traffic for an enabled deployment, or flags leftover
     * traffic for a disabled one. Example: routes A:80 and B:20 with served entity A gives a
     * WARNING for 80%, then another WARNING for the unmanaged route B. The health stays WARNING.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getTrafficHealthReport(@NonNull DatabricksDeploymentLocalSummary localSummary,
                                                                                    @Nullable DatabricksServingEndpointDetails remoteEndpoint,
                                                                                    boolean isDeploymentEnabled) {
        InfoMessage.InfoMessages trafficHealthMessages = new InfoMessage.InfoMessages();
        DeploymentHealth trafficHealth = DeploymentHealth.UNKNOWN;
        if (remoteEndpoint == null) return new ImmutablePair<>(trafficHealth, trafficHealthMessages);

        String endpointName = remoteEndpoint.name;
        DatabricksServingEndpointDetailedConfig endpointConfig = remoteEndpoint.getLatestConfig();
        DatabricksModelVersion localModelVersion = localSummary.modelVersion;
        // A null latest config is treated as having no routes. An enabled deployment then falls
        // into the UNHEALTHY missing-model branch, and a disabled one produces no message and
        // stays UNKNOWN.
        List<DatabricksServingEndpointTrafficRoute> traffic = endpointConfig != null ? endpointConfig.trafficConfig.routes : new ArrayList<>();

        if (isDeploymentEnabled) {
            // The served entity is matched from the local model version against the remote config.
            // When none matches, the traffic percentage below defaults to 0.
            Optional<DatabricksServedEntity> servedEntityOpt = DatabricksUtils.getServedEntity(localModelVersion, endpointConfig);
            String servedEntityName = servedEntityOpt.map(e -> e.name).orElse("");

            // Only the first route whose servedModelName equals the served entity's name counts.
            // Later duplicates are ignored here but still pass through the unmanaged-route loop.
            long trafficPercentageForDefinedServedEntity = servedEntityOpt
                    .flatMap(servedEntity -> traffic.stream().filter(r -> r.servedModelName.equals(servedEntity.name)).findFirst())
                    .map(trafficRoute -> trafficRoute.trafficPercentage)
                    .orElse(0L);

            // The checks run from worst to mildest. No routes at all is UNHEALTHY. A non-empty
            // route list with 0% for the served entity, including when no entity matched, is also
            // UNHEALTHY. Any other value below or above 100 is a WARNING. Exactly 100 adds
            // nothing.
            if (traffic.isEmpty()) {
                trafficHealth = DeploymentHealth.UNHEALTHY;
                trafficHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                        "Unable to find model version '%s' in its associated Endpoint '%s'. Updating the deployment should delete " +
                                "invalid models (if any) and create a new one.", localModelVersion, endpointName);
            } else if (trafficPercentageForDefinedServedEntity == 0) {
                trafficHealth = DeploymentHealth.UNHEALTHY;
                trafficHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_TRAFFIC,
                        "The traffic configured for the for model version '%s' associated to the Endpoint '%s' is set to %s%% instead of 100%%.",
                        localModelVersion, endpointName, trafficPercentageForDefinedServedEntity);
            } else if (trafficPercentageForDefinedServedEntity != 100) {
                trafficHealth = DeploymentHealth.WARNING;
                trafficHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_TRAFFIC,
                        "The traffic configured for the endpoint '%s' is set to %s%% instead of 100%% for model version '%s'.",
                        endpointName, trafficPercentageForDefinedServedEntity, localModelVersion);
            }

            // Every route not named after the served entity adds its own warning. getSeverer is
            // used here so that a health already set to UNHEALTHY by the checks above is not
            // replaced by WARNING.
            for (DatabricksServingEndpointTrafficRoute route : traffic) {
                if (!route.servedModelName.equals(servedEntityName)) {
                    trafficHealth = trafficHealth.getSeverer(DeploymentHealth.WARNING);
                    trafficHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_TRAFFIC,
                            "Unexpected unmanaged served model named '%s' associated to the endpoint '%s'. Its traffic is set to %s%%." +
                                    " You might be incurring in unnecessary costs.", route.servedModelName, endpointName, route.trafficPercentage);
                }
            }
        } else if (!traffic.isEmpty()) {
            trafficHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                    String.format(
                            "The deployment is disabled but the Databricks Endpoint '%s' exists and has a running model." +
                                    " Update your deployment to completely disable it.", endpointName));
            trafficHealth = DeploymentHealth.OUT_OF_SYNC;
        }
        return new ImmutablePair<>(trafficHealth, trafficHealthMessages);
    }

    /*
     * For deployment health check report
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> createEndpointHealthReport(@NonNull DatabricksDeploymentLocalSummary localSummary,
                                                                                        @Nullable DatabricksServingEndpointBase endpoint,
                                                                                        boolean isDeploymentEnabled) {
        // Decision table: disabled and remote present gives OUT_OF_SYNC. Disabled and remote
        // absent gives DISABLED. Enabled with no local endpoint gives the incomplete-deployment
        // OUT_OF_SYNC. Enabled with both present is judged by readiness. Enabled with a local
        // endpoint but no remote one gives UNHEALTHY.
        boolean exists = endpoint != null;
        boolean shouldExist = localSummary.endpoint != null && isDeploymentEnabled;

        if (!isDeploymentEnabled) {
            if (exists) {
                return getNotUpdatedDisabledDeploymentReport(endpoint);
            } else {
                return getDisabledDeploymentReport();
            }
        } else {
            if (shouldExist) {
                if (exists) {
                    return getExistingEndpointDeploymentReport(endpoint);
                } else {
                    // localSummary.endpoint is non-null here because shouldExist required it.
                    return getNonExistentEndpointDeploymentReport(localSummary.endpoint.name);
                }
            } else {
                return getIncompleteDeploymentReport();
            }
        }
    }

    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getNotUpdatedDisabledDeploymentReport(
            @NonNull DatabricksServingEndpointBase endpoint) {
        return new ImmutablePair<>(
                DeploymentHealth.OUT_OF_SYNC,
                new InfoMessage.InfoMessages().withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        "the deployment is disabled but the Databricks Endpoint '%s' exists." +
                                " Update your deployment to completely disable it.", endpoint.name)
        );
    }

    /**
     * An enabled deployment with no local endpoint definition is reported as incomplete rather
     * than as missing in Databricks.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getIncompleteDeploymentReport() {
        return new ImmutablePair<>(DeploymentHealth.OUT_OF_SYNC, new InfoMessage.InfoMessages()
                .withWarning(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE, "")
        );
    }

    /**
     * The same format string is used for the log line and the user-facing error, so both name the
     * missing endpoint.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getNonExistentEndpointDeploymentReport(String endpointName) {
        String message = "endpoint '%s' is not present in Databricks.";
        logger.warnV(message, endpointName);
        return new ImmutablePair<>(DeploymentHealth.UNHEALTHY,
                new InfoMessage.InfoMessages().withErrorV(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                        message, endpointName)
        );
    }

    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getDisabledDeploymentReport() {
        return new ImmutablePair<>(DeploymentHealth.DISABLED,
                new InfoMessage.InfoMessages()
                        .withInfo(DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT,
                                "update deployment settings to enable it again."));
    }

    /**
     * Chooses the readiness-specific report. A readiness other than READY or NOT_READY keeps
     * UNKNOWN with no messages. So does a state the sub-reports do not handle, such as READY with
     * an unlisted config update status. Those cases get a warning that shows the raw readiness and
     * config update values.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getExistingEndpointDeploymentReport(@NonNull DatabricksServingEndpointBase endpoint) {
        Pair<DeploymentHealth, InfoMessage.InfoMessages> report = new MutablePair<>(DeploymentHealth.UNKNOWN, new InfoMessage.InfoMessages());
        if (endpoint.state.ready == DatabricksServingEndpointState.Readiness.READY) {
            report = getReadyEndpointDeploymentReport(endpoint);
        } else if (endpoint.state.ready == DatabricksServingEndpointState.Readiness.NOT_READY) {
            report = getNotReadyEndpointDeploymentReport(endpoint);
        }

        // Both conditions are needed. NOT_READY with IN_PROGRESS also leaves the health at
        // UNKNOWN, but it already carries an info message, so no unknown-state warning is added
        // for it.
        if (report.getLeft() == DeploymentHealth.UNKNOWN && report.getRight().isEmpty()) {
            report.getRight().withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_UNKNOWN_STATE,
                    String.format("deployment's status is '%s', and the endpoint config update's status is '%s'",
                            endpoint.state.ready, endpoint.state.configUpdate));
        }
        return report;
    }

    /**
     * A ready endpoint is HEALTHY only when no config update is running. A failed, in-progress or
     * cancelled update downgrades it to WARNING, with a message for each case. Any other config
     * update value leaves UNKNOWN, which the caller then reports.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getReadyEndpointDeploymentReport(@NonNull DatabricksServingEndpointBase endpoint) {
        MutablePair<DeploymentHealth, InfoMessage.InfoMessages> report = new MutablePair<>(DeploymentHealth.UNKNOWN, new InfoMessage.InfoMessages());
        if (endpoint.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.NOT_UPDATING) {
            // no ongoing config updates => HEALTHY
            report.setLeft(DeploymentHealth.HEALTHY);
        } else if (endpoint.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.UPDATE_FAILED) {
            report.setLeft(DeploymentHealth.WARNING);
            report.getRight().withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_FAILURE,
                    "Check deployment and Databricks serving endpoint logs");
        } else if (endpoint.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.IN_PROGRESS) {
            report.setLeft(DeploymentHealth.WARNING);
            report.getRight().withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_IN_PROGRESS, "");
        } else if (endpoint.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.UPDATE_CANCELED) {
            report.setLeft(DeploymentHealth.WARNING);
            report.getRight().withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_CANCELED, "");
        }
        return report;
    }

    /**
     * For an endpoint that is not ready, an in-progress update is treated as expected: it gets an
     * info message and UNKNOWN health, not UNHEALTHY. A failed update and every other state are
     * UNHEALTHY errors, using different codes.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getNotReadyEndpointDeploymentReport(@NonNull DatabricksServingEndpointBase endpoint) {
        MutablePair<DeploymentHealth, InfoMessage.InfoMessages> report = new MutablePair<>(DeploymentHealth.UNKNOWN, new InfoMessage.InfoMessages());
        if (endpoint.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.IN_PROGRESS) {
            report.getRight().withInfo(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_IN_PROGRESS, "");
        } else if (endpoint.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.UPDATE_FAILED) {
            report.setLeft(DeploymentHealth.UNHEALTHY);
            report.getRight().withError(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_FAILURE,
                    "Check deployment and Databricks serving endpoint logs");
        } else {
            report.setLeft(DeploymentHealth.UNHEALTHY);
            report.getRight().withError(DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_UNHEALTHY_ENDPOINT,
                    "the endpoint is not ready to receive queries, inspect its state");
        }
        return report;
    }

    /**
     * Shared by all instances. Used for out-of-sync warnings, in-sync debug lines and
     * missing-endpoint warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.databricks.status-reporter");
}
