/*
 * Builds and stores monitoring snapshots for three kinds of deployed assets: project deployments
 * on automation-node infrastructures, endpoints of API service deployments on one API
 * infrastructure, and endpoints listed by a named external endpoint scope. Each public _NT entry
 * point reads settings and statuses inside a short read transaction, then makes remote node calls
 * outside it. Failures for one infra, deployment, endpoint or sub-status are logged and recorded
 * as warning or error messages on the snapshot, so the rest of the run continues. Each finished
 * run saves snapshots through the CRUD service and publishes a completion event holding the
 * previous and new snapshot maps. getReportData_NT separately counts monitored infrastructures by
 * type for a usage report.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.activity.UsageSummaryModel.UnifiedMonitoringReport;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.badges.ApiServiceTypeBadgesService;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DSSConnection.CredentialsMode;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.MultiNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.infra.MultiAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.infra.SingleAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.gh.SingleGovernIntegrationClientHandle;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.nodeclients.IUnifiedMonitoringClient;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.ICredentialsService.Credential;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringDeployedProjectComputationTaskCompletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringRemoteNodesManager.SourceNodeWithLocalInfoAndClient;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertingService;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.ManagedEndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint.ConnectionType;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.project.MonitoredMultiNodeProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.project.MonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.project.ProjectExecutionStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectWebappMonitoringStatus;
import com.daltetra.dip.unifiedmonitoring.settings.SourceNodeWithLocalInfo;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Computes and saves the unified monitoring snapshots of deployed assets
 * (deployed projects, managed api endpoints and external api endpoints)
 */
@Service
public class UnifiedMonitoringDeployerComputationService {
	/**
	 * Report key under which getReportData_NT counts every monitored project infrastructure.
	 * Project infras are not split by type.
	 */
	private static final String GLOBAL_REPORT_BATCH_DALTETRA_INFRA = "DALTETRA";
	/**
	 * Keys of the real-time counts in the report. Managed endpoint infras and external endpoint
	 * scopes of matching kinds share the same key, so their counts add up.
	 */
	private static final String GLOBAL_REPORT_RT_DALTETRA_STATIC = "DKU_STATIC";
	private static final String GLOBAL_REPORT_RT_DALTETRA_K8S = "DKU_K8S";
	private static final String GLOBAL_REPORT_RT_SAGEMAKER = "SAGEMAKER";
	private static final String GLOBAL_REPORT_RT_VERTEX_AI = "VERTEX_AI";
	private static final String GLOBAL_REPORT_RT_AZURE_ML = "AZURE_ML";
	private static final String GLOBAL_REPORT_RT_DATABRICKS = "DATABRICKS";
	/**
	 * Opens the short read transactions around DAO and service reads. The remote calls in this
	 * class are made after those transactions are closed.
	 */
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private AutomationNodeInfrasService automationNodeInfrasService;

	@Autowired
	private ApiNodeInfrasService apiNodeInfrasService;

	@Autowired
	private ProjectDeploymentsService projectDeploymentsService;

	@Autowired
	private PublishedProjectsService publishedProjectsService;

	@Autowired
	private PublishedProjectsDAO publishedProjectsDAO;

	@Autowired
	private APIServiceDeploymentsService apiServiceDeploymentsService;

	@Autowired
	private UnifiedMonitoringAlertingService unifiedMonitoringAlertingService;

	/**
	 * Lists the previously stored snapshots, used as the "previous" side of each event, and saves
	 * the newly computed ones.
	 */
	@Autowired
	private UnifiedMonitoringDeployerCRUDService unifiedMonitoringDeployerCRUDService;

	/**
	 * Source of the unmonitored infrastructure id lists, the API run-as login and the external
	 * endpoint scopes.
	 */
	@Autowired
	private UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;

	/**
	 * Resolves the design node that produced a published API package, so its model status and
	 * project name can be queried.
	 */
	@Autowired
	private NodesService nodesService;

	@Autowired
	private ConnectionsService connectionsService;

	/**
	 * Used only by getConnectionType, to test whether per-user credentials exist for the infra's
	 * connection.
	 */
	@Autowired
	private ICredentialsService credentialsService;

	@Autowired
	private UsersDAO usersDAO;

	/**
	 * Builds saved model version identifiers and queries their governance status for managed
	 * endpoints.
	 */
	@Autowired
	private GovernIntegrationService governIntegrationService;

	/**
	 * Carries the three completion events. Their listeners receive both the previous and the new
	 * snapshot maps.
	 */
	@Autowired
    private PubSubService pubSub;

	@Autowired
	private ApiServiceTypeBadgesService apiServiceTypeBadgesService;

	/**
	 * Computes all snapshots of deployed projects on all monitored project infrastructures
	 */
	public void computeMonitoredProjects_NT(AuthCtx user, int connectTimeout, int socketTimeout) throws IOException {
	    // This method opens its own read transaction below and then calls remote nodes. The check
	    // rejects callers that already hold an attached transaction.
	    TransactionContext.assertNoAttachedTransaction();
		logger.info("Starting monitored project snapshots computation");
		final List<InfraLightStatus> infraStatusList;
		try (Transaction t = transactionService.beginRead()) {
		    // Infra ids listed here are filtered out below. For example, with ["infraA"] and
		    // infras infraA and infraB, only infraB is computed.
		    List<String> infrastructureIdsNotToMonitor = this.unifiedMonitoringSettingsDAO.read().unmonitoredProjectInfrastructures;
            if (!infrastructureIdsNotToMonitor.isEmpty()) {
                logger.infoV("The following infras for deployed projects are not to be monitored : %s", infrastructureIdsNotToMonitor);
            }
            // The light statuses also carry each infra's deployment list, which
            // computeMonitoredProjectDeployments iterates. The list is captured here so no
            // transaction is held during the remote work.
            infraStatusList = this.automationNodeInfrasService.listLightStatusUnsafe_Check(user).stream().filter(infraLightStatus -> !infrastructureIdsNotToMonitor.contains(infraLightStatus.infraBasicInfo.id)).collect(Collectors.toList());
		}
		logger.infoV("The status of the following infras for deployed projects will be computed : %s", infraStatusList.stream().map(infra -> infra.infraBasicInfo.id).collect(Collectors.toList()));

		// One govern integration client handle stays open for the whole loop over infras.
		// Try-with-resources closes it after the last infra, even if a call throws.
		try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
			for (InfraLightStatus infraLightStatus : infraStatusList) {
				try {
					computeMonitoredProjectDeployments(user, infraLightStatus, connectTimeout, socketTimeout);
				} catch (Exception e) {
					logger.warnV("Unable to compute monitoring snapshots for infra %s: %s", infraLightStatus.infraBasicInfo.id, e.getMessage());
				}
			}
		}
	}

	/**
	 * Computes all snapshots of deployed projects for the given infra
	 */
	private void computeMonitoredProjectDeployments(AuthCtx authCtx, InfraLightStatus infraLightStatus, int connectTimeout, int socketTimeout) throws UnauthorizedException, IOException {
		String infraId = infraLightStatus.infraBasicInfo.id;
		logger.infoV("Starting to compute the status of infra %s", infraId);
		// Reads the full infra configuration. Its type decides which of the single-node or
		// multi-node paths handles every deployment of this infra.
		AbstractProjectDeploymentInfra infra = this.automationNodeInfrasService.getAutomationNodeInfra_CheckRead(authCtx, infraLightStatus.infraBasicInfo.id);
		// Fetches heavy statuses remotely for every deployment of the infra and indexes them by
		// deployment id. A duplicate id would make Collectors.toMap throw, which the caller
		// reports as an infra failure.
		Map<String, AbstractProjectDeploymentHeavyStatus> deploymentHeavyStatuses = this.projectDeploymentsService.listHeavyStatusUnsafe_NT_Check(authCtx, infraId, connectTimeout, socketTimeout).stream()
				.collect(Collectors.toMap(dep -> dep.deploymentId, Functions.identity()));
		List<String> deploymentIds = infraLightStatus.deployments.stream().map(deploymentBasicInfo -> deploymentBasicInfo.id).collect(Collectors.toList());
		// With no deployments, the method returns before any snapshot is read or saved, so no
		// completion event is published for this infra.
		if (deploymentIds.isEmpty()) {
            logger.infoV("There is no deployment to monitor on the infra %s", infraId);
			return;
		}
        logger.infoV("The following deployments of the infra %s will be monitored : %s", infraId, deploymentIds);
		Map<String, AbstractMonitoredProjectDeployment> previousSnapshots = new HashMap<>();
        Map<String, AbstractMonitoredProjectDeployment> newSnapshots = new HashMap<>();
		// Loads the stored snapshots of the same deployment ids. They are used only as the
		// "previous" map of the event, so the event can compare them with what this run produces.
		this.unifiedMonitoringDeployerCRUDService.listMonitoredProjectDeployments(deploymentIds).forEach(monitoredProjectDeployment -> previousSnapshots.put(monitoredProjectDeployment.deploymentId, monitoredProjectDeployment));
        AbstractAutomationNodeInfraManager infraManager = infra.getInfraManager(authCtx, connectTimeout, socketTimeout);
        // Connections must be opened before the per-deployment work, because
        // computeMonitoredProject throws when the single-node client is still null. The finally
        // block closes them even if a deployment fails.
        infraManager.openAutomationNodeClientConnections();
        try {
            for (AbstractDeploymentBasicInfo projectDeploymentAbstract : infraLightStatus.deployments) {
                // The infra's deployment list is treated as project deployments. A deployment of
                // another kind would fail this cast inside the per-deployment try and be skipped.
                ProjectDeploymentBasicInfo projectDeployment = (ProjectDeploymentBasicInfo) projectDeploymentAbstract;
                logger.infoV("Starting to compute the status of deployment %s", projectDeployment.id);
                try {
                    AbstractProjectDeploymentHeavyStatus automationNodeHeavyStatus = deploymentHeavyStatuses.get(projectDeployment.id);
                    // A deployment listed by the infra but absent from the heavy status map throws
                    // here. It is then skipped with a warning, so it is neither saved nor added to
                    // newSnapshots.
                    Preconditions.checkNotNull(automationNodeHeavyStatus, String.format("We could not find a infrastructure heavy status for deployment %s", projectDeployment.id));
                    AbstractMonitoredProjectDeployment monitoredProjectDeployment;
                    // The casts on the heavy status and the manager depend on the infra type. A
                    // single-node infra yields single-node statuses and a single manager; a
                    // multi-node infra yields the multi variants. Any other type throws and is
                    // skipped per deployment.
                    if (infra.getInfraType().equals(AbstractDeploymentInfra.InfraType.AUTOMATION_NODE)) {
                        monitoredProjectDeployment = computeMonitoredProject(authCtx, infra, projectDeployment, (SingleNodeProjectDeploymentHeavyStatus) automationNodeHeavyStatus, (SingleAutomationNodeInfraManager) infraManager);
                    } else if (infra.getInfraType().equals(AbstractDeploymentInfra.InfraType.MULTI_AUTOMATION_NODE)) {
                        monitoredProjectDeployment = computeMonitoredMultiNodeProject(authCtx, (MultiAutomationNodeInfra) infra, projectDeployment, (MultiNodeProjectDeploymentHeavyStatus) automationNodeHeavyStatus, (MultiAutomationNodeInfraManager) infraManager);
                    } else {
                        throw ErrorContext.iaef("The infra type %s is not supported for deployed project monitoring", infra.getInfraType());
                    }
                    // Aggregated statuses are derived only after every sub-status and message has
                    // been filled in, and before the snapshot is stored.
                    monitoredProjectDeployment.computeUMStatuses();
                    newSnapshots.put(monitoredProjectDeployment.deploymentId, monitoredProjectDeployment);
                    this.unifiedMonitoringDeployerCRUDService.save(monitoredProjectDeployment);
                } catch (Exception e) {
                    logger.warnV("Could not read monitored project %s, skipping: %s", projectDeployment.id, e.getMessage());
                }
            }
        } finally {
            infraManager.closeAutomationNodeClientConnections();
        }
        logger.infoV("Finished computing the status of infra %s", infraId);
        // Published after the connections are closed, with both maps keyed by deployment id.
        pubSub.publish(new UnifiedMonitoringDeployedProjectComputationTaskCompletedEvent(infraId, previousSnapshots, newSnapshots));
	}

	/**
	 * Builds the snapshot of one deployment on a single automation node. It starts from the shared
	 * header fields, adds the execution status from the heavy status, then fetches last scenario
	 * runs, data quality and model status from the node. The node fetches are skipped when the
	 * deployment health is ERROR or DISABLED.
	 */
	MonitoredProjectDeployment computeMonitoredProject(AuthCtx authCtx, AbstractProjectDeploymentInfra infra, ProjectDeploymentBasicInfo projectDeploymentBasicInfo, @NonNull SingleNodeProjectDeploymentHeavyStatus automationNodeHeavyStatus, SingleAutomationNodeInfraManager infraManager) {
        @Nullable AutomationNodeClient automationNodeClient = infraManager.automationNodeClient;
        // infraManager.automationNodeClient is only set once openAutomationNodeClientConnections
        // has run, so the caller must open connections first.
        if (automationNodeClient == null) {
            throw new IllegalStateException("The infra manager automation node client must be open");
        }
		MonitoredProjectDeployment monitoredProjectDeployment = new MonitoredProjectDeployment();
        initializeMonitoredProjectDeployment(authCtx, monitoredProjectDeployment, infra, projectDeploymentBasicInfo, automationNodeHeavyStatus);
        // Execution and webapp status come straight from the heavy status already fetched. They
        // need no further node call and are filled even for unhealthy deployments.
        ProjectWebappMonitoringStatus webappMonitoringStatus = new ProjectWebappMonitoringStatus(automationNodeHeavyStatus.webappBackendInfoList, true);
		monitoredProjectDeployment.projectExecutionStatus = new ProjectExecutionStatus(automationNodeHeavyStatus.monitoring, webappMonitoringStatus);
		// For an ERROR or DISABLED deployment, no node query is made. Each of the three message
		// lists gets a BAD_PROJECT_HEALTH warning, and the data quality and scenario-run fields
		// are explicitly nulled.
		if (automationNodeHeavyStatus.getHealth() == DeploymentHealth.ERROR || automationNodeHeavyStatus.getHealth() == DeploymentHealth.DISABLED) {
			logger.debugV("Health of project %s on deployment %s on infra %s is %s. Not fetching last scenario runs, data quality status nor project model status", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, automationNodeHeavyStatus.getHealth());
			monitoredProjectDeployment.dataQualityStatusMessages.withWarningV(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH, "Health of project %s is %s. Not retrieving data quality status", projectDeploymentBasicInfo.getDeployedItemId(), automationNodeHeavyStatus.getHealth());
			monitoredProjectDeployment.projectModelStatusMessages.withWarningV(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH, "Health of project %s is %s. Not retrieving model status", projectDeploymentBasicInfo.getDeployedItemId(), automationNodeHeavyStatus.getHealth());
			monitoredProjectDeployment.projectLastScenarioRunsMessages.withWarningV(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH, "Health of project %s is %s. Not retrieving last scenario runs status", projectDeploymentBasicInfo.getDeployedItemId(), automationNodeHeavyStatus.getHealth());
			monitoredProjectDeployment.dataQualityStatus = null;
			monitoredProjectDeployment.projectLastScenarioRuns = null;
			logger.infoV("Finished computing the status of deployment %s", monitoredProjectDeployment.deploymentId);
			return monitoredProjectDeployment;
		}
                // The three fetches are independent. A failure in one adds its own warning code
                // and leaves that field as constructed, while the remaining fetches still run.
                try {
					monitoredProjectDeployment.projectLastScenarioRuns = automationNodeClient.getLastScenariosRun(projectDeploymentBasicInfo.getDeployedItemId());
                } catch (Exception e) {
					logger.infoV("Could not read scenarios run of project %s on deployment %s on infra %s, skipping: %s", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, e.getMessage());
					monitoredProjectDeployment.projectLastScenarioRunsMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_LAST_SCENARIO_RUNS_MISSING, e.getMessage());
                }
                try {
					monitoredProjectDeployment.dataQualityStatus = automationNodeClient.getDataQualityStatus(projectDeploymentBasicInfo.getDeployedItemId());
                } catch (Exception e) {
					logger.infoV("Could not read scenarios run of project %s on deployment %s on infra %s, skipping: %s", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, e.getMessage());
					monitoredProjectDeployment.dataQualityStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_DATA_QUALITY_STATUS_MISSING, e.getMessage());
                }
                try {
                    monitoredProjectDeployment.projectModelStatus = automationNodeClient.getProjectModelStatus(projectDeploymentBasicInfo.getDeployedItemId());
                } catch (Exception e) {
					logger.infoV("Could not read models status of project %s on deployment %s on infra %s, skipping: %s", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, e.getMessage());
					monitoredProjectDeployment.projectModelStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_PROJECT_MODEL_STATUS_COMPUTATION_MISSING, e.getMessage());
				}
		logger.infoV("Finished computing the status of deployment %s", monitoredProjectDeployment.deploymentId);
		return monitoredProjectDeployment;
	}

	/**
	 * Builds the snapshot of one deployment spread over several automation nodes. Execution
	 * status, health, data quality, model status and last runs are stored per node id, each node
	 * following the same healthy or unhealthy rules as the single-node path.
	 */
	MonitoredMultiNodeProjectDeployment computeMonitoredMultiNodeProject(AuthCtx authCtx, MultiAutomationNodeInfra infra, ProjectDeploymentBasicInfo projectDeploymentBasicInfo, @NonNull MultiNodeProjectDeploymentHeavyStatus automationNodeHeavyStatus, MultiAutomationNodeInfraManager infraManager) {
        // With no attached nodes, a minimal snapshot is returned holding only the deployment id
        // and a displayed name, for example "Churn > bundle_v3".
        // initializeMonitoredProjectDeployment is not called, so infra, health and governance
        // fields stay unset.
        if (infraManager.nodeConnections.isEmpty()) {
            logger.debugV("Not computing monitored projects due to '%s' infra having no attached automation nodes", infra.id);
            String displayedName = automationNodeHeavyStatus.name + " > " + projectDeploymentBasicInfo.bundleId;
            return new MonitoredMultiNodeProjectDeployment(projectDeploymentBasicInfo.id, displayedName);
        }
        // The node ids given to the constructor are the same ids later used with
        // get(automationNodeId) on the per-node message maps. Those message lists are used below
        // without a null check.
        MonitoredMultiNodeProjectDeployment monitoredProjectDeployment = new MonitoredMultiNodeProjectDeployment(infraManager.nodeConnections.stream().map(nodeConnection -> nodeConnection.automationNodeId).collect(Collectors.toList()));
        initializeMonitoredProjectDeployment(authCtx, monitoredProjectDeployment, infra, projectDeploymentBasicInfo, automationNodeHeavyStatus);
        for (NodeConnection nodeConnection : infraManager.nodeConnections) {
            String automationNodeId = nodeConnection.automationNodeId;
            // A node with no entry in heavyStatusPerNode makes the next line throw. That exception
            // leaves this method, and the caller skips the whole deployment.
            SingleNodeProjectDeploymentHeavyStatus heavyStatus = automationNodeHeavyStatus.heavyStatusPerNode.get(automationNodeId);
            ProjectWebappMonitoringStatus webappMonitoringStatus = new ProjectWebappMonitoringStatus(heavyStatus.webappBackendInfoList, true);
            ProjectExecutionStatus projectExecutionStatus = new ProjectExecutionStatus(heavyStatus.monitoring, webappMonitoringStatus);
            monitoredProjectDeployment.projectExecutionStatuses.put(automationNodeId, projectExecutionStatus);
            monitoredProjectDeployment.deploymentHealthPerNode.put(automationNodeId, heavyStatus.getHealth());
            monitoredProjectDeployment.deploymentHealthMessagesPerNode.put(automationNodeId, heavyStatus.healthMessages);
            // An unhealthy node gets explicit null entries in all three status maps. The node key
            // is therefore present with no value, alongside a BAD_PROJECT_HEALTH warning in each
            // message list.
            if (heavyStatus.getHealth() == DeploymentHealth.ERROR || heavyStatus.getHealth() == DeploymentHealth.DISABLED) {
                logger.debugV("Health of project %s on deployment %s on infra %s is %s on node %s. Not fetching last scenario runs, data quality status nor project model status", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, heavyStatus.getHealth(), automationNodeId);
                monitoredProjectDeployment.dataQualityStatusMessages.get(automationNodeId).withWarningV(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH, "Health of project %s is %s. Not retrieving data quality status", projectDeploymentBasicInfo.getDeployedItemId(), heavyStatus.getHealth());
                monitoredProjectDeployment.projectModelStatusMessages.get(automationNodeId).withWarningV(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH, "Health of project %s is %s. Not retrieving model status", projectDeploymentBasicInfo.getDeployedItemId(), heavyStatus.getHealth());
                monitoredProjectDeployment.projectLastScenarioRunsMessages.get(automationNodeId).withWarningV(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH, "Health of project %s is %s. Not retrieving last scenario runs status", projectDeploymentBasicInfo.getDeployedItemId(), heavyStatus.getHealth());
                monitoredProjectDeployment.dataQualityStatuses.put(automationNodeId, null);
                monitoredProjectDeployment.projectModelStatuses.put(automationNodeId, null);
                monitoredProjectDeployment.projectLastScenarioRuns.put(automationNodeId, null);
            } else {
                @Nullable AutomationNodeClient automationNodeClient = infraManager.getAutomationNodeClientOrNull(nodeConnection);
                // A node without a usable client keeps its execution status and health. It gets no
                // entry in the three status maps and no warning message; only the log records it.
                if (automationNodeClient == null) {
                    logger.warnV("Could not find a suitable source node client for project infrastructure %s. Some monitoring information will be unavailable.", infra.id);
                    continue;
                }
                // As in the single-node path, each fetch is independent per node. A failure adds a
                // warning to that node's message list only.
                try {
                    monitoredProjectDeployment.projectLastScenarioRuns.put(automationNodeId, automationNodeClient.getLastScenariosRun(projectDeploymentBasicInfo.getDeployedItemId()));
                } catch (Exception e) {
                    logger.infoV("Could not read scenarios run of project %s on deployment %s on infra %s, node id %s, skipping: %s", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, automationNodeId, e.getMessage());
                    InfoMessage.InfoMessages projectLastScenarioRunsMessages = monitoredProjectDeployment.projectLastScenarioRunsMessages.get(automationNodeId);
                    projectLastScenarioRunsMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_LAST_SCENARIO_RUNS_MISSING, e.getMessage());
                }
                try {
                    monitoredProjectDeployment.dataQualityStatuses.put(automationNodeId, automationNodeClient.getDataQualityStatus(projectDeploymentBasicInfo.getDeployedItemId()));
                } catch (Exception e) {
                    logger.infoV("Could not read scenarios run of project %s on deployment %s on infra %s, node id %s, skipping: %s", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, automationNodeId, e.getMessage());
                    InfoMessage.InfoMessages dataQualityStatusMessages = monitoredProjectDeployment.dataQualityStatusMessages.get(automationNodeId);
                    dataQualityStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_DATA_QUALITY_STATUS_MISSING, e.getMessage());
                }
                try {
                    monitoredProjectDeployment.projectModelStatuses.put(automationNodeId, automationNodeClient.getProjectModelStatus(projectDeploymentBasicInfo.getDeployedItemId()));
                } catch (Exception e) {
                    logger.infoV("Could not read models status of project %s on deployment %s on infra %s, node id %s, skipping: %s", projectDeploymentBasicInfo.getDeployedItemId(), monitoredProjectDeployment.deploymentId, infra.id, automationNodeId, e.getMessage());
                    InfoMessage.InfoMessages projectModelStatusMessages = monitoredProjectDeployment.projectModelStatusMessages.get(automationNodeId);
                    projectModelStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_PROJECT_MODEL_STATUS_COMPUTATION_MISSING, e.getMessage());
                }
            }
        }
        logger.infoV("Finished computing the status of deployment %s", monitoredProjectDeployment.deploymentId);
        return monitoredProjectDeployment;
    }

	/**
	 * Computes all snapshots of endpoints on the provided endpoint-compatible infrastructure
	 */
	public void computeMonitoredManagedApiEndpoints_NT(AuthCtx user, String infrastructureId, @Nullable String overridingConnectionName) throws Exception {
	    TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Starting api endpoints monitoring snapshots computation for infra %s", infrastructureId);
        // Both resources live for the whole computation and are closed in reverse order at the
        // end, including when an exception escapes.
        try (UnifiedMonitoringRemoteNodesManager unifiedMonitoringRemoteNodesManager = new UnifiedMonitoringRemoteNodesManager(user, true);
             SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            InfraLightStatus infra;
            UnifiedMonitoringSettings settings;
            try (Transaction t = transactionService.beginRead()) {
                // The infra and settings are read with the internal admin auth context, not the
                // caller's. Authorization with the caller's context happens only for the govern
                // policy read further down.
                infra = this.apiNodeInfrasService.getLightStatusUnsafe_Check(infrastructureId, DSSAuthCtx.internalAdminAuth());
                settings = this.unifiedMonitoringSettingsDAO.getUnsafe();
            }
            // The connection type is computed once per infra and copied into every endpoint
            // snapshot of the run.
            ConnectionType connectionType = getConnectionType(user, overridingConnectionName, infra.getInfraBasicInfo().getId(), settings.apiRunAsUserLogin);
            List<String> deploymentIds = infra.deployments.stream().map(AbstractDeploymentBasicInfo::getId).collect(Collectors.toList());
            // An empty infra is only logged. The event below is still published, with both maps
            // empty.
            if (deploymentIds.isEmpty()) {
                logger.infoV("There is no deployment on infra %s", infrastructureId);
            } else {
                logger.infoV("Will compute the status of the following deployments of the infra %s: %s", infrastructureId, deploymentIds);
            }
            Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> previousSnapshots = new HashMap<>();
            Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> newSnapshots = new HashMap<>();
            // Snapshots are keyed by endpoint id together with deployment id, because the same
            // endpoint id can exist in several deployments.
            this.unifiedMonitoringDeployerCRUDService.listMonitoredManagedApiEndpoints(deploymentIds).forEach(monitoredManagedApiEndpoint -> previousSnapshots.put(new ManagedEndpointIdentifier(monitoredManagedApiEndpoint.endpointId, monitoredManagedApiEndpoint.deploymentId), monitoredManagedApiEndpoint));

            // Every API service deployment is listed, then kept only if it belongs to this infra's
            // deployment ids.
            List<APIServiceDeploymentLightStatus> deploymentStatusList =
                this.apiServiceDeploymentsService.listLightStatusUnsafe_NT_Check(DSSAuthCtx.internalAdminAuth()).stream()
                    .map(APIServiceDeploymentLightStatus.class::cast)
                    .filter(deployment -> deploymentIds.contains(deployment.deploymentBasicInfo.id))
                    .collect(Collectors.toList());
            for (APIServiceDeploymentLightStatus deploymentLightStatus : deploymentStatusList) {
                final String deploymentId = deploymentLightStatus.deploymentBasicInfo.id;
                logger.infoV("Starting to compute the status of deployment %s", deploymentId);

				try {
					AbstractAPIServiceDeploymentBasicInfo deploymentBasicInfo = (AbstractAPIServiceDeploymentBasicInfo) deploymentLightStatus.deploymentBasicInfo;
					String publishedServiceId = deploymentBasicInfo.publishedServiceId;
					// Only the first generations mapping entry is used to pick the active package.
					// An empty mapping throws here and skips the deployment through the catch
					// below.
					String generationForSourceProject = deploymentBasicInfo.generationsMapping.getEntries().get(0).generation;
					// The package whose id equals that generation is the one whose endpoints are
					// monitored. No match means the deployment points to a package version that is
					// not among its packages.
					@Nullable PublishedApiServicePackageInfo publishedPackageInfo = (PublishedApiServicePackageInfo) deploymentLightStatus.packages.stream()
						.filter(packageInfo -> packageInfo.id.equals(generationForSourceProject)).findFirst().orElse(null);
					if (publishedPackageInfo == null) {
                        logger.warnV("Could not retrieve the API package of the currently active generation of deployment %s, won't compute the status of its endpoints", deploymentId);
						// Re-reads the stored snapshots of the infra and rewrites only those of
						// this deployment. They become OUT_OF_SYNC, with model and governance
						// status cleared and fresh message lists. Endpoints of this deployment
						// that were never stored get no snapshot.
						Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> copiedSnapshots = new HashMap<>();
						this.unifiedMonitoringDeployerCRUDService.listMonitoredManagedApiEndpoints(deploymentIds).forEach(monitoredManagedEndpoint -> copiedSnapshots.put(new ManagedEndpointIdentifier(monitoredManagedEndpoint.endpointId, monitoredManagedEndpoint.deploymentId), monitoredManagedEndpoint));
						for (Map.Entry<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> snapshot : copiedSnapshots.entrySet()) {
							ManagedEndpointIdentifier managedEndpointIdentifier = snapshot.getKey();
							MonitoredManagedApiEndpoint monitoredManagedApiEndpoint = snapshot.getValue();
							if (Objects.equals(managedEndpointIdentifier.deploymentId, deploymentId)) {
								monitoredManagedApiEndpoint.deploymentHealth = DeploymentHealth.OUT_OF_SYNC;
								monitoredManagedApiEndpoint.deploymentHealthMessages = new InfoMessages();
								monitoredManagedApiEndpoint.deploymentHealthMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_BAD_DEPLOYMENT_VERSION, "The deployment version does not correspond to any existing API package version. Modify the deployment settings to set it to an existing one.");
								monitoredManagedApiEndpoint.modelStatus = null;
								monitoredManagedApiEndpoint.modelStatusMessages = new InfoMessages();
								monitoredManagedApiEndpoint.governanceStatus = null;
								monitoredManagedApiEndpoint.governanceStatusMessages = new InfoMessages();
								monitoredManagedApiEndpoint.computeUMStatuses();
								newSnapshots.put(managedEndpointIdentifier, monitoredManagedApiEndpoint);
								this.unifiedMonitoringDeployerCRUDService.save(monitoredManagedApiEndpoint);
							}
						}
						// Skips the normal per-endpoint work for this deployment once its stored
						// snapshots have been marked.
						continue;
					}
					@Nullable SourceNodeWithLocalInfo sourceNode = this.nodesService.getSourceNodeWithLocalInfo(publishedPackageInfo.designNodeInfo);
					// A null client is tolerated. Model status and project display name then come
					// back null for every endpoint of this deployment, while health and governance
					// are still computed.
					@Nullable IUnifiedMonitoringClient sourceNodeClient = unifiedMonitoringRemoteNodesManager.getSourceNodeClientOrNull(sourceNode);
					if (sourceNodeClient == null) {
                        logger.warnV("Could not find a suitable source node client for deployment %s. Some monitoring information will be unavailable.", deploymentId);
                    }
					// Also fetch the deployment heavy status, to get the deployment health
					APIServiceDeploymentHeavyStatus deploymentHeavyStatus = null;
					String failedToGetHeavyStatusMessage = null;
					try {
						// Fetched once per deployment and shared by all its endpoints. On failure,
						// the exception message is kept so each endpoint can carry it as a
						// warning.
						deploymentHeavyStatus = this.apiServiceDeploymentsService.getHeavyStatus_Unsafe_NT_Check(DSSAuthCtx.internalAdminAuth(), user, deploymentId, false, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout(), overridingConnectionName, true);
					} catch (Exception e) {
                        logger.warnV("Could not retrieve the deployment status of deployment %s: %s", deploymentId, e.getMessage());
						failedToGetHeavyStatusMessage = e.getMessage();
					}

					// One snapshot is produced for each endpoint configuration of the active
					// package.
					for (LambdaEndpointConfig endpointConfig : publishedPackageInfo.endpoints) {
					    final String endpointName = endpointConfig.id;
                        logger.infoV("Starting to compute the status of endpoint %s", endpointName);

                        // Falls back to an empty project key when the package has no design node
                        // info or no project key. The empty key is still passed to the project
                        // lookup below.
                        final String projectKey = ((publishedPackageInfo.designNodeInfo == null) || (publishedPackageInfo.designNodeInfo.projectKey == null)) ? "" : publishedPackageInfo.designNodeInfo.projectKey;
                        @Nullable String projectName = retrieveProjectDisplayName(projectKey, sourceNodeClient);
                        MonitoredManagedApiEndpoint monitoredManagedEndpoint = new MonitoredManagedApiEndpoint(endpointName, deploymentId, sourceNode, publishedServiceId, projectKey, projectName);
                        monitoredManagedEndpoint.infrastructureId = infra.infraBasicInfo.id;
                        monitoredManagedEndpoint.stage = infra.infraBasicInfo.stage;
                        monitoredManagedEndpoint.infraType = infra.infraBasicInfo.getInfraType();
						monitoredManagedEndpoint.connectionType = connectionType;

						// Get tags from both deployment info & endpoint config
						monitoredManagedEndpoint.tags = Stream.concat(Optional.ofNullable(deploymentBasicInfo.tags).orElse(Collections.emptySet()).stream(), Optional.ofNullable(endpointConfig.tags).orElse(Collections.emptyList()).stream()).collect(Collectors.toSet());

						// Get type badge from endpoint config
                        monitoredManagedEndpoint.typeBadges = endpointConfig.typeBadges;

						if (deploymentHeavyStatus != null) {
							monitoredManagedEndpoint.deploymentHealth = deploymentHeavyStatus.getHealth();
							monitoredManagedEndpoint.deploymentHealthMessages = deploymentHeavyStatus.healthMessages;
						} else {
							// Without a heavy status, health is left as constructed. Only a
							// DEPLOYMENT_STATUS_MISSING warning with the earlier failure message
							// is added.
							monitoredManagedEndpoint.deploymentHealthMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_DEPLOYMENT_STATUS_MISSING, failedToGetHeavyStatusMessage);
						}

						try {
						    // Exceptions from the model status lookup, including remote failures
						    // on the source node, become a MODEL_STATUS_COMPUTATION_MISSING
						    // warning on this endpoint only.
						    computeModelStatus(deploymentLightStatus, endpointConfig, monitoredManagedEndpoint, sourceNodeClient);
						} catch (Exception e) {
                            logger.infoV("Could not retrieve the model status of the deployment %s and endpoint %s: %s", deploymentId, endpointName, e.getMessage());
                            monitoredManagedEndpoint.modelStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_MODEL_STATUS_COMPUTATION_MISSING, e.getMessage());
                        }

						try {
							// When integration is enabled, the message list is replaced wholesale
							// by the one returned with the status. When it is disabled, an info
							// code is appended instead. Any exception, including the empty-result
							// IllegalStateException, becomes a GOVERN_STATUS_MISSING warning.
							if (GovernIntegrationService.enabledWithSanityChecksIfEnabled()) {
								GovernStatusAndMessages governStatusAndMessages = computeGovernStatus(deploymentLightStatus, endpointConfig, monitoredManagedEndpoint.designNodeInfo.nodeId);
								monitoredManagedEndpoint.governanceStatus = governStatusAndMessages.getGovernanceStatus();
								monitoredManagedEndpoint.governanceStatusMessages = governStatusAndMessages.getGovernanceStatusMessages();
							} else {
								monitoredManagedEndpoint.governanceStatusMessages = monitoredManagedEndpoint.governanceStatusMessages.withInfo(UnifiedMonitoringCodes.INFO_GOVERN_INTEGRATION_DISABLED, "");
							}
						} catch (Exception e) {
                            logger.warnV("Could not retrieve the governance status of the deployment %s and endpoint %s: %s", deploymentId, endpointName, e.getMessage());
							monitoredManagedEndpoint.governanceStatusMessages = monitoredManagedEndpoint.governanceStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_GOVERN_STATUS_MISSING, e.getMessage());
                        }
						try {
						    // The infra is read again per endpoint, this time with the caller's
						    // auth context. A refused or failed read leaves the policy unset and
						    // adds a GOVERN_POLICY_MISSING warning to the governance messages.
						    AbstractAPIDeploymentInfra inf = apiNodeInfrasService.getApiNodeInfra_CheckRead(user, monitoredManagedEndpoint.infrastructureId);
							monitoredManagedEndpoint.governCheckPolicy = inf.governCheckPolicy;
						} catch (Exception e) {
                            logger.infoV("Could not retrieve the governance policy of the deployment %s and endpoint %s: %s", deploymentId, endpointName, e.getMessage());
							monitoredManagedEndpoint.governanceStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_GOVERN_POLICY_MISSING, e.getMessage());

                        }
						monitoredManagedEndpoint.computeUMStatuses(); // compute UMStatus once all statuses are fetched
                        // The endpoint goes into the event map and then into storage.
                        newSnapshots.put(new ManagedEndpointIdentifier(monitoredManagedEndpoint.endpointId, monitoredManagedEndpoint.deploymentId), monitoredManagedEndpoint);
                        this.unifiedMonitoringDeployerCRUDService.save(monitoredManagedEndpoint);

                        logger.infoV("Finished computing the status of endpoint %s", endpointName);
                    }
                    logger.infoV("Finished computing the status of deployment %s", deploymentId);
                } catch (Exception e) {
                    logger.warnV("Could not compute the status of api deployment %s, skipping: %s", deploymentId, e.getMessage());
                }
            }

            // Published once per infra after all deployments, whatever the number of
            // per-deployment failures.
            pubSub.publish(new UnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent(infrastructureId, previousSnapshots, newSnapshots));
            logger.infoV("Finished computing the status of infra %s", infrastructureId);
        }
	}

    /**
     * Classifies how the infra's auth connection provides credentials. The override name wins;
     * otherwise the infra's own auth connection is used. No name or an unknown connection gives
     * NONE, and a non-per-user connection gives GLOBAL. Per-user connections are then split by
     * run-as login and by whether a credential can be found.
     */
    private @NonNull ConnectionType getConnectionType(AuthCtx user, String overridingConnectionName, String infraId, String apiRunAsUserLogin)
        throws UnauthorizedException, IOException {
        String connectionName = (overridingConnectionName == null) ?
            apiNodeInfrasService.getInfraAuthConnection(DSSAuthCtx.internalAdminAuth(), infraId) :
            overridingConnectionName;
        if (connectionName == null) {
            return ConnectionType.NONE;
        }
        DSSConnection connection = connectionsService.get(connectionName);
        if (connection == null) {
            return ConnectionType.NONE;
        }
        if (connection.credentialsMode != CredentialsMode.PER_USER) {
            return ConnectionType.GLOBAL;
        }
        // Credentials are per-user
        if (StringUtils.isBlank(apiRunAsUserLogin)) {
            // No run-as user set => no user
            return ConnectionType.PER_USER_WITHOUT_USER;
        }
        User runAsUser;
        // The run-as login is checked for existence in its own short read transaction. A missing
        // user gives PER_USER_BAD_USER.
        try (Transaction t = transactionService.beginRead()) {
            runAsUser = this.usersDAO.getOrNull(apiRunAsUserLogin);
        }
        if (null == runAsUser) {
            // Run-as user does not exist
            return ConnectionType.PER_USER_BAD_USER;
        }
        // Retrieve credentials for the connection
        Credential cred = null;
        try {
            // The credential lookup uses the calling user's auth context and the connection; the
            // run-as user above is only checked for existence. An IOException or SecurityException
            // is treated the same as finding no credential.
            cred = credentialsService.getCredential_AutoTXN(user, connection);
        } catch(IOException|SecurityException e) {
            // Ignore, null cred
        }
        if (null == cred) {
            // No credentials for this user
            logger.debugV("Could not retrieve credentials for per-user connection %s of infra %s", connectionName, infraId);
            return ConnectionType.PER_USER_WITHOUT_CREDENTIALS;
        }
        return ConnectionType.PER_USER_WITH_CREDENTIALS;
    }

    /**
     * Fills the fields shared by single-node and multi-node snapshots: identifiers, names, infra,
     * health, stage, govern policy, tags, type badges and governance status. Both compute paths
     * call it before adding their node-specific statuses.
     */
    private void initializeMonitoredProjectDeployment(AuthCtx authCtx, AbstractMonitoredProjectDeployment monitoredProjectDeployment, AbstractProjectDeploymentInfra infra, ProjectDeploymentBasicInfo projectDeploymentBasicInfo, AbstractProjectDeploymentHeavyStatus automationNodeHeavyStatus) {
	    String deploymentId = projectDeploymentBasicInfo.id;
	    String publishedProjectName = null;
        // The published project name is read in its own read transaction. An IOException only
        // leaves the name null; other exceptions propagate to the caller's per-deployment handler.
        try (Transaction t = transactionService.beginRead()) {
            PublishedItem pub = publishedProjectsDAO.getMandatory(projectDeploymentBasicInfo.publishedProjectKey);
            publishedProjectName = publishedProjectsService.basicInfoWithoutBundleIdsUnsafe(pub).name;
        } catch (IOException e) {
            logger.warnV("Could not retrieve published project name of %s: %s", projectDeploymentBasicInfo.publishedProjectKey, e.getMessage());
        }
        monitoredProjectDeployment.deploymentId = deploymentId;
        monitoredProjectDeployment.deployedProjectKey = projectDeploymentBasicInfo.getDeployedItemId();
        monitoredProjectDeployment.publishedProjectKey = projectDeploymentBasicInfo.publishedProjectKey;
        monitoredProjectDeployment.bundleName = projectDeploymentBasicInfo.bundleId;
        monitoredProjectDeployment.deployedProjectName = automationNodeHeavyStatus.name;
        // Falls back to the deployed item id when the heavy status has no name. For example, name
        // null, item "PROJ_A" and bundle "v2" give "PROJ_A > v2".
        monitoredProjectDeployment.displayedName = (automationNodeHeavyStatus.name != null ? automationNodeHeavyStatus.name : projectDeploymentBasicInfo.getDeployedItemId()) + " > " + projectDeploymentBasicInfo.bundleId;
        monitoredProjectDeployment.publishedProjectName = publishedProjectName;
        monitoredProjectDeployment.infrastructureId = infra.id;
        monitoredProjectDeployment.infraType = infra.getInfraType();
        // For multi-node deployments this is the health of the whole multi-node heavy status. The
        // per-node health is stored separately by the multi-node path.
        monitoredProjectDeployment.deploymentHealth = automationNodeHeavyStatus.getHealth();
        monitoredProjectDeployment.deploymentHealthMessages = automationNodeHeavyStatus.healthMessages;
        monitoredProjectDeployment.stage = infra.stage;
		monitoredProjectDeployment.governCheckPolicy = infra.governCheckPolicy;

		monitoredProjectDeployment.tags = projectDeploymentBasicInfo.tags; // Get tags from deployment info
		monitoredProjectDeployment.typeBadges = projectDeploymentBasicInfo.typeBadges; // Get typeBadges from deployment info

        try {
        	// Governance status is only queried when the integration is enabled and passes its
        	// checks. When it is disabled, the status stays unset and no message is added.
        	if (GovernIntegrationService.enabledWithSanityChecksIfEnabled()) {
        		DSSItemGovernanceStatus dssItemGovernanceStatus = this.publishedProjectsService.getGovernanceStatusForSinglePublishedPackage_NT_Check(
        				projectDeploymentBasicInfo.publishedProjectKey, projectDeploymentBasicInfo.bundleId, authCtx);
        		monitoredProjectDeployment.governanceStatus = dssItemGovernanceStatus.governanceStatus;
        	}
        } catch (UnauthorizedException | IOException | CodedException | IllegalArgumentException e) {
        	logger.warnV(
        			"Could not get govern status of %s, skipping. Exception was: %s",
        			projectDeploymentBasicInfo.bundleId, ExceptionUtils.getMessageWithCauses(e));

        	monitoredProjectDeployment.governanceStatusMessages.withWarning(
        			UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_GOVERN_STATUS_MISSING, e.getMessage());
        } catch (Exception e) {
        	logger.warnV(e, "Could not get govern status of %s, skipping", projectDeploymentBasicInfo.bundleId);

        	monitoredProjectDeployment.governanceStatusMessages.withWarning(
        			UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_GOVERN_STATUS_MISSING, e.getMessage());
        }
    }

	/**
	 * Picks one of three outcomes. A multi-generation deployment gets an info message and no
	 * status, as does an endpoint that is not STD_PREDICTION. Otherwise the source node is
	 * queried, and exceptions from that query propagate to the caller, which turns them into a
	 * warning.
	 */
	private void computeModelStatus(APIServiceDeploymentLightStatus deploymentLightStatus, LambdaEndpointConfig endpointConfig, MonitoredManagedApiEndpoint monitoredManagedEndpoint, @Nullable IUnifiedMonitoringClient sourceNodeClient) throws Exception {
		if (!deploymentLightStatus.isSingleGeneration()) {
			monitoredManagedEndpoint.modelStatus = null;
			monitoredManagedEndpoint.modelStatusMessages.withInfo(UnifiedMonitoringCodes.INFO_MODEL_STATUS_UNAVAILABLE_FOR_MULTI_GENERATION_DEPLOYMENTS, "");
		} else if (!endpointConfig.type.equals(LambdaEndpointConfig.EndpointType.STD_PREDICTION)) {
			monitoredManagedEndpoint.modelStatus = null;
			monitoredManagedEndpoint.modelStatusMessages.withInfo(UnifiedMonitoringCodes.INFO_MODEL_STATUS_UNAVAILABLE_FOR_NON_STANDARD_PREDICTION_ENDPOINTS, "");
		} else {
			monitoredManagedEndpoint.modelStatus = retrieveModelStatus(deploymentLightStatus, endpointConfig, sourceNodeClient);
		}
	}

	/**
	 * Pairs the governance status with the messages to store beside it. The caller then assigns
	 * both fields from one result, and the messages are never null.
	 */
	private static class GovernStatusAndMessages {
		private final @Nullable GovernanceStatus governanceStatus;
		private final @NonNull InfoMessages governanceStatusMessages;

		public GovernStatusAndMessages(@Nullable GovernanceStatus governanceStatus, @NonNull InfoMessages governanceStatusMessages) {
			this.governanceStatus = governanceStatus;
			this.governanceStatusMessages = governanceStatusMessages;
		}

		public @Nullable GovernanceStatus getGovernanceStatus() {
			return governanceStatus;
		}

		public @NonNull InfoMessages getGovernanceStatusMessages() {
			return governanceStatusMessages;
		}
	}

	/**
	 * Returns the governance status of the saved model version bundled behind a standard
	 * prediction endpoint. It applies the same multi-generation and endpoint-type guards as
	 * computeModelStatus, with govern-specific info codes. Remote query failures are returned as a
	 * warning, while an empty answer throws.
	 */
	private GovernStatusAndMessages computeGovernStatus(APIServiceDeploymentLightStatus deploymentLightStatus, LambdaEndpointConfig endpointConfig, @Nullable String nodeId) {
		if (!deploymentLightStatus.isSingleGeneration()) {
			return new GovernStatusAndMessages(
				null,
				new InfoMessages().withInfo(UnifiedMonitoringCodes.INFO_GOVERN_STATUS_UNAVAILABLE_FOR_MULTI_GENERATION_DEPLOYMENTS, "")
			);
		}

		if (!endpointConfig.type.equals(LambdaEndpointConfig.EndpointType.STD_PREDICTION)) {
			return new GovernStatusAndMessages(
				null,
				new InfoMessages().withInfo(UnifiedMonitoringCodes.INFO_GOVERN_STATUS_UNAVAILABLE_FOR_NON_STANDARD_PREDICTION_ENDPOINTS, "")
			);
		}

		// The endpoint id selects the bundled saved model version. Its original full model id,
		// combined with the design node id, which may be null, forms the identifier sent to the
		// govern integration.
		BundledSMVersion bundledSMV = deploymentLightStatus.getSMVersion(endpointConfig.id);
		FullModelId fullModelId = bundledSMV.getOriginalFullModelId();
		DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier =
			this.governIntegrationService.buildDSSSavedModelVersionIdentifier(fullModelId, nodeId);

		DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
		// Exactly one identifier is sent per call, so at most one status is expected back.
		dssItemIdentifierList.dssItemItentifiers.add(dssSavedModelVersionIdentifier);

		final DSSItemGovernanceStatusList dssItemGovernanceStatusList;

		try {
			dssItemGovernanceStatusList = this.governIntegrationService.getDSSItemsGovernanceStatus(
				dssItemIdentifierList
			);
		} catch (IOException | CodedException e) {
			logger.warnV(
				"Could not retrieve governance status for model version %s: %s",
				fullModelId,
				e.getMessage()
			);
			return new GovernStatusAndMessages(
				null,
				new InfoMessages().withWarning(
					UnifiedMonitoringCodes.WARN_UNIFIED_MONITORING_GOVERN_STATUS_MISSING,
					e.getMessage()
				)
			);
		}

		// An empty answer for a known identifier is treated as unexpected and thrown. The caller's
		// catch then records it as GOVERN_STATUS_MISSING.
		if (dssItemGovernanceStatusList.dssItemGovernanceStatuses.isEmpty()) {
			throw new IllegalStateException(
				String.format(
					"Unexpected error: cannot retrieve governance status for model version: %s",
					fullModelId
				)
			);
		}

		// The first entry is used because only one identifier was sent. A successful lookup
		// returns an empty message list.
		return new GovernStatusAndMessages(dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0).governanceStatus,
			new InfoMessages());
	}

	/**
	 * Asks the source design node for the model status of the bundled model version behind the
	 * endpoint. It returns null without any message when no source node client is available.
	 */
	private @Nullable ModelStatus retrieveModelStatus(AbstractDeploymentLightStatus abstractDeployment, LambdaEndpointConfig endpointConfig, @Nullable IUnifiedMonitoringClient sourceNodeClient) throws Exception {
		if (sourceNodeClient == null) {
			return null;
		}

		// The only caller passes an APIServiceDeploymentLightStatus, which is what this cast
		// requires.
		BundledSMVersion bundledSMV = ((APIServiceDeploymentLightStatus) abstractDeployment).getSMVersion(endpointConfig.id);
		FullModelId fullModelId = bundledSMV.getOriginalFullModelId();
		return sourceNodeClient.getModelStatus(fullModelId.getProjectKey(), fullModelId.toString(), null);
	}

	/**
	 * Returns the design project's display name, or null when there is no client, no project
	 * summary or any exception. Null is passed on unchanged to the endpoint snapshot constructor.
	 */
	private @Nullable String retrieveProjectDisplayName(String projectKey, @Nullable IUnifiedMonitoringClient sourceNodeClient) {
		if (sourceNodeClient == null) {
			return null;
		}

		// Get project info
		try {
			ProjectsService.UIProject uiDesignProj = sourceNodeClient.getProjectSummary(projectKey);
			if (uiDesignProj == null) {
				return null;
			} else {
				return uiDesignProj.getDisplayName();
			}
		} catch (Exception e) {
			logger.warnV("Could not read name of project %s, using key instead: %s",
				projectKey, e.getMessage());
			return null;
		}
	}

	/**
	 * Rebuilds every snapshot of one external endpoint scope. It lists the scope's current
	 * endpoints and marks stored endpoints that are no longer listed as errors. It then attaches
	 * proxy saved model version information gathered from each design node, saves the whole list
	 * for the scope and publishes one event.
	 */
	public void computeMonitoredExternalApiEndpoints_NT(final AuthCtx user, final String externalEndpointsScopeName) throws Exception {
	    final UnifiedMonitoringExternalEndpointsScope externalEndpointsScope;
        try (Transaction t = transactionService.beginRead()) {
            // The scope is matched by exact name, taking the first match. An unknown name throws
            // before any listing, saving or event.
            externalEndpointsScope = this.unifiedMonitoringSettingsDAO.read().externalEndpointsScopes.stream()
                .filter(monitoredExternalConnectionConfig -> Objects.equals(monitoredExternalConnectionConfig.name, externalEndpointsScopeName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("The monitored external endpoint scope %s is not found in the unified monitoring settings", externalEndpointsScopeName)));
        }
        boolean errorListingEndpoints = false;
        List<MonitoredExternalApiEndpoint> monitoredExternalApiEndpoints;
        // A listing failure does not abort the run. The fresh list becomes empty and the flag is
        // set, so every stored endpoint of the scope is then treated as missing.
        try {
            monitoredExternalApiEndpoints = externalEndpointsScope.listEndpoints(user);
        } catch (Exception e) {
            logger.errorV(e, "Failed to retrieve the list of endpoints of scope %s", externalEndpointsScopeName);
            monitoredExternalApiEndpoints = new ArrayList<>();
            errorListingEndpoints = true;
        }
        // Effectively final copies, needed because the lambdas below read these values.
        final boolean finalErrorListingEndpoints = errorListingEndpoints;
        List<MonitoredExternalApiEndpoint> finalMonitoredExternalApiEndpoints = monitoredExternalApiEndpoints;
        // Stored snapshots are keyed by external endpoint identifier. Two stored snapshots with
        // the same identifier would make Collectors.toMap throw and abort the run before any
        // event.
        Map<ExternalEndpointIdentifier, MonitoredExternalApiEndpoint> previousSnapshots =
            unifiedMonitoringDeployerCRUDService.listMonitoredExternalApiEndpoints(externalEndpointsScopeName).stream()
            .collect(Collectors.toMap(endpoint -> endpoint.externalEndpointIdentifier, endpoint -> endpoint));
        Map<ExternalEndpointIdentifier, MonitoredExternalApiEndpoint> newSnapshots = new HashMap<>();

        try (final UnifiedMonitoringRemoteNodesManager unifiedMonitoringRemoteNodesManager = new UnifiedMonitoringRemoteNodesManager(user, false)) {
            // With no design nodes, the run still completes, but no endpoint receives proxy model
            // information.
            if (!unifiedMonitoringRemoteNodesManager.hasNodes()) {
                logger.warn("No design nodes are set in the Deployer settings. Information about proxification of external models will not be available.");
            }
            // Proxy saved model versions of each design node
            // To enrich each monitored endpoint with "proxified model versions" information
            Map<SourceNodeWithLocalInfo, List<UnifiedMonitoringProxySMVWithModelStatus>> proxyModelVersionsByDesignNode = new HashMap<>();
            logger.infoV("Querying the following design nodes to get the list of proxy saved model versions : %s", unifiedMonitoringRemoteNodesManager.listNodes().toString());
            // Each design node is queried independently. A node that fails is left out of the map,
            // so endpoints get no proxy information from that node in this run.
            for (SourceNodeWithLocalInfoAndClient sourceNodeWithClient: unifiedMonitoringRemoteNodesManager.listNodes()) {
                try {
                    List<UnifiedMonitoringProxySMVWithModelStatus> localProxyModels = sourceNodeWithClient.nodeClient.listProxyModelVersionWithModelStatus();
                    proxyModelVersionsByDesignNode.put(sourceNodeWithClient.toNodeInfo(), localProxyModels);
                } catch (Exception e) {
                    logger.warnV("Could not fetch the list of proxy models of node %s: %s", sourceNodeWithClient.toString(), e.getMessage());
                }
            }
            // Put in error status the MonitoredEndpoints no longer in listEndpoints()
            List<MonitoredExternalApiEndpoint> monitoredExternalApiEndpointsNotFound = unifiedMonitoringDeployerCRUDService.listMonitoredExternalApiEndpoints(externalEndpointsScopeName)
                .stream()
                .filter(externalEndpointMonitoring -> !finalMonitoredExternalApiEndpoints.contains(externalEndpointMonitoring))
                .collect(Collectors.toList());
            // Endpoints missing from the fresh list are reset and set to ERROR. The error code
            // tells a failed listing apart from a vanished endpoint, and isNotFound is true only
            // in the latter case. For example, after a failed listing every stored endpoint gets
            // COULD_NOT_LIST and isNotFound false.
            monitoredExternalApiEndpointsNotFound.forEach(monitoredExternalApiEndpoint -> {
                monitoredExternalApiEndpoint.resetMonitoringAttributes();
                monitoredExternalApiEndpoint.deploymentHealth = DeploymentHealth.ERROR;
                monitoredExternalApiEndpoint.deploymentHealthMessages = new InfoMessages().withError(finalErrorListingEndpoints ? UnifiedMonitoringCodes.ERR_UNIFIED_MONITORING_COULD_NOT_LIST_EXTERNAL_ENDPOINTS : UnifiedMonitoringCodes.ERR_UNIFIED_MONITORING_EXTERNAL_ENDPOINT_NOT_FOUND, "");
                monitoredExternalApiEndpoint.isNotFound = !finalErrorListingEndpoints;
            });
            // Update the final list to be persisted
            monitoredExternalApiEndpoints.addAll(monitoredExternalApiEndpointsNotFound);
            // Append to each monitored endpoint the list of "proxified model versions"
            monitoredExternalApiEndpoints.forEach(
                    monitoredExternalApiEndpoint -> {
                        // Proxy information, including a possible model status, must be attached
                        // before computeUMStatuses, which derives the aggregated statuses from
                        // those fields.
                        addProxifiedModelVersionsInfo(monitoredExternalApiEndpoint, proxyModelVersionsByDesignNode);
                        monitoredExternalApiEndpoint.computeUMStatuses();
                    }
            );
            // Prepare MonitoringEndpoints to be persisted
            monitoredExternalApiEndpoints.forEach(monitoredExternalApiEndpoint -> newSnapshots.put(monitoredExternalApiEndpoint.externalEndpointIdentifier, monitoredExternalApiEndpoint));
            persistMonitoredExternalApiEndpoints(externalEndpointsScopeName, monitoredExternalApiEndpoints);
        }
        // Published after the remote nodes manager has been closed, with the previous and new maps
        // of the scope.
        pubSub.publish(new UnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent(externalEndpointsScopeName, previousSnapshots, newSnapshots));
    }

    /**
     * Counts monitored infrastructures for the usage report: all monitored project infras under
     * one batch key, and endpoint infras and external scopes under per-type real-time keys, plus
     * alerting data. Any failure, including an unhandled type, makes it return null instead of a
     * partial report.
     */
    public UnifiedMonitoringReport getReportData_NT() {
        UnifiedMonitoringReport report = new UnifiedMonitoringReport();
        try {
            AuthCtx auth = DSSAuthCtx.internalAdminAuth();
            final UnifiedMonitoringSettings settings;
            final List<InfraLightStatus> projectInfraStatusList;
            final List<AbstractInfraBasicInfo> endpointsInfraStatusList;
            try (Transaction t = transactionService.beginRead()) {
                settings = this.unifiedMonitoringSettingsDAO.read();
                // The same unmonitored-infrastructure filters as the compute paths, read from one
                // settings snapshot inside a single read transaction.
                projectInfraStatusList = this.automationNodeInfrasService.listLightStatusUnsafe_Check(auth).stream().filter(infraLightStatus -> !settings.unmonitoredProjectInfrastructures.contains(infraLightStatus.infraBasicInfo.id)).collect(Collectors.toList());
                endpointsInfraStatusList = this.apiNodeInfrasService.listLightStatusUnsafe_Check(auth).stream().filter(infraLightStatus -> !settings.unmonitoredEndpointInfrastructures.contains(infraLightStatus.infraBasicInfo.id)).map(infraLightStatus -> infraLightStatus.infraBasicInfo).collect(Collectors.toList());
            }
            // Project infras -> report by default on DALTETRA infra
            report.nbBatchInfrasByType.put(GLOBAL_REPORT_BATCH_DALTETRA_INFRA, projectInfraStatusList.size());
            // Endpoints infras
            for (AbstractInfraBasicInfo endpointInfra : endpointsInfraStatusList) {
                // Each endpoint infra adds one to its type's key through getOrDefault. For
                // example, two STATIC infras and one K8S infra give DKU_STATIC=2 and DKU_K8S=1.
                // Any other infra type throws, and the whole report becomes null.
                switch (endpointInfra.getInfraType()) {
                    case STATIC:
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_DALTETRA_STATIC, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_DALTETRA_STATIC, 0) + 1);
                        break;
                    case K8S:
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_DALTETRA_K8S, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_DALTETRA_K8S, 0) + 1);
                        break;
                    case SAGEMAKER:
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_SAGEMAKER, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_SAGEMAKER, 0) + 1);
                        break;
                    case VERTEX_AI:
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_VERTEX_AI, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_VERTEX_AI, 0) + 1);
                        break;
                    case AZURE_ML:
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_AZURE_ML, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_AZURE_ML, 0) + 1);
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Endpoint infrastructure type not handled : %s", endpointInfra.getInfraType().name()));
                }
            }
            // External endpoints scopes
            for (UnifiedMonitoringExternalEndpointsScope scope: settings.externalEndpointsScopes) {
                // External scopes are matched on their type string and add to the same keys as
                // managed infras. For example, one SAGEMAKER infra plus one "SageMaker" scope
                // gives SAGEMAKER=2. An unknown type string throws and nulls the report.
                switch (scope.getType()) {
                    case "SageMaker":
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_SAGEMAKER, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_SAGEMAKER, 0) + 1);
                        break;
                    case "AzureML":
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_AZURE_ML, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_AZURE_ML, 0) + 1);
                        break;
                    case "VertexAIModelDeployment":
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_VERTEX_AI, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_VERTEX_AI, 0) + 1);
                        break;
                    case "DatabricksModelDeployment":
                        report.nbRealTimeInfrasByType.put(GLOBAL_REPORT_RT_DATABRICKS, report.nbRealTimeInfrasByType.getOrDefault(GLOBAL_REPORT_RT_DATABRICKS, 0) + 1);
				    	break;
                    default:
                        throw new IllegalArgumentException(String.format("External endpoint scope type not handled : %s", scope.getType()));
                }
            }
            // Report alerting
            report.unifiedMonitoringAlerting = this.unifiedMonitoringAlertingService.getReportData();
        } catch (Exception e) {
            // Report failures are only logged. The caller receives null and must handle it.
            logger.warn("Could not compute report data for unified monitoring", e);
            return null;
        }
        return report;
    }

    /**
     * Logs which endpoint names will be stored for the scope, then saves the list. Save is called
     * even when the list is empty.
     */
    private void persistMonitoredExternalApiEndpoints(String externalEndpointsScopeName, List<MonitoredExternalApiEndpoint> monitoredExternalApiEndpoints) throws IOException {
        if (monitoredExternalApiEndpoints.isEmpty()) {
            logger.infoV("No external endpoints have been found for connection %s", externalEndpointsScopeName);
        } else {
            List<String> endpointsIds = monitoredExternalApiEndpoints.stream()
                .map(monitoring -> monitoring.endpointName)
                .collect(Collectors.toList());
            logger.infoV("Will monitor following external endpoints for connection %s : %s", externalEndpointsScopeName, endpointsIds);
        }
        unifiedMonitoringDeployerCRUDService.save(externalEndpointsScopeName, monitoredExternalApiEndpoints);
    }

    /**
     * Attaches to one external endpoint every proxy saved model version, across all design nodes,
     * whose external endpoint identifier equals the endpoint's own. A model status is adopted only
     * when it is unambiguous.
     */
    private void addProxifiedModelVersionsInfo(MonitoredExternalApiEndpoint monitoredExternalApiEndpoint, Map<SourceNodeWithLocalInfo, List<UnifiedMonitoringProxySMVWithModelStatus>> proxyModelVersionsByDesignNode) {
	    boolean invalidateModelStatus = false;
        for (Map.Entry<SourceNodeWithLocalInfo, List<UnifiedMonitoringProxySMVWithModelStatus>> entry: proxyModelVersionsByDesignNode.entrySet()) {
            SourceNodeWithLocalInfo designNodeInfo = entry.getKey();
            // Proxy versions without an external endpoint identifier are dropped before the
            // equality test, so a null identifier never matches.
            List<UnifiedMonitoringProxySMVWithModelStatus> unifiedMonitoringProxySMVWithModelStatuses = entry.getValue()
                    .stream()
                    .filter(unifiedMonitoringProxySMVWithModelStatus -> unifiedMonitoringProxySMVWithModelStatus.proxySmv.externalEndpointIdentifier != null)
                    .filter(unifiedMonitoringProxySMVWithModelStatus -> Objects.equals(monitoredExternalApiEndpoint.externalEndpointIdentifier, unifiedMonitoringProxySMVWithModelStatus.proxySmv.externalEndpointIdentifier))
                    .collect(Collectors.toList());
            for (UnifiedMonitoringProxySMVWithModelStatus unifiedMonitoringProxySMVWithModelStatus: unifiedMonitoringProxySMVWithModelStatuses) {
                // Add to list of SavedModelVersionOfProxyModel
                monitoredExternalApiEndpoint.proxifiedSavedModelVersions.add(new MonitoredExternalApiEndpoint.SavedModelVersionOfProxyModel(unifiedMonitoringProxySMVWithModelStatus.proxySmv.fullModelId, designNodeInfo));
                // The first non-empty status found is adopted when the field is still null. A
                // second non-empty one, from the same node or another, clears the status, adds a
                // multiple-proxification warning and sets the flag so no later status is adopted.
                // For example, one matching proxy with a status keeps it, while two set it to
                // null.
                if (!invalidateModelStatus && (unifiedMonitoringProxySMVWithModelStatus.modelStatus != null) && (!unifiedMonitoringProxySMVWithModelStatus.modelStatus.isEmpty())) {
                    if (monitoredExternalApiEndpoint.modelStatus == null) {
                        monitoredExternalApiEndpoint.modelStatus = unifiedMonitoringProxySMVWithModelStatus.modelStatus;
                    } else {
                        invalidateModelStatus = true;
						monitoredExternalApiEndpoint.modelStatus = null;
						monitoredExternalApiEndpoint.modelStatusMessages.withWarning(UnifiedMonitoringCodes.WARN_MODEL_STATUS_MISSING_MULTIPLE_PROXIFICATION, "");
					}
                }
            }
        }
        // The count equals the list size after this call, including any entries the list already
        // held before it.
        monitoredExternalApiEndpoint.nbProxifiedSavedModelVersions = monitoredExternalApiEndpoint.proxifiedSavedModelVersions.size();
    }

    /**
     * Single logger category for all computation logs of this service.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.computation");
}
