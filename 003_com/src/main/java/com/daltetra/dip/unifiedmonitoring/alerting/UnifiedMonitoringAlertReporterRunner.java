/*
 * Builds and sends one alert notification for a monitored item, from a new snapshot and an
 * optional previous one. The constructor stores the reporter, the alert config and both snapshots,
 * then asks SpringUtils to inject the DAO and service fields, so instances are created with new
 * rather than by the container. sendMessage fills a VariableLookup with config, status and URL
 * values, adds type-specific values through enhanceLookupWithSnapshotInfo, and passes an alert
 * event built from that lookup to a sender chosen from the reporter's messaging settings. With no
 * previous snapshot, every previous* variable is set to NO_STATUS.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.AbstractMonitoredThing;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.settings.UnifiedMonitoringSettingsService;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class UnifiedMonitoringAlertReporterRunner {
    /**
     * These injected fields stay null until the autowire call at the end of the constructor, which
     * is why they cannot be final.
     */
    @Autowired
    UsersDAO usersDAO;
    @Autowired
    UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;
    @Autowired
    TransactionService transactionService;
    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    private final UnifiedMonitoringAlertReporter reporter;
    private final AbstractMonitoredThing newSnapshot;
    /**
     * Null when there is no earlier snapshot to compare with.
     */
    private final @Nullable AbstractMonitoredThing previousSnapshot;
    private final UnifiedMonitoringAlertConfig alertConfig;

    public UnifiedMonitoringAlertReporterRunner(
            UnifiedMonitoringAlertReporter reporter,
            UnifiedMonitoringAlertConfig alertConfig,
            AbstractMonitoredThing newSnapshot,
            @Nullable AbstractMonitoredThing previousSnapshot
    ) {
        this.alertConfig = alertConfig;
        this.reporter = reporter;
        this.newSnapshot = newSnapshot;
        this.previousSnapshot = previousSnapshot;
        // Comes after the final fields are assigned, and must stay before any use of
        // generalSettingsDAO or transactionService, which sendMessage reads.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Exceptions from building the sender or handling the event reach the caller. Errors and
     * warnings recorded in the outcome are only logged.
     */
    public void sendMessage() throws Exception {
        logger.infoV("Start sending message for alert config {%s} with reporter {%s} for endpoint {%s}", alertConfig.name, reporter.name, newSnapshot.displayedName);

        VariableLookup lookup = new VariableLookup();
        // Global fields
        lookup.addVariable("alertConfigName", alertConfig.name);
        lookup.addVariable("alertConfigDescription", alertConfig.description);
        lookup.addVariable("deploymentId", newSnapshot.deploymentId);
        lookup.addVariable("displayName", newSnapshot.displayedName);
        // Statuses are stored as the enum's toString text. For example, a first alert with no
        // prior snapshot gets previousDeploymentStatus set to the NO_STATUS text.
        lookup.addVariable("previousDeploymentStatus", previousSnapshot != null
                ? previousSnapshot.umDeploymentStatus.toString()
                : UnifiedMonitoringStatus.NO_STATUS.toString()
        );
        lookup.addVariable("currentDeploymentStatus", newSnapshot.umDeploymentStatus.toString());
        lookup.addVariable("previousGlobalStatus", previousSnapshot != null
                ? previousSnapshot.umGlobalStatus.toString()
                : UnifiedMonitoringStatus.NO_STATUS.toString()
        );
        lookup.addVariable("currentGlobalStatus", newSnapshot.umGlobalStatus.toString());

        String studioExternalUrl;
        // The settings are read inside a read transaction that try-with-resources closes. Any
        // failure, including one when opening the transaction, is logged and replaced by an empty
        // base URL, so the alert is still sent.
        try (Transaction t = transactionService.beginRead()) {
            studioExternalUrl = generalSettingsDAO.read().studioExternalUrl;
        } catch (Exception e) {
            logger.warn("Cannot retrieve the studio external URL", e);
            studioExternalUrl = "";
        }
        // The base URL is used exactly as stored, so a base that ends in "/" produces a double
        // slash before the path.
        lookup.addVariable("unifiedMonitoringUrl", "%s/unified-monitoring/".formatted(studioExternalUrl));

        // Specific fields from the monitored thing object
        enhanceLookupWithSnapshotInfo(lookup, previousSnapshot, newSnapshot);

        IntegrationMeta.PermissionCheckContext permissionCheckContext = new IntegrationMeta.PermissionCheckContext(false);
        // Only reporter.messaging varies between calls. The other two arguments are fixed values.
        IntegrationEventHandler sender = IntegrationHooksRegistry.buildSender(null, reporter.messaging, permissionCheckContext);

        UnifiedMonitoringAlertEvent alertEvent = new UnifiedMonitoringAlertEvent(lookup);
        InfoMessage.InfoMessages outcome;

        outcome = new InfoMessage.InfoMessages();
        sender.handleEvent(alertEvent, outcome);
        outcome.summarize();
        // If any of the three flags is set, the full report is logged as a warning, and the method
        // still returns normally.
        if (outcome.fatal || outcome.error || outcome.warning) {
            logger.warn("Send message completed with warnings: " + outcome.report());
        } else {
            logger.info("Done sending message");
        }
    }

    /**
     * Adds variables based on the runtime type of newSnapshot. Each instanceof check runs on its
     * own, so a snapshot that matches several types gets the variables of every matching block.
     * The previous snapshot is cast to the same type as the new one, so callers must pass null or
     * a previous snapshot of the same kind. Every branch handles a null previousSnapshot.
     */
    public void enhanceLookupWithSnapshotInfo(VariableLookup lookup, AbstractMonitoredThing previousSnapshot, AbstractMonitoredThing newSnapshot) {
        if (newSnapshot instanceof AbstractMonitoredApiEndpoint newEndpointSnapshot) {
            lookup.addVariable("endpointName", newEndpointSnapshot.endpointName);

            lookup.addVariable("previousModelStatus", previousSnapshot != null
                    ? ((AbstractMonitoredApiEndpoint) previousSnapshot).umModelStatus.toString()
                    : UnifiedMonitoringStatus.NO_STATUS.toString()
            );
            lookup.addVariable("currentModelStatus", newEndpointSnapshot.umModelStatus.toString());
        }
        // The governance status is read from the base type, so the previous snapshot needs no cast
        // here.
        if (newSnapshot instanceof MonitoredManagedApiEndpoint newManagedEndpointSnapshot) {
            lookup.addVariable("previousGovernanceStatus", previousSnapshot != null
                    ? previousSnapshot.umGovernanceStatus.toString()
                    : UnifiedMonitoringStatus.NO_STATUS.toString()
            );
            lookup.addVariable("currentGovernanceStatus", newManagedEndpointSnapshot.umGovernanceStatus.toString());
        }

        // For project deployments, this adds the project key, the bundle name, and
        // previous/current pairs for models, execution, data quality and governance status, each
        // with the NO_STATUS fallback.
        if (newSnapshot instanceof AbstractMonitoredProjectDeployment newDeploymentSnapshot) {
            lookup.addVariable("deployedProjectKey", newDeploymentSnapshot.deployedProjectKey);
            lookup.addVariable("bundleName", newDeploymentSnapshot.bundleName);

            lookup.addVariable("previousModelsStatus", previousSnapshot != null
                    ? ((AbstractMonitoredProjectDeployment) previousSnapshot).umProjectModelStatus.toString()
                    : UnifiedMonitoringStatus.NO_STATUS.toString()
            );
            lookup.addVariable("currentModelsStatus", newDeploymentSnapshot.umProjectModelStatus.toString());

            lookup.addVariable("previousExecutionStatus", previousSnapshot != null
                    ? ((AbstractMonitoredProjectDeployment) previousSnapshot).umProjectExecutionStatus.toString()
                    : UnifiedMonitoringStatus.NO_STATUS.toString()
            );
            lookup.addVariable("currentExecutionStatus", newDeploymentSnapshot.umProjectExecutionStatus.toString());

            lookup.addVariable("previousDataStatus", previousSnapshot != null
                    ? ((AbstractMonitoredProjectDeployment) previousSnapshot).umDataQualityStatus.toString()
                    : UnifiedMonitoringStatus.NO_STATUS.toString()
            );
            lookup.addVariable("currentDataStatus", newDeploymentSnapshot.umDataQualityStatus.toString());

            lookup.addVariable("previousGovernanceStatus", previousSnapshot != null
                    ? previousSnapshot.umGovernanceStatus.toString()
                    : UnifiedMonitoringStatus.NO_STATUS.toString()
            );
            lookup.addVariable("currentGovernanceStatus", newDeploymentSnapshot.umGovernanceStatus.toString());
        }
    }

    /**
     * The logger category is fixed, so all runs of this class log under the same name.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.alerting.reportrunner");
}
