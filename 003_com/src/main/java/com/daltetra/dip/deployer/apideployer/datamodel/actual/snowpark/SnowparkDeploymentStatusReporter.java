/*
 * Builds a status report for one Snowpark deployment by comparing a local summary of what should
 * be deployed with a remote summary of what Snowpark holds. computeFullCheck is the public entry
 * point and drives the other checks in a fixed order. The two sync checks (detailed service config
 * and endpoint URL) run first, and any message they produce marks the report out of sync. Then the
 * UDF presence check, the service presence check and the remote service status check each return a
 * health value and messages. Both are merged into the same report.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.comparator.SnowparkDetailedServiceComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.comparator.SnowparkServiceComparator;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDeployedEndpoint;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDeployedUserFunction;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkServiceStatus;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    /**
     * The ids go to the superclass, which exposes the deploymentId and infraId fields that
     * computeFullCheck uses when it creates the report.
     */
    public SnowparkDeploymentStatusReporter(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }

    /**
     * Both summaries must be non-null, but their fields may be null: a null local field means the
     * resource should not exist, and a null remote field means Snowpark does not have it.
     * isDeploymentEnabled switches the presence checks between "should be running" and "should be
     * torn down" rules.
     */
    public DeploymentStatusReport computeFullCheck(@NonNull SnowparkDeploymentLocalSummary localSummary, @NonNull SnowparkDeploymentRemoteSummary remoteSummary, boolean isDeploymentEnabled) {
        final DeploymentStatusReport fullStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        fullStatusReport.statusMessages.mergeFrom(checkDetailedServiceSync(localSummary.service, remoteSummary.service));
        fullStatusReport.statusMessages.mergeFrom(checkEndpointSync(localSummary.endpointUrl, remoteSummary.endpoint));
        // This emptiness test must stay right after the two sync merges and before the health
        // checks merge their messages; moved later, a missing UDF or a PENDING status would also
        // flag the deployment as out of sync.
        if (!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        final Pair<DeploymentHealth, InfoMessage.InfoMessages> udfStatusReport = checkUdfHealth(localSummary.udfName, remoteSummary.udf, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(udfStatusReport.second);
        // Each check's health goes through setHealthWithSeverity in turn, so the report's final
        // health depends on all three results, not just the last one.
        fullStatusReport.setHealthWithSeverity(udfStatusReport.first);

        // The service presence check takes the same service fields that checkDetailedServiceSync
        // compared above.
        final Pair<DeploymentHealth, InfoMessage.InfoMessages> endpointStatusReport = checkServiceHealth(localSummary.service, remoteSummary.service, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        fullStatusReport.setHealthWithSeverity(endpointStatusReport.first);

        final Pair<DeploymentHealth, InfoMessage.InfoMessages> serviceStatusReport = checkServiceStatusesHealth(remoteSummary.serviceStatuses);
        fullStatusReport.statusMessages.mergeFrom(serviceStatusReport.second);
        fullStatusReport.setHealthWithSeverity(serviceStatusReport.first);

        return fullStatusReport;
    }

    /**
     * When enabled: local present but remote missing gives UNHEALTHY with an error; both missing
     * gives OUT_OF_SYNC with an "incomplete" warning; a present remote service leaves HEALTHY with
     * no messages, whether or not a local one is expected. When disabled: a present remote service
     * gives OUT_OF_SYNC, otherwise DISABLED with an info message.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> checkServiceHealth(@Nullable SnowparkService localService, @Nullable SnowparkService remoteService, boolean isDeploymentEnabled) {
        final InfoMessage.InfoMessages serviceHealthMessages = new InfoMessage.InfoMessages();
        DeploymentHealth serviceHealth = DeploymentHealth.HEALTHY;

        boolean exists = !Objects.isNull(remoteService);
        boolean serviceShouldExist = !Objects.isNull(localService);
        // With no local service the name is empty, so the disabled-but-running warning then shows
        // the service as ''.
        String serviceName = serviceShouldExist ? localService.name : "";

        if (isDeploymentEnabled) {
            if (serviceShouldExist && !exists) {
                // The same format string and name are given to the logger and to the error
                // message, so both read the same text.
                final String message = "Service '%s' is not present in Snowpark. Updating the deployment should create it.";
                logger.warnV(message, serviceName);
                serviceHealth = DeploymentHealth.UNHEALTHY;
                serviceHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, message, serviceName);
            } else if (!serviceShouldExist && !exists) {
                serviceHealth = DeploymentHealth.OUT_OF_SYNC;
                serviceHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE, "The deployment is incomplete.");
            }
        } else {
            if (exists) {
                // This branch formats the text itself with String.format and uses the non-V
                // withWarning, unlike the branches above.
                serviceHealthMessages.withWarning(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        String.format("The deployment is disabled but the Snowpark service '%s' is running. Update your deployment to completely disable it.", serviceName)
                        );
                serviceHealth = DeploymentHealth.OUT_OF_SYNC;
            } else {
                serviceHealth = DeploymentHealth.DISABLED;
                serviceHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT, "Update the deployment settings in order to enable it again.");
            }
        }

        return new Pair<>(serviceHealth, serviceHealthMessages);
    }

    /**
     * Applies the same decision table as checkServiceHealth, but keyed on whether a local UDF name
     * is set and whether Snowpark returned a UDF.
     */
    private Pair<DeploymentHealth, InfoMessage.InfoMessages> checkUdfHealth(@Nullable String localUdfName, @Nullable SnowparkDeployedUserFunction remoteUdf, boolean isDeploymentEnabled) {
        final InfoMessage.InfoMessages udfHealthMessages = new InfoMessage.InfoMessages();
        DeploymentHealth udfHealth = DeploymentHealth.HEALTHY;

        boolean exists = !Objects.isNull(remoteUdf);
        boolean udfShouldExist = !Objects.isNull(localUdfName);
        String udfName = localUdfName != null ? localUdfName : "";

        if (isDeploymentEnabled) {
            if (udfShouldExist && !exists) {
                final String message = "UDF '%s' is not present in Snowpark. Updating the deployment should create it.";
                logger.warnV(message, udfName);
                udfHealth = DeploymentHealth.UNHEALTHY;
                udfHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, message, udfName);
            } else if (!udfShouldExist && !exists) {
                udfHealth = DeploymentHealth.OUT_OF_SYNC;
                udfHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE, "The deployment is incomplete.");
            }
        } else {
            if (exists) {
                udfHealthMessages.withWarning(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        String.format("The deployment is disabled but the Snowpark UDF '%s' exists. Update your deployment to completely disable it.", udfName)
                        );
                udfHealth = DeploymentHealth.OUT_OF_SYNC;
            } else {
                udfHealth = DeploymentHealth.DISABLED;
                udfHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT, "Update the deployment settings in order to enable it again.");
            }
        }

        return new Pair<>(udfHealth, udfHealthMessages);
    }

    /**
     * Static, so it needs no reporter instance. getWorse reduces the list to a single status,
     * which is then matched case-insensitively: a null result gives WARNING; FAILED gives ERROR
     * with an error message; UNKNOWN gives UNKNOWN; PENDING gives WARNING; READY gives HEALTHY
     * with no messages; any other value falls through to WARNING.
     */
    public static Pair<DeploymentHealth, InfoMessage.InfoMessages> checkServiceStatusesHealth(@Nullable List<SnowparkServiceStatus> statuses) {
        final SnowparkServiceStatus status = SnowparkServiceStatus.getWorse(statuses);

        if (status == null) {
            DeploymentHealth health = DeploymentHealth.WARNING;
            InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages().withWarningV(
                    DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_ERROR,
                    "Impossible to fetch service status.");
            return new Pair<>(health, healthMessages);
        }

        // equalsIgnoreCase means a status of "failed" or "Failed" is treated the same as "FAILED".
        if (status.status.equalsIgnoreCase("FAILED")) {
            DeploymentHealth health = DeploymentHealth.ERROR;
            InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages().withErrorV(
                    DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_UNHEALTHY_SERVICE,
                    status.message);
            return new Pair<>(health, healthMessages);
        }

        if (status.status.equalsIgnoreCase("UNKNOWN")) {
            DeploymentHealth health = DeploymentHealth.UNKNOWN;
            InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages().withWarningV(
                    DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_UNHEALTHY_SERVICE,
                    status.message);
            return new Pair<>(health, healthMessages);
        }

        if (status.status.equalsIgnoreCase("PENDING")) {
            DeploymentHealth health = DeploymentHealth.WARNING;
            InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages().withWarningV(
                    DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_UNHEALTHY_SERVICE,
                    status.message);
            return new Pair<>(health, healthMessages);
        }

        if (status.status.equalsIgnoreCase("READY")) {
            DeploymentHealth health = DeploymentHealth.HEALTHY;
            InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages();
            return new Pair<>(health, healthMessages);
        }

        // Any status value not matched above, for example a new state name, is reported as a
        // WARNING carrying the status message rather than being ignored.
        DeploymentHealth health = DeploymentHealth.WARNING;
        InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages().withWarningV(
                DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_UNHEALTHY_SERVICE,
                status.message);
        return new Pair<>(health, healthMessages);
    }

    private InfoMessage.InfoMessages checkServiceSync(@Nullable SnowparkService localService, @Nullable SnowparkService remoteService) {
        final InfoMessage.InfoMessages serviceSyncMessages = new InfoMessage.InfoMessages();

        if (!((localService == null) || (remoteService == null))) {
            final SnowparkServiceComparator endpointComparator = new SnowparkServiceComparator(localService);
            if (endpointComparator.isOutOfSync(remoteService)) {
                for (String outOfSyncField : endpointComparator.reportOutOfSyncFields(remoteService)) {
                    logger.warnV("Snowpark service %s out of sync. %s", localService.name, outOfSyncField);
                    serviceSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("Snowpark service %s is synchronized.", localService.name);
            }
        }
        return serviceSyncMessages;
    }

    /**
     * The comparison runs only when both services are present; a missing side produces no sync
     * message here because the presence checks already report it. The comparator is built around
     * the local service and checks the remote one against it. Each field it reports becomes one
     * logged warning and one message with the out-of-sync code.
     */
    private InfoMessage.InfoMessages checkDetailedServiceSync(@Nullable SnowparkDetailedService localService, @Nullable SnowparkDetailedService remoteService) {
        final InfoMessage.InfoMessages serviceSyncMessages = new InfoMessage.InfoMessages();

        if (!((localService == null) || (remoteService == null))) {
            final SnowparkDetailedServiceComparator endpointComparator = new SnowparkDetailedServiceComparator(localService);
            if (endpointComparator.isOutOfSync(remoteService)) {
                for (String outOfSyncField : endpointComparator.reportOutOfSyncFields(remoteService)) {
                    logger.warnV("Snowpark service %s out of sync. %s", localService.name, outOfSyncField);
                    serviceSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("Snowpark service %s is synchronized.", localService.name);
            }
        }
        return serviceSyncMessages;
    }

    /**
     * Produces at most one message, for the ingress URL. A missing remote endpoint is treated as a
     * null remote URL, so it is compared rather than skipped.
     */
    private InfoMessage.InfoMessages checkEndpointSync(@Nullable String localEndpointUrl, @Nullable SnowparkDeployedEndpoint remoteEndpoint) {
        final InfoMessage.InfoMessages endpointSyncMessages = new InfoMessage.InfoMessages();

        final Set<String> outOfSyncFields = new HashSet<>();

        String remoteUrl = remoteEndpoint != null ? remoteEndpoint.ingressUrl : null;
        // StringUtils.equalsOrBothBlank decides equality. When it reports a difference,
        // outOfSyncFieldMessage builds the text from the field label, the remote value and the
        // local value, in that order.
        if (!StringUtils.equalsOrBothBlank(remoteUrl, localEndpointUrl)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Endpoint URL", remoteUrl, localEndpointUrl));
        }

        if (!outOfSyncFields.isEmpty()) {
            for (String outOfSyncField : outOfSyncFields) {
                // The field message itself is passed as the log format string, with no arguments.
                logger.warnV(outOfSyncField);
                endpointSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
            }
        } else {
            logger.debugV("Snowpark endpoint URL %s is synchronized.", localEndpointUrl);
        }
        return endpointSyncMessages;
    }

    /**
     * One static logger on a fixed category is shared by every reporter instance; all of the
     * instance checks write through it, and the static status check does not log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.snowpark.status-reporter");
}
