/*
 * Serves unified monitoring views of project deployments and API endpoints by combining deployment
 * lists, monitoring snapshots from the CRUD service, and activity and system metrics. Most read
 * paths first load the unified monitoring settings inside a short read transaction. They then drop
 * deployments on infrastructures, or external scopes, that the settings mark as unmonitored,
 * before asking the CRUD service for snapshots. The metric methods merge per-timestamp maps into
 * sorted lists, and the Prometheus export reuses the listing methods to print one gauge line per
 * status. Maintenance methods keep snapshots and rrd files in line with the endpoints a deployment
 * currently configures.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.monitoring.AbstractApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiDeploymentSystemMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointDeploymentActivityAndSystemMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.DeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ExternalApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.ManagedApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.MetricsAggregation;
import com.daltetra.dip.deployer.apideployer.monitoring.ScopeAndEndpoint;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.unifiedmonitoring.payloads.AbstractMonitoredApiEndpointWithActivityMetrics;
import com.daltetra.dip.unifiedmonitoring.payloads.EndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.payloads.MonitoredExternalApiEndpointWithActivityMetrics;
import com.daltetra.dip.unifiedmonitoring.payloads.MonitoredManagedApiEndpointWithActivityMetrics;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.settings.UnifiedMonitoringSettingsService;
import com.daltetra.dip.utils.CollectorUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no mutable state of its own; its methods share only the injected services
 * and DAOs.
 */
@Service
public class UnifiedMonitoringDeployerService {
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.deployerService");

    @Autowired
    TransactionService transactionService;

    @Autowired
    UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;

    @Autowired
    ConnectionsDAO connectionsDAO;

    @Autowired
    APIServiceDeploymentsDAO deploymentsDAO;

    @Autowired
    UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;

    @Autowired
    ProjectDeploymentsService projectDeploymentsService;

    @Autowired
    UnifiedMonitoringDeployerCRUDService unifiedMonitoringDeployerCRUDService;

    @Autowired
    ApiNodeInfrasService apiNodeInfrasService;

    @Autowired
    APIServiceDeploymentsService apiServiceDeploymentsService;

    @Autowired
    ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;

    @Autowired
    ApiDeploymentSystemMonitoringService apiDeploymentSystemMonitoringService;

    /**
     * Works in two phases. The settings are read in a read transaction, which is closed before the
     * deployment listing. Then deployments whose infraId is in unmonitoredProjectInfrastructures
     * are dropped, and the remaining ids go to the CRUD service. An empty exclusion list keeps
     * every deployment the listing returned.
     */
    public List<AbstractMonitoredProjectDeployment> listMonitoredProjectDeployments(AuthCtx user) throws Exception {
        List<String> unmonitoredInfrastructures;
        try (Transaction t = transactionService.beginRead()) {
            unmonitoredInfrastructures = unifiedMonitoringSettingsDAO.read().unmonitoredProjectInfrastructures;
        }
        List<AbstractDeploymentLightStatus> deployments = projectDeploymentsService.listLightStatusUnsafe_NT_Check(user);
        // For example, with deployments on infras A and B and A marked unmonitored, only the ids
        // of the B deployments reach the CRUD service.
        List<String> deploymentIds = deployments.stream()
                .filter(deployment -> !unmonitoredInfrastructures.contains(deployment.deploymentBasicInfo.infraId))
                .map(AbstractDeploymentLightStatus::getDeploymentBasicInfo).map(AbstractDeploymentBasicInfo::getId)
                .collect(Collectors.toList());
        return unifiedMonitoringDeployerCRUDService.listMonitoredProjectDeployments(deploymentIds);
    }

    /**
     * Unlike the listing, this does not exclude a deployment on an unmonitored infrastructure; it
     * returns it with disabledInfra set. Returns null when the CRUD service has no snapshot for
     * the id.
     */
    public AbstractMonitoredProjectDeployment getMonitoredProjectDeployment(AuthCtx user, String deploymentId)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The result is discarded; the call runs inside the read transaction, and any
            // exception it raises ends the method before the snapshot lookup.
            projectDeploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, user);
        }
        AbstractMonitoredProjectDeployment deployment = unifiedMonitoringDeployerCRUDService
                .listMonitoredProjectDeployments(List.of(deploymentId)).stream().findFirst().orElse(null);
        // The flag comes from the settings service rather than the DAO read used by the listing
        // methods; a null deployment skips the check entirely.
        if (deployment != null && unifiedMonitoringSettingsService.get().unmonitoredProjectInfrastructures
                .contains(deployment.infrastructureId)) {
            deployment.disabledInfra = true;
        }
        return deployment;
    }

    /**
     * Returns managed endpoints first, then external ones. Managed endpoints stay only if their
     * deployment's infraId is not in unmonitoredEndpointInfrastructures. External endpoints stay
     * only if their scope name is not in unmonitoredExternalEndpointsScopes. The boolean is passed
     * on to listMonitoredExternalApiEndpoints, which then drops external entries duplicating API
     * deployer deployments.
     */
    public List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpoints(AuthCtx user,
            boolean removeDuplicatedExternalEndpoints) throws Exception {
        logger.infoV("Listing monitored API endpoints");
        List<AbstractMonitoredApiEndpoint> resp = new ArrayList<>();

        List<String> unmonitoredInfrastructures;
        List<String> unmonitoredExternalEndpointsScopes;
        UnifiedMonitoringSettings unifiedMonitoringSettings;
        // Settings are read once, and the transaction is closed before the deployment listing and
        // CRUD calls that follow.
        try (Transaction t = transactionService.beginRead()) {
            unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
        }
        unmonitoredInfrastructures = unifiedMonitoringSettings.unmonitoredEndpointInfrastructures;
        unmonitoredExternalEndpointsScopes = unifiedMonitoringSettings.unmonitoredExternalEndpointsScopes;

        List<String> deploymentIds = null;
        List<AbstractDeploymentLightStatus> deployments = apiServiceDeploymentsService
                .listLightStatusUnsafe_NT_Check(user);
        deploymentIds = deployments.stream()
                .filter(deployment -> !unmonitoredInfrastructures.contains(deployment.deploymentBasicInfo.infraId))
                .map(AbstractDeploymentLightStatus::getDeploymentBasicInfo).map(AbstractDeploymentBasicInfo::getId)
                .collect(Collectors.toList());
        if (deploymentIds != null) {
            resp.addAll(unifiedMonitoringDeployerCRUDService.listMonitoredManagedApiEndpoints(deploymentIds));
        }
        // Connection permission filtering happens inside listMonitoredExternalApiEndpoints; this
        // stream only removes scopes the settings mark as unmonitored.
        List<MonitoredExternalApiEndpoint> monitoredExternalApiEndpoints = listMonitoredExternalApiEndpoints(user,
                removeDuplicatedExternalEndpoints).stream()
                        .filter(externalMonitoring -> !unmonitoredExternalEndpointsScopes
                                .contains(externalMonitoring.externalEndpointsScope.name))
                        .collect(Collectors.toList());
        resp.addAll(monitoredExternalApiEndpoints);
        return resp;
    }

    /**
     * Runs the deployment check, snapshot lookup and infrastructure test in one read transaction.
     * It returns the matching endpoint, or null when the endpoint is absent and its infra is
     * monitored. When the infra is unmonitored, it returns the endpoint with disabledInfra set, or
     * a new empty endpoint if none exists, so a disabled infra can be told apart from a missing
     * endpoint.
     */
    public MonitoredManagedApiEndpoint getMonitoredManagedApiEndpoint(AuthCtx user, String deploymentId,
            String endpointId) throws Exception {
        logger.infoV("Getting monitored managed API endpoint %s from deployment %s", endpointId, deploymentId);
        MonitoredManagedApiEndpoint resp = null;
        try (Transaction t = transactionService.beginRead()) {
            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
            AbstractDeployment dep = apiServiceDeploymentsService.getSettingsMandatory_Check(deploymentId, user);
            if (dep != null) {
                // The snapshot is matched on endpointId among all managed endpoints of this one
                // deployment.
                resp = unifiedMonitoringDeployerCRUDService.listMonitoredManagedApiEndpoints(List.of(deploymentId))
                        .stream().filter(d -> d.endpointId.equals(endpointId)).findFirst().orElse(null);
                if (unifiedMonitoringSettings.unmonitoredEndpointInfrastructures.contains(dep.infraId)) {
                    if (resp == null) {
                        resp = new MonitoredManagedApiEndpoint();
                    }
                    resp.disabledInfra = true;
                }
            }
        }
        return resp;
    }

    /**
     * Pairs each monitored endpoint with its activity metrics. Managed endpoints are keyed by
     * deploymentId and endpointName, external ones by scope name and endpointName, so metrics
     * returned by the activity service can be attached by key. A null or empty filter keeps every
     * endpoint; otherwise only endpoints whose key appears in the filter stay. Managed results
     * come before external ones, and an endpoint without metrics keeps activityMetrics null.
     */
    public List<AbstractMonitoredApiEndpointWithActivityMetrics> listMonitoredApiEndpointWithActivityMetrics(
            AuthCtx user, @Nullable List<EndpointIdentifier> endpointsToFilterOn,
            boolean removeDuplicatedExternalEndpoints) throws Exception {
        List<AbstractMonitoredApiEndpointWithActivityMetrics> results = new ArrayList<>();

        // Get current endpoints monitorings
        List<AbstractMonitoredApiEndpoint> monitoredEndpoints = listMonitoredApiEndpoints(user,
                removeDuplicatedExternalEndpoints);
        // Collectors.toMap throws IllegalStateException if two managed endpoints produce the same
        // deployment and endpoint key.
        Map<DeploymentAndEndpoint, MonitoredManagedApiEndpointWithActivityMetrics> monitoredManagedApiEndpoints = monitoredEndpoints.stream()
                .filter(endpointMonitoring -> endpointMonitoring.type.equals("MANAGED_API_ENDPOINT"))
                .map(MonitoredManagedApiEndpoint.class::cast)
                .collect(Collectors.toMap(
                        e -> new DeploymentAndEndpoint(e.deploymentId, e.endpointName),
                        e -> new MonitoredManagedApiEndpointWithActivityMetrics(e, null)));
        // Same keyed map for external endpoints; a repeated scope and endpoint name pair also
        // makes toMap throw.
        Map<ScopeAndEndpoint, MonitoredExternalApiEndpointWithActivityMetrics> monitoredExternalApiEndpoints = monitoredEndpoints
                .stream()
                .filter(endpointMonitoring -> endpointMonitoring.type.equals("EXTERNAL_API_ENDPOINT"))
                .map(MonitoredExternalApiEndpoint.class::cast)
                .collect(Collectors.toMap(
                        e -> new ScopeAndEndpoint(
                                e.externalEndpointsScope.name,
                                e.endpointName),
                        e -> new MonitoredExternalApiEndpointWithActivityMetrics(e, null)));

        // Filter of endpoints
        if (CollectionUtils.isNotEmpty(endpointsToFilterOn)) {
            Set<DeploymentAndEndpoint> deploymentAndEndpointsToKeep = new HashSet<>();
            Set<ScopeAndEndpoint> scopeAndEndpointsToKeep = new HashSet<>();
            // Each identifier must be exactly one kind; a single malformed identifier aborts the
            // whole call with IllegalArgumentException instead of being skipped.
            for (EndpointIdentifier ep : endpointsToFilterOn) {
                if (ep.isManagedApiEndpoint()) {
                    deploymentAndEndpointsToKeep.add(new DeploymentAndEndpoint(ep.deploymentId, ep.endpointId));
                } else if (ep.isExternalApiEndpoint()) {
                    scopeAndEndpointsToKeep.add(new ScopeAndEndpoint(ep.externalEndpointsScopeName, ep.endpointName));
                } else {
                    throw new IllegalArgumentException(String.format(
                            "Endpoint must have exclusively either a (deploymentId, endpointId) OR a (externalEndpointsScopeName, endpointName) fields : %s",
                            ep));
                }
            }
            // Filtering replaces both maps with new ones holding only the requested keys, so the
            // key sets sent to the activity service below are already narrowed.
            monitoredManagedApiEndpoints = monitoredManagedApiEndpoints.entrySet().stream()
                    .filter(entry -> deploymentAndEndpointsToKeep.contains(entry.getKey())).collect(CollectorUtils.toMap());
            monitoredExternalApiEndpoints = monitoredExternalApiEndpoints.entrySet().stream()
                    .filter(entry -> scopeAndEndpointsToKeep.contains(entry.getKey())).collect(CollectorUtils.toMap());
        }
        logger.infoV("Retrieving monitored endpoints and activity metrics for %d DSS endpoints and %d external endpoints",
                monitoredManagedApiEndpoints.size(), monitoredExternalApiEndpoints.size());

        // Get managed API endpoints activity metrics
        List<ManagedApiEndpointUnifiedMonitoringActivityMetrics> managedActivityMetrics = apiEndpointActivityMonitoringService
                .getManagedActivityMetricsCounts_NT(user, monitoredManagedApiEndpoints.keySet());
        // Rebuilds each metric's key to find the wrapper created above and sets its field in
        // place, which is why values() afterwards carries the metrics.
        for (var metric : managedActivityMetrics) {
            monitoredManagedApiEndpoints.get(new DeploymentAndEndpoint(metric.deploymentId, metric.endpointName)).activityMetrics = metric;
        }
        results.addAll(monitoredManagedApiEndpoints.values());

        // Get external API endpoint activity metrics
        List<ExternalApiEndpointUnifiedMonitoringActivityMetrics> externalActivityMetrics = apiEndpointActivityMonitoringService
                .getExternalActivityMetricsCounts_NT(user, monitoredExternalApiEndpoints.keySet());
        // Same in-place attachment for external endpoints, keyed by scope name and endpoint name.
        for (var metric : externalActivityMetrics) {
            monitoredExternalApiEndpoints
                    .get(new ScopeAndEndpoint(metric.externalEndpointsScopeName, metric.endpointName)).activityMetrics = metric;
        }
        results.addAll(monitoredExternalApiEndpoints.values());

        return results;
    }

    /**
     * Only scopes whose connection the user can freely use are queried. When
     * filterOutDeployAnywhereEndpoints is true, entries are removed if their
     * externalEndpointIdentifier equals the identifier of a fully managed API deployer deployment.
     * Otherwise the same endpoint would be listed both as managed and as external.
     */
    public List<MonitoredExternalApiEndpoint> listMonitoredExternalApiEndpoints(AuthCtx user,
            boolean filterOutDeployAnywhereEndpoints) throws Exception {
        List<String> externalEndpointsScopeNamesWithPermissions = new ArrayList<>();
        List<UnifiedMonitoringExternalEndpointsScope> externalEndpointsScopes;
        try (Transaction t = transactionService.beginRead()) {
            externalEndpointsScopes = unifiedMonitoringSettingsDAO.read().externalEndpointsScopes;
            for (UnifiedMonitoringExternalEndpointsScope externalEndpointsScope : externalEndpointsScopes) {
                // Each scope is checked in its own try block: a missing or unreadable connection
                // logs a warning and leaves only that scope out, rather than failing the whole
                // listing.
                try {
                    DSSConnection connection = connectionsDAO.getMandatoryConnection(user,
                            externalEndpointsScope.connectionName);
                    if (connection.isFreelyUsableBy(user)) {
                        externalEndpointsScopeNamesWithPermissions.add(externalEndpointsScope.name);
                    }
                } catch (Exception e) {
                    logger.warn(String.format("Could not read permissions for connection %s",
                            externalEndpointsScope.connectionName), e);
                }
            }
        }

        List<MonitoredExternalApiEndpoint> externalEndpointMonitorings = unifiedMonitoringDeployerCRUDService
                .listMonitoredExternalApiEndpoints(externalEndpointsScopeNamesWithPermissions);
        if (filterOutDeployAnywhereEndpoints) {
            // Deploy Anywhere External Endpoints appear twice: scan API deployer for these kinds of deployments and
            // remove the corresponding UM entries
            List<AbstractDeploymentLightStatus> apiEndpointsDeployments = apiServiceDeploymentsService
                    .listLightStatusUnsafe_NT_Check(user);
            // Only fully managed deployments with non-null deploymentInfo and a non-null external
            // identifier contribute; all other deployment kinds are ignored.
            List<ExternalEndpointIdentifier> deployAnywhereExternalEndpointIdentifiers = apiEndpointsDeployments
                    .stream()
                    .filter(abstractDeployment -> abstractDeployment.deploymentBasicInfo instanceof AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo
                            && ((AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo) abstractDeployment.deploymentBasicInfo).deploymentInfo != null)
                    .map(abstractDeployment -> ((AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo) abstractDeployment.deploymentBasicInfo).deploymentInfo)
                    .map(AbstractDeploymentInfo::getExternalEndpointIdentifier)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Removal compares identifiers with equals and works in place on the list returned by
            // the CRUD service.
            externalEndpointMonitorings.removeIf(externalEndpointMonitoring -> deployAnywhereExternalEndpointIdentifiers
                    .contains(externalEndpointMonitoring.externalEndpointIdentifier));
        }
        return externalEndpointMonitorings;
    }

    /**
     * Dispatches on the identifier kind to the managed or the external metrics lookup; an
     * identifier that is neither throws IllegalArgumentException.
     */
    public AbstractApiEndpointUnifiedMonitoringActivityMetrics getActivityMetrics_Check(AuthCtx user,
            EndpointIdentifier endpointIdentifier) throws Exception {
        if (endpointIdentifier.isManagedApiEndpoint()) {
            return apiEndpointActivityMonitoringService.getManagedActivityMetricsCounts_NT(
                    user, endpointIdentifier.asDeploymentAndEndpoint());
        } else if (endpointIdentifier.isExternalApiEndpoint()) {
            return apiEndpointActivityMonitoringService.getExternalActivityMetricsCounts_NT(
                    user, endpointIdentifier.asScopeAndEndpoint());
        } else {
            throw new IllegalArgumentException(String.format(
                    "The format of %s is invalid. It should be either a deployment and endpoint, or a scope and scope",
                    endpointIdentifier));
        }
    }

    /**
     * The two cleanups are independent, each in its own try block. A failure deleting snapshots
     * still lets rrd deletion run, and any exception is logged rather than passed to the caller.
     */
    public void deleteExternalEndpointScope(String externalEndpointScopeName) {
        logger.infoV("Deleting external endpoint scope %s", externalEndpointScopeName);
        try {
            unifiedMonitoringDeployerCRUDService.deleteExternalEndpointSnapshots(externalEndpointScopeName);
        } catch (Exception e) {
            logger.warnV(e, "Cannot delete monitorings of external endpoint scope %s", externalEndpointScopeName);
        }
        try {
            apiEndpointActivityMonitoringService.deleteRrdFiles(externalEndpointScopeName);
        } catch (Exception e) {
            logger.warnV(e, "Cannot delete activity (rrd files) of external endpoint scope %s",
                    externalEndpointScopeName);
        }
    }

    /**
     * Brings stored monitoring data in line with the endpoints the deployment now configures,
     * using internal admin auth. Data for endpoints no longer configured is deleted before rrds
     * are created for the configured set. For example, if endpoints a and b had data and the
     * deployment now configures b and c, a's snapshot and rrd are removed and rrds for b and c are
     * requested.
     */
    public void updateDeploymentMonitoringData(String deploymentId, AbstractDeploymentInfra.InfraType infraType)
            throws DKUSecurityException, IOException {
        Set<String> configuredEndpointsIds = apiServiceDeploymentsService.getConfiguredEndpointIds_NT(deploymentId,
                DSSAuthCtx.internalAdminAuth());
        unifiedMonitoringDeployerCRUDService.deleteUnusedManagedApiEndpointSnapshots(deploymentId,
                configuredEndpointsIds);
        apiEndpointActivityMonitoringService.deleteUnusedActivityRrds(deploymentId, configuredEndpointsIds);
        apiEndpointActivityMonitoringService.createEndpointsActivityMetricsRrds_NT(deploymentId, configuredEndpointsIds);
        // The system metrics rrd is created only for infra types that report system metrics.
        if (apiNodeInfrasService.hasSystemMetrics(infraType)) {
            apiDeploymentSystemMonitoringService.createDeploymentSystemMetricsRrd_NT(deploymentId, infraType);
        }
    }

    public List<ApiEndpointDeploymentActivityAndSystemMetrics> getApiEndpointDeploymentActivityAndSystemMetrics(AuthCtx authCtx, String deploymentId, String endpointId,
                                                                           Period period, MetricsAggregation metricsAggregation) throws IOException, UnauthorizedException {
        // Must be entered with no attached transaction. The method opens its own read transaction
        // for the deployment, infra, published item and permission check, and closes it before the
        // metrics reads.
        TransactionContext.assertNoAttachedTransaction();
        AbstractAPIServiceDeployment deployment;
        AbstractAPIDeploymentInfra infra;
        PublishedItem item;
        AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = apiNodeInfrasService.getSettingsMandatoryUnsafe(deployment.infraId);
            item = apiServiceDeploymentsService.getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            // Permissions are checked against both the infra and the published item; an exception
            // here ends the method before any metrics are read.
            apiServiceDeploymentsService.checkReadPermissions(infra, item, authCtx);
            infraBasicInfo = apiNodeInfrasService.basicInfoUnsafe(infra);
        }
        Map<Long, Map<String, Double>> activityMetrics = apiEndpointActivityMonitoringService.getApiEndpointDeploymentActivityMetrics(
                new DeploymentAndEndpoint(deploymentId, endpointId), infraBasicInfo, metricsAggregation, period);
        // Without system metrics every activity timestamp is returned; with them, only timestamps
        // present in both series survive the merge.
        if (!apiNodeInfrasService.hasSystemMetrics(infraBasicInfo)) {
            return convertToMetricsAtTimestamp(activityMetrics);
        }
        Map<Long, Map<String, Double>> systemMetrics = apiDeploymentSystemMonitoringService.getEndpointDeploymentSystemMetrics(
                deploymentId, infraBasicInfo, period, metricsAggregation
        );
        return convertToMetricsAtTimestamp(activityMetrics, systemMetrics);
    }

    /**
     * Turns a timestamp-to-metrics map into a list ordered by ascending timestamp; an empty map
     * gives an empty list.
     */
    public static List<ApiEndpointDeploymentActivityAndSystemMetrics> convertToMetricsAtTimestamp(Map<Long, Map<String, Double>> metrics) {
        return metrics.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> new ApiEndpointDeploymentActivityAndSystemMetrics(
                        entry.getKey(), entry.getValue()
                ))
                .collect(Collectors.toList());
    }

    /**
     * Keeps only timestamps present in both maps. For example, activity at 10, 20 and 30 and
     * system at 20, 30 and 40 give entries for 20 and 30, in that order. Each entry's map starts
     * as a copy of the activity values, so the inputs are not changed, and a system metric with
     * the same name replaces the activity value.
     */
    public static List<ApiEndpointDeploymentActivityAndSystemMetrics> convertToMetricsAtTimestamp(Map<Long, Map<String, Double>> activityMetrics, Map<Long, Map<String, Double>> systemMetrics) {
        Set<Long> timestamps = new HashSet<>(activityMetrics.keySet());
        timestamps.retainAll(new HashSet<>(systemMetrics.keySet()));
        return new ArrayList<>(timestamps).stream().sorted().map(timestamp -> {
            Map<String, Double> metrics = new HashMap<>(activityMetrics.get(timestamp));
            metrics.putAll(systemMetrics.get(timestamp));
            return new ApiEndpointDeploymentActivityAndSystemMetrics(timestamp, metrics);
        }).collect(Collectors.toList());
    }

    /**
     * Renders monitoring statuses as Prometheus text. The output holds the HELP and TYPE headers,
     * then gauge lines for each matching API endpoint, then for each matching project deployment,
     * and ends with the OpenMetrics # EOF line. name is a regular expression searched within
     * identifiers, and an empty name keeps everything. An invalid expression throws
     * PatternSyntaxException before any output is built.
     */
    public String getPrometheusMetrics(AuthCtx user, String name) throws Exception {
        Pattern pattern = Pattern.compile(name);
        StringBuilder sb = new StringBuilder();
        // HELP
        sb.append("# HELP global_status Global status: -1=NO_STATUS, 0=HEALTHY, 1=WARNING, 2=ERROR\n");
        sb.append("# TYPE global_status gauge\n");
        sb.append("# HELP deployment_status Deployment status: -1=NO_STATUS, 0=HEALTHY, 1=WARNING, 2=ERROR\n");
        sb.append("# TYPE deployment_status gauge\n");
        sb.append("# HELP model_status Model status: -1=NO_STATUS, 0=HEALTHY, 1=WARNING, 2=ERROR\n");
        sb.append("# TYPE model_status gauge\n");
        sb.append("# HELP execution_status Execution status: -1=NO_STATUS, 0=HEALTHY, 1=WARNING, 2=ERROR\n");
        sb.append("# TYPE execution_status gauge\n");
        sb.append("# HELP governance_status Governance status: -1=NO_STATUS, 0=HEALTHY, 1=WARNING, 2=ERROR\n");
        sb.append("# TYPE governance_status gauge\n");
        sb.append("# HELP data_status Data status: -1=NO_STATUS, 0=HEALTHY, 1=WARNING, 2=ERROR\n");
        sb.append("# TYPE data_status gauge\n");

        // Passing true removes external entries that duplicate API deployer deployments, so each
        // endpoint is exported once.
        List<AbstractMonitoredApiEndpoint> endpoints = listMonitoredApiEndpoints(user, true);
        for (AbstractMonitoredApiEndpoint endpoint : endpoints) {
            if (name.isEmpty() || matchesPattern(endpoint, pattern)) {
                // Missing label values become empty strings, and for external endpoints the
                // infrastructureId label holds the scope name. Any type other than
                // MANAGED_API_ENDPOINT is cast to MonitoredExternalApiEndpoint.
                String labels = String.format("displayName=\"%s\",endpointName=\"%s\",deploymentId=\"%s\",infrastructureId=\"%s\",type=\"%s\"",
                        escape(MoreObjects.firstNonNull(endpoint.displayedName, "")),
                        escape(MoreObjects.firstNonNull(endpoint.endpointName, "")),
                        escape(MoreObjects.firstNonNull(endpoint.deploymentId, "")),
                        escape(MoreObjects.firstNonNull(Objects.equals(endpoint.type,"MANAGED_API_ENDPOINT") ? endpoint.infrastructureId : ((MonitoredExternalApiEndpoint)endpoint).externalEndpointsScope.name, "")),
                        escape(MoreObjects.firstNonNull(endpoint.type, "")));
                // API endpoints emit four series, with severities following the legend in the HELP
                // lines.
                sb.append(String.format("global_status{%s} %d\n",labels, endpoint.umGlobalStatus.severity));
                sb.append(String.format("deployment_status{%s} %d\n", labels, endpoint.umDeploymentStatus.severity));
                sb.append(String.format("model_status{%s} %d\n", labels, endpoint.umModelStatus.severity));
                sb.append(String.format("governance_status{%s} %d\n", labels, endpoint.umGovernanceStatus.severity));
            }
        }

        List<AbstractMonitoredProjectDeployment> projects = listMonitoredProjectDeployments(user);
        for (AbstractMonitoredProjectDeployment project : projects) {
            if (name.isEmpty() || matchesPattern(project, pattern)) {
                // Project labels add bundleName and deployedProjectKey, and each project emits six
                // series, including execution and data status.
                String labels = String.format("displayName=\"%s\",bundleName=\"%s\",deployedProjectKey=\"%s\",deploymentId=\"%s\",infrastructureId=\"%s\",type=\"%s\"",
                        escape(MoreObjects.firstNonNull(project.displayedName, "")),
                        escape(MoreObjects.firstNonNull(project.bundleName, "")),
                        escape(MoreObjects.firstNonNull(project.deployedProjectKey, "")),
                        escape(MoreObjects.firstNonNull(project.deploymentId, "")),
                        escape(MoreObjects.firstNonNull(project.infrastructureId, "")),
                        escape(MoreObjects.firstNonNull(project.type, "")));
                sb.append(String.format("global_status{%s} %d\n", labels, project.umGlobalStatus.severity));
                sb.append(String.format("deployment_status{%s} %d\n", labels, project.umDeploymentStatus.severity));
                sb.append(String.format("models_status{%s} %d\n", labels, project.umProjectModelStatus.severity));
                sb.append(String.format("execution_status{%s} %d\n", labels, project.umProjectExecutionStatus.severity));
                sb.append(String.format("data_status{%s} %d\n", labels, project.umDataQualityStatus.severity));
                sb.append(String.format("governance_status{%s} %d\n", labels, project.umGovernanceStatus.severity));
            }
        }
        sb.append("# EOF\n");
        return sb.toString();
    }

    /**
     * Uses find, so the pattern may match anywhere in a value; for example, prod matches the
     * deploymentId my-prod-1. Endpoint fields default to empty strings, while project fields are
     * passed as they are. Any other subtype returns false and is left out of the export.
     */
    private boolean matchesPattern(AbstractMonitoredThing monitoredThing, Pattern pattern) {
        if (monitoredThing instanceof AbstractMonitoredProjectDeployment monitoredProjectDeployment) {
            Matcher deployedProjectKeyMatcher = pattern.matcher(monitoredProjectDeployment.deployedProjectKey);
            Matcher deploymentIdMatcher = pattern.matcher(monitoredProjectDeployment.deploymentId);
            Matcher infrastructureIdMatcher = pattern.matcher(monitoredProjectDeployment.infrastructureId);
            return deployedProjectKeyMatcher.find() || deploymentIdMatcher.find() || infrastructureIdMatcher.find();
        } else if (monitoredThing instanceof AbstractMonitoredApiEndpoint monitoredApiEndpoint) {
            Matcher endpointName = pattern.matcher(MoreObjects.firstNonNull(monitoredApiEndpoint.endpointName, ""));
            Matcher deploymentIdMatcher = pattern.matcher(MoreObjects.firstNonNull(monitoredApiEndpoint.deploymentId, ""));
            Matcher infrastructureIdMatcher = pattern.matcher(MoreObjects.firstNonNull(monitoredApiEndpoint.infrastructureId, ""));
            return endpointName.find() || deploymentIdMatcher.find() || infrastructureIdMatcher.find();
        } else {
            return false;
        }
    }

    /**
     * Backslashes are escaped before quotes. For example, input a"b\ becomes a\"b\\. Escaping
     * quotes first would double the newly added backslash and leave the quote unescaped, giving
     * a\\"b\\.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
