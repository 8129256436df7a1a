/*
 * Turns completed snapshot computations for monitored managed API endpoints, external API
 * endpoints and project deployments into alert messages. When the node has or is a local deployer,
 * `init` subscribes one handler per snapshot kind. Each handler loads the alert configs for the
 * event's scope and type, then passes every new snapshot, with its previous snapshot if one
 * exists, to `triggerAlertsIfNeeded`. That method checks each config's activity flag, then its
 * snapshot filter (`matchesFilter`), then its trigger conditions (`matchesTriggerConditions`). On
 * a match it sends messages through the config's reporters on an executor, and it saves run info
 * for every config it visits. `getReportData` separately counts stored configs and reporters for a
 * usage report.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.activity.UsageSummaryModel;
import com.daltetra.dip.analysis.ml.prediction.overrides.ReadOnlyColumnFactory;
import com.daltetra.dip.analysis.ml.prediction.overrides.ReadOnlyRowObservation;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringDeployedProjectComputationTaskCompletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.unifiedmonitoring.AbstractMonitoredThing;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.ManagedEndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.scoring.util.RawObservation;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringAlertingService {

    /**
     * Used only in `init`, to register the three snapshot-completion handlers.
     */
    @Autowired
    private PubSubService pubSubService;

    /**
     * Consulted only once, in `init`, to decide whether this node should handle alerting at all.
     */
    @Autowired
    private NodesService nodesService;

    /**
     * Shared by every path here: it supplies alert configs to the handlers and the report, and it
     * persists the per-config run info written in `triggerAlertsIfNeeded`.
     */
    @Autowired
    private UnifiedMonitoringAlertCRUDService unifiedMonitoringAlertCRUDService;

    /**
     * Runs once after injection. Without a local deployer the method returns before subscribing,
     * so none of the handlers below are ever called on that node.
     */
    @PostConstruct
    public void init() {
        // Checks if local deployer is enabled
        try {
            if (!nodesService.isOrHasLocalDeployer()) {
                logger.info("Node has no local deployer enable. Not initializing Unified Monitoring alerting service.");
                return;
            }
        } catch (Exception e) {
            // The error is only logged, and execution falls through to the subscriptions. A
            // failing deployer check therefore leads to the same state as a positive one.
            logger.fatal("UnifiedMonitoringAlertingService could not be initialized properly", e);
        }
        // Each topic name is bound to the handler for the matching event type. The handler
        // signatures must keep accepting exactly those event classes.
        pubSubService.subscribe("unified-monitoring-managed-api-endpoint-snapshot-computation-completed",
                this::handleUnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent);
        pubSubService.subscribe("unified-monitoring-external-api-endpoint-snapshot-computation-completed",
                this::handleUnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent);
        pubSubService.subscribe("unified-monitoring-deployed-project-snapshot-computation-completed",
                this::handleUnifiedMonitoringDeployedProjectComputationTaskCompletedEvent);

    }

    /**
     * Configs are fetched once per event by infrastructure id and reused for every endpoint in the
     * event, so a change to configs made mid-event is not seen until the next event.
     */
    public void handleUnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent(UnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent event) throws Exception {

        // Fetch alert configs for this infrastructure
        List<UnifiedMonitoringAlertConfig> alertConfigs = unifiedMonitoringAlertCRUDService.listAlertConfigs(event.infrastructureId, UnifiedMonitoringAlertType.MANAGED_ENDPOINT);
        // Only endpoints present in the new snapshots are examined; an endpoint that exists only
        // in `previousSnapshots` produces no alert evaluation.
        for (ManagedEndpointIdentifier endpointIdentifier : event.newSnapshots.keySet()) {
            MonitoredManagedApiEndpoint newSnapshot = event.newSnapshots.get(endpointIdentifier);
            // Null here means the endpoint has no earlier snapshot. In that case the trigger
            // evaluation gets no `_prev` columns.
            @Nullable MonitoredManagedApiEndpoint previousSnapshot = event.previousSnapshots.getOrDefault(endpointIdentifier, null);
            triggerAlertsIfNeeded(alertConfigs, previousSnapshot, newSnapshot);
        }
    }

    /**
     * Same flow as the managed endpoint handler. Here configs are scoped by the external endpoint
     * scope name and the `EXTERNAL_ENDPOINT` type, and snapshots are keyed by
     * `ExternalEndpointIdentifier`.
     */
    public void handleUnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent(UnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent event) throws Exception {

        // Fetch alert configs for this external endpoint scope
        List<UnifiedMonitoringAlertConfig> alertConfigs = unifiedMonitoringAlertCRUDService.listAlertConfigs(event.externalEndpointScopeName, UnifiedMonitoringAlertType.EXTERNAL_ENDPOINT);
        for (ExternalEndpointIdentifier endpointIdentifier : event.newSnapshots.keySet()) {
            MonitoredExternalApiEndpoint newSnapshot = event.newSnapshots.get(endpointIdentifier);
            @Nullable MonitoredExternalApiEndpoint previousSnapshot = event.previousSnapshots.getOrDefault(endpointIdentifier, null);
            triggerAlertsIfNeeded(alertConfigs, previousSnapshot, newSnapshot);
        }
    }

    /**
     * Same flow for project deployments. Configs are scoped by infrastructure id with the
     * `PROJECT` type, and snapshots are keyed by deployment id string.
     */
    public void handleUnifiedMonitoringDeployedProjectComputationTaskCompletedEvent(UnifiedMonitoringDeployedProjectComputationTaskCompletedEvent event) throws Exception {

        // Fetch alert configs for this infrastructure
        List<UnifiedMonitoringAlertConfig> alertConfigs = unifiedMonitoringAlertCRUDService.listAlertConfigs(event.infrastructureId, UnifiedMonitoringAlertType.PROJECT);
        for (String deploymentId : event.newSnapshots.keySet()) {
            var newSnapshot = event.newSnapshots.get(deploymentId);
            @Nullable AbstractMonitoredProjectDeployment previousSnapshot = event.previousSnapshots.getOrDefault(deploymentId, null);
            triggerAlertsIfNeeded(alertConfigs, previousSnapshot, newSnapshot);
        }
    }


    /**
     * Loops on the alert configs and sends alert messages for the provided snapshot when its filter and trigger conditions match.
     */
    public void triggerAlertsIfNeeded(
        List<UnifiedMonitoringAlertConfig> alertConfigs,
        AbstractMonitoredThing previousSnapshot,
        AbstractMonitoredThing newSnapshot
    ) throws IOException {
        // Each config is handled independently. An exception for one config is caught inside the
        // loop, so the remaining configs are still processed.
        for (UnifiedMonitoringAlertConfig alertConfig : alertConfigs) {
            // The following block are executed asynchronously
            // The last run timestamp mustn't be dependent of the last async thread completion
            // So we need to compute the millis now and not within the async block otherwise it could
            // have changed.
            UnifiedMonitoringAlertRunsInfo runsInfo = new UnifiedMonitoringAlertRunsInfo(alertConfig.id);
            // A new runs-info object is built for each config and each snapshot, so when one event
            // carries several snapshots, the info saved for a config is the one from the last
            // snapshot processed.
            runsInfo.lastRunTimestamp = DateTime.now().getMillis();
            // An `AtomicBoolean` lets reporter tasks running on executor threads and the catch
            // block below both record a failure in the same flag that the finally block reads.
            AtomicBoolean lastRunHasErrors = new AtomicBoolean(false);
            // A new executor is created per config, sized by the
            // `dku.deployer.umAlerting.threadPoolSize` property, with 10 used when the property is
            // unset. Because `continue` on the next line is inside this try, an inactive or
            // non-matching config still reaches the finally block and still gets its runs info
            // saved, with no error flag.
            try (DKUExecutors.DKUExecutor executor = new DKUExecutors.DKUExecutor(DKUApp.getProperty("dku.deployer.umAlerting.threadPoolSize", 10), "umAlertingExecutor", "umAlerting-%d", 1000)) {
                // Check if alert config is enabled and snapshot matches alert's snapshot filters
                if (!alertConfig.isActive || !matchesFilter(newSnapshot, alertConfig.filter)) continue;
                // The filter is checked before the trigger conditions. A config whose trigger
                // conditions are disabled throws `IllegalStateException` from here only after
                // passing the filter; that exception lands in the catch below and marks the run as
                // errored.
                if (matchesTriggerConditions(previousSnapshot, newSnapshot, alertConfig.triggerConditions)) {
                    // Send this alert's messages to the different reporters
                    for (UnifiedMonitoringAlertReporter reporter : alertConfig.reporters) {
                        // One task is submitted per reporter, so with three reporters three
                        // independent sends are queued, and one failing send does not stop the
                        // others.
                        executor.submit(() -> {
                            UnifiedMonitoringAlertReporterRunner reporterRunner = new UnifiedMonitoringAlertReporterRunner(reporter, alertConfig, newSnapshot, previousSnapshot);
                            try {
                                reporterRunner.sendMessage();
                            } catch (Exception e1) {
                                // A reporter failure is logged with the alert name and reporter
                                // name and recorded in the shared flag instead of being rethrown.
                                // The task therefore ends normally from the executor's point of
                                // view.
                                logger.warnV(e1, "Failure during report of alert %s with reporter %s", alertConfig.name, reporter.name);
                                lastRunHasErrors.set(true);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // This catch covers filter and trigger evaluation errors, including the
                // `RuntimeException` that wraps an expression build failure. The message uses the
                // config id.
                logger.warnV(e, "An error happened with the alert configuration %s.", alertConfig.id);
                lastRunHasErrors.set(true);
            } finally {
                // The flag is copied into runs info here, so whatever was recorded by the time
                // this block runs is what gets saved.
                runsInfo.lastRunHasErrors = lastRunHasErrors.get();
                // Save is attempted for every config visited, active or not. An `IOException` from
                // it propagates out of `triggerAlertsIfNeeded` and stops the remaining configs.
                unifiedMonitoringAlertCRUDService.saveAlertRunsInfo(runsInfo);
            }
        }
    }

    /**
     * This method evaluates the filter condition of the snapshot filter
     */
    @VisibleForTesting
    boolean matchesFilter(AbstractMonitoredThing snapshot, FilterDesc filter) {
        // A missing or disabled filter accepts every snapshot, so an alert with no filter applies
        // to all monitored things of its type.
        if(filter==null || !filter.enabled) return true; // If filter is disabled, we match all snapshots anyway

        // Create a set of observations from constants and the input map
        // The 'columns' of the observation set will be available when evaluating the grel expression
        Map<String, Object> observationMap = new HashMap<>();
        // Each snapshot kind exposes a different set of columns to the expression. An unrecognised
        // subclass gets an empty map, so any column reference in the filter finds nothing.
        if(snapshot instanceof MonitoredManagedApiEndpoint managedEndpointSnapshot) {
            // `Map.of` rejects null values, which is why the string fields are defaulted to an
            // empty string with `firstNonNull`; `tags` and `typeBadges` are passed as they are.
            observationMap = new HashMap<>(Map.of(
                "displayName", MoreObjects.firstNonNull(managedEndpointSnapshot.displayedName,""),
                "endpointName", MoreObjects.firstNonNull(managedEndpointSnapshot.endpointName,""),
                "deploymentId", MoreObjects.firstNonNull(managedEndpointSnapshot.deploymentId,""),
                "tags", managedEndpointSnapshot.tags,
                "aiTypes", managedEndpointSnapshot.typeBadges
            ));
        } else if (snapshot instanceof MonitoredExternalApiEndpoint externalEndpointSnapshot) {
            observationMap = new HashMap<>(Map.of(
                "endpointName", MoreObjects.firstNonNull(externalEndpointSnapshot.endpointName, "")
            ));
        } else if (snapshot instanceof AbstractMonitoredProjectDeployment projectSnapshot) {
            observationMap = new HashMap<>(Map.of(
                "displayName", MoreObjects.firstNonNull(projectSnapshot.displayedName, ""),
                "deploymentId", MoreObjects.firstNonNull(projectSnapshot.deploymentId, ""),
                "deployedProjectKey", MoreObjects.firstNonNull(projectSnapshot.deployedProjectKey, ""),
                "bundleName", MoreObjects.firstNonNull(projectSnapshot.bundleName, ""),
                "tags", projectSnapshot.tags,
                "aiTypes", projectSnapshot.typeBadges
            ));
        }
        // The map keys become the column names the GREL expression can reference, for example
        // `endpointName` or `tags`.
        RawObservation observation = new RawObservation(observationMap);
        Expression expression;
        try {
            // The expression is rebuilt from the `FilterDesc` on every call, so edits to a
            // config's filter take effect on the next evaluation without any cache.
            expression = new Expression(FilterDescUtils.getGrelExpression(filter));
            // The column factory is given exactly the keys present in this observation. The set of
            // valid column names therefore depends on the snapshot kind.
            expression.setColumnFactory(new ReadOnlyColumnFactory(observation.keys().toArray(new String[0])));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The filter passes when the expression result is truthy for the single row built above.
        return expression.isTrueish(new ReadOnlyRowObservation(observation));
    }

    /**
     * This method evaluates the filter condition of the trigger conditions
     * when we have the previous snapshot and the newest snapshot
     */
    @VisibleForTesting
    boolean matchesTriggerConditions(@Nullable AbstractMonitoredThing previousSnapshot, AbstractMonitoredThing newSnapshot, FilterDesc triggerConditions) {
        // Unlike the snapshot filter, trigger conditions are mandatory. A null or disabled
        // `FilterDesc` fails the whole config evaluation instead of matching everything.
        if(triggerConditions==null || !triggerConditions.enabled) throw new IllegalStateException("You must enable trigger conditions on your alert configuration");

        // Create a set of observations from constants and the input map
        // The 'columns' of the observation set will be available when evaluating the grel expression
        Map<String, Object> observationMap = new HashMap<>();
        // Each current status is exposed as a `_cur` column, and each previous status as a `_prev`
        // column. A condition can then compare the two, for example a `globalStatus_cur` that
        // differs from `globalStatus_prev`.
        if(newSnapshot instanceof MonitoredManagedApiEndpoint newEndpointSnapshot) {
            // The map contains the statuses of the new snapshot
            observationMap = new HashMap<>(Map.of(
                    "deploymentStatus_cur", MoreObjects.firstNonNull(newEndpointSnapshot.umDeploymentStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "modelStatus_cur", MoreObjects.firstNonNull(newEndpointSnapshot.umModelStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "governanceStatus_cur", MoreObjects.firstNonNull(newEndpointSnapshot.umGovernanceStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "globalStatus_cur", MoreObjects.firstNonNull(newEndpointSnapshot.umGlobalStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString())
            ));
            // The map contains the statuses of the previous snapshot, if any
            if(previousSnapshot instanceof @Nullable MonitoredManagedApiEndpoint previousEndpointSnapshot) {
                // These `put` calls need the `HashMap` copy made above, because the map returned
                // by `Map.of` cannot be modified.
                observationMap.put("deploymentStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umDeploymentStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("modelStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umModelStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("governanceStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umGovernanceStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("globalStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umGlobalStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
            }
        } else if (newSnapshot instanceof MonitoredExternalApiEndpoint newExternalEndpointSnapshot) {
            // The map contains the statuses of the new snapshot
            observationMap = new HashMap<>(Map.of(
                    "deploymentStatus_cur", MoreObjects.firstNonNull(newExternalEndpointSnapshot.umDeploymentStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "modelStatus_cur", MoreObjects.firstNonNull(newExternalEndpointSnapshot.umModelStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "globalStatus_cur", MoreObjects.firstNonNull(newExternalEndpointSnapshot.umGlobalStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString())
            ));
            // The map contains the statuses of the previous snapshot, if any
            if(previousSnapshot instanceof MonitoredExternalApiEndpoint previousEndpointSnapshot) {
                // External endpoints expose no governance status, so conditions written against
                // `governanceStatus_cur` or `governanceStatus_prev` find no such column for this
                // kind.
                observationMap.put("deploymentStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umDeploymentStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("modelStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umModelStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("globalStatus_prev", MoreObjects.firstNonNull(previousEndpointSnapshot.umGlobalStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
            }
        } else if (newSnapshot instanceof AbstractMonitoredProjectDeployment newProjectSnapshot) {
            // The map contains the statuses of the new snapshot
            observationMap = new HashMap<>(Map.of(
                    "deploymentStatus_cur", MoreObjects.firstNonNull(newProjectSnapshot.umDeploymentStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "modelStatus_cur", MoreObjects.firstNonNull(newProjectSnapshot.umProjectModelStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "executionStatus_cur", MoreObjects.firstNonNull(newProjectSnapshot.umProjectExecutionStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "dataStatus_cur", MoreObjects.firstNonNull(newProjectSnapshot.umDataQualityStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "governanceStatus_cur", MoreObjects.firstNonNull(newProjectSnapshot.umGovernanceStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()),
                    "globalStatus_cur", MoreObjects.firstNonNull(newProjectSnapshot.umGlobalStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString())
            ));
            // The map contains the statuses of the previous snapshot, if any
            if(previousSnapshot instanceof AbstractMonitoredProjectDeployment previousProjectSnapshot) {
                // Project deployments add execution and data status columns, and read
                // `modelStatus` from `umProjectModelStatus` instead of a model status field. This
                // gives six `_cur` and six `_prev` columns when a previous snapshot exists.
                observationMap.put("deploymentStatus_prev", MoreObjects.firstNonNull(previousProjectSnapshot.umDeploymentStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("modelStatus_prev", MoreObjects.firstNonNull(previousProjectSnapshot.umProjectModelStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("executionStatus_prev", MoreObjects.firstNonNull(previousProjectSnapshot.umProjectExecutionStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("dataStatus_prev", MoreObjects.firstNonNull(previousProjectSnapshot.umDataQualityStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("governanceStatus_prev", MoreObjects.firstNonNull(previousProjectSnapshot.umGovernanceStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
                observationMap.put("globalStatus_prev", MoreObjects.firstNonNull(previousProjectSnapshot.umGlobalStatus.toString(), UnifiedMonitoringStatus.NO_STATUS.toString()));
            }
        }
        // When there is no previous snapshot of the same kind, only the `_cur` keys are present.
        // For a first-seen endpoint, for example, the observation holds just four columns.
        RawObservation observation = new RawObservation(observationMap);
        Expression expression;
        try {
            // A failure to convert or build the expression is rethrown unchecked. The caller's
            // catch then logs it and marks the run as errored.
            expression = new Expression(FilterDescUtils.getGrelExpression(triggerConditions));
            expression.setColumnFactory(new ReadOnlyColumnFactory(observation.keys().toArray(new String[0])));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The config triggers only when this returns true. A false result means no reporter task
        // is submitted for that snapshot.
        return expression.isTrueish(new ReadOnlyRowObservation(observation));
    }

    /**
     * This method counts alerts by type, activation and validity, and reporters by messaging type.
     * It will populate and return the corresponding model used by the report template.
     * @return Returns data used in the report template. Returns null if an error happened during making the report data
     */
    public UsageSummaryModel.UnifiedMonitoringAlertingReport getReportData() {
        // The report is created outside the try, but on any error it is discarded and null is
        // returned instead of partial counts.
        UsageSummaryModel.UnifiedMonitoringAlertingReport report = new UsageSummaryModel.UnifiedMonitoringAlertingReport();
        try{
            // Fetch all alert configs
            List<UnifiedMonitoringAlertConfig> alertConfigsList = unifiedMonitoringAlertCRUDService.listAlertConfigs();
            // All stored configs are counted regardless of infrastructure or scope. For example,
            // three configs with two active yield ENABLED=2 and DISABLED=1.
            for (UnifiedMonitoringAlertConfig alertConfig : alertConfigsList) {
                // Increment the total count for this alert type
                report.nbAlertsByType.put(alertConfig.type.name(), report.nbAlertsByType.getOrDefault(alertConfig.type.name(), 0) + 1);
                // Statuses
                if (alertConfig.isActive) report.nbAlertsEnabledOrDisabled.put("ENABLED", report.nbAlertsEnabledOrDisabled.getOrDefault("ENABLED", 0) + 1);
                else report.nbAlertsEnabledOrDisabled.put("DISABLED", report.nbAlertsEnabledOrDisabled.getOrDefault("DISABLED", 0) + 1);
                // Validity is counted independently of activation, so one config contributes once
                // to each of the two maps.
                if (alertConfig.isValid) report.nbAlertsValidOrInvalid.put("VALID", report.nbAlertsValidOrInvalid.getOrDefault("VALID", 0) + 1);
                else report.nbAlertsValidOrInvalid.put("INVALID", report.nbAlertsValidOrInvalid.getOrDefault("INVALID", 0) + 1);
                for (UnifiedMonitoringAlertReporter reporter : alertConfig.reporters) {
                    // Reporters without a messaging object are left out of the per-type count. The
                    // reporter count can therefore be lower than the total number of reporters.
                    if (reporter.messaging == null) continue;
                    report.nbReportersByType.put(reporter.messaging.getType(), report.nbReportersByType.getOrDefault(reporter.messaging.getType(), 0) + 1);
                }
            }
            return report;
        } catch (Exception e) {
            logger.warn("Could not compute report data for Unified Monitoring Alerting", e);
            // Callers must handle a null report, since any exception while listing or counting
            // ends up here.
            return null;
        }
    }

    /**
     * Shared static logger used by the initialization, alert dispatch, reporter tasks and report
     * paths, under the `dku.unifiedmonitoring.alerting` category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.alerting");

}
