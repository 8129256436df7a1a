/*
 * Runs project-deployer operations against the automation nodes of one infra. Subclasses supply
 * the infra, its node connections and the client lifecycle, and the protected per-node helpers
 * open an AutomationNodeClient per request inside try-with-resources. The heaviest path is
 * listHeavyStatusOnNode: it groups deployments by the proxy user resolved for their target project
 * and makes one listHeavyStatus call per user. It then passes the returned info map to
 * createStatusList, which compares each deployment's configuration with what the node reports. On
 * the status path, an unreachable node, a failed user resolution or a remote failure becomes an
 * ERROR status instead of an exception. The authCtx and the two timeouts are shared by every
 * client this class creates.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus.Info;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.GenAIDeployedItemMetrics;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivityList;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService.APIUser;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static com.daltetra.dip.coremodel.InfoMessage.errorV;
import static com.daltetra.dip.coremodel.InfoMessage.warningV;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_INFRA_CONFIG_REQUIRED;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_DOES_NOT_EXIST;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_INCOMPLETE;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR;
import static com.daltetra.dip.deployer.common.DeployerCodes.ERR_PROJECT_DEPLOYER_DEPLOYMENT_INCOMPLETE;
import static com.daltetra.dip.deployer.common.DeployerCodes.WARN_DEPLOYER_UNEXPECTED_NON_FATAL_ERROR;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Abstract implementation of AutomationNodeInfraManager managing part of feature for 1 AutomationNode (UIF Multi-Nodes can have multiple AutomationNode)
 */
public abstract class AbstractAutomationNodeInfraManager {

    static final DKULogger logger = DKULogger.getLogger("dku.projectdeployer.infras.manager");

    /**
     * Used to build proxy-user clients and to resolve the proxy user for each target project. The
     * node-type check and the user listing build plain clients and do not use it.
     */
    final AuthCtx authCtx;
    /**
     * Both timeouts are passed unchanged to every AutomationNodeClient factory call in this class.
     */
    final int connectTimeout;
    final int socketTimeout;

    // Constructor

    protected AbstractAutomationNodeInfraManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
        this.authCtx = authCtx;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    // Public methods

    @Nonnull
    public abstract AbstractProjectDeploymentInfra getInfra();

    @Nullable
    @SuppressWarnings("RedundantThrows")
    public abstract ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy() throws IOException, CodedException;

    @Nonnull
    public abstract InfoMessages checkInfraStatus();

    @Nonnull
    public abstract List<? extends AbstractProjectDeploymentHeavyStatus> listHeavyStatus(List<AbstractProjectDeployment> deployments);

    @Nonnull
    @SuppressWarnings("RedundantThrows")
    public abstract List<String> getProjectKeys() throws IOException, CodedException;

    @Nullable
    @SuppressWarnings("RedundantThrows")
    public abstract List<String> listUserLogins() throws IOException, CodedException;

    @Nullable
    @SuppressWarnings("RedundantThrows")
    public abstract List<String> listConnectionsNames(@Nullable String deploymentId) throws IOException, URISyntaxException, CodedException;

    @Nonnull
    @SuppressWarnings("RedundantThrows")
    public abstract List<String> listContainerExecNames(@Nullable String deploymentId) throws IOException, URISyntaxException, CodedException;

    /**
     * The GenAI methods loop over this list, so its order sets the key order of their map and the
     * order of the node series.
     */
    @Nonnull
    public abstract List<NodeConnection> getNodeConnections();

    public abstract void openAutomationNodeClientConnections();

    public abstract void closeAutomationNodeClientConnections();

    // Protected methods

    @Nullable
    @SuppressWarnings("RedundantThrows")
    protected ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchyOnNode(NodeConnection nodeConnection) throws IOException, CodedException {
        // The client is closed even when the call throws, and IOException and CodedException from
        // the node reach the caller.
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, getInfra(), nodeConnection, connectTimeout, socketTimeout)) {
            return client.getProjectFolderHierarchy();
        }
    }

    /**
     * The GenAI saved models of the deployed project, with their diagnostics and their activity
     * between the two timestamps, as each node of the infra reports them.
     */
    public Map<NodeConnection, List<GenAISavedModelDiagnosticsAndActivityList.Item>> listGenAISavedModelsDiagnosticsAndActivity(AbstractProjectDeployment deployment, long fromTimestampMs, long toTimestampMs) throws IOException, URISyntaxException, CodedException {
        // A LinkedHashMap keeps the nodes in the order getNodeConnections returned them. An
        // exception on any node leaves the loop, so results already collected for earlier nodes
        // are not returned.
        Map<NodeConnection, List<GenAISavedModelDiagnosticsAndActivityList.Item>> ret = new LinkedHashMap<>();
        for (NodeConnection nodeConnection : getNodeConnections()) {
            // Because deployment.id is passed, getClient builds an overridable proxy-user client
            // for the deployment's target project.
            try (AutomationNodeClient client = getClient(authCtx, deployment.id, nodeConnection, getInfra())) {
                ret.put(nodeConnection, client.listGenAISavedModelsDiagnosticsAndActivity(deployment.getTargetProjectKey(), fromTimestampMs, toTimestampMs).items);
            }
        }
        return ret;
    }

    /**
     * The requests and the 95th percentile latency of one GenAI saved model (agent or retrieval
     * augmented model) of the deployed project over the given period up to now, one series per
     * node of the infra.
     */
    public GenAIDeployedItemMetrics getOperationalMetrics(AbstractProjectDeployment deployment, String itemId, Period period, AgentOperationalMetricsAggregation metricsAggregation) throws IOException, URISyntaxException, CodedException {
        GenAIDeployedItemMetrics ret = new GenAIDeployedItemMetrics();
        ret.itemId = itemId;
        ret.period = period;
        ret.metricsAggregation = metricsAggregation;
        // The range ends now in the system default zone. Subtracting a Period works on the local
        // date-time, so P1D spans 23 or 25 hours when it crosses a daylight-saving change.
        ZonedDateTime to = ZonedDateTime.now();
        long fromTimestampMs = to.minus(period).toInstant().toEpochMilli();
        long toTimestampMs = to.toInstant().toEpochMilli();
        for (NodeConnection nodeConnection : getNodeConnections()) {
            GenAIDeployedItemMetrics.NodeMetricsSeries series = new GenAIDeployedItemMetrics.NodeMetricsSeries();
            // A connection without an automation node id gives a series whose nodeId is null.
            series.nodeId = nodeConnection.automationNodeId;
            try (AutomationNodeClient client = getClient(authCtx, deployment.id, nodeConnection, getInfra())) {
                // The system zone id is sent with the range, so the node buckets the aggregation
                // in the same zone that was used to compute the from and to timestamps.
                for (AgentOperationalMetricsDataPoint point : client.getGenAISavedModelOperationalMetricsSeries(deployment.getTargetProjectKey(), itemId,
                        fromTimestampMs, toTimestampMs, metricsAggregation, ZoneId.systemDefault().getId())) {
                    // Each data point is copied into a MetricsAtTimestamp: callsTotal becomes
                    // requests, and p95LatencyMs becomes latencyP95Ms.
                    GenAIDeployedItemMetrics.MetricsAtTimestamp m = new GenAIDeployedItemMetrics.MetricsAtTimestamp();
                    m.timestamp = point.timestampMs;
                    m.requests = point.callsTotal;
                    m.latencyP95Ms = point.p95LatencyMs;
                    series.metricsAtTimestamps.add(m);
                }
            }
            // A node that returns no points still adds a series, with an empty metricsAtTimestamps
            // list.
            ret.nodeSeries.add(series);
        }
        return ret;
    }

    /**
     * The directory status of the node as " (status)" for an error message, or "" when there is
     * none.
     */
    public static String nodeDirectoryStatusIfAny(NodeConnection nodeConnection) {
        // A status of DOWN gives " (DOWN)", which can be appended directly after a node name. A
        // null status adds nothing.
        return nodeConnection.nodeDirectoryStatus == null ? "" : " (" + nodeConnection.nodeDirectoryStatus + ")";
    }

    @Nonnull
    protected InfoMessages checkInfraStatusOnNode(NodeConnection nodeConnection) {
        InfoMessages messages = new InfoMessages();
        // Start with the basics
        if (!nodeConnection.canOpenClient()) {
            messages.withError(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE,
                String.format("The automation node %s cannot be reached (%s).", nodeConnection.automationNodeId, nodeConnection.nodeDirectoryStatus));
            return messages;
        }
        // The type check uses a plain client with no proxy user, so it does not depend on authCtx.
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeClient(nodeConnection, null, connectTimeout, socketTimeout)) {
            String nodeType = client.getNodeType();
            // The comparison ignores case and treats a null node type as a mismatch, so the
            // warning then reads "of type null".
            if (!StringUtils.equalsIgnoreCase("AUTOMATION", nodeType)) {
                String details;
                if (nodeConnection.automationNodeId == null) {
                    details = "This node is of type " + nodeType + ". Only Automation nodes are supported.";
                } else {
                    details = "The node " + nodeConnection.automationNodeId + " is of type " + nodeType + ". Only Automation nodes are supported.";
                }
                // The wrong type is added with warning severity even though the code constant is
                // an error code, so the infra status can still be read.
                messages.withWarning(DeployerCodes.ERR_PROJECT_DEPLOYER_INFRA_WRONG_TYPE, details);
            }
        } catch (APIError.APIErrorException e) {
            logger.warnV(e, "Failed to get node type on infra %s, node %s", getInfra().id, nodeConnection.url);
            messages.withError(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, getMessageWithCauses(e));
        } catch (Exception e) {
            logger.warnV(e, "Failed to get a response from infra %s, node %s", getInfra().id, nodeConnection.url);
            messages.withError(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR, getMessageWithCauses(e));
        }
        return messages;
    }


    @Nonnull
    @SuppressWarnings("RedundantThrows")
    protected List<String> getProjectKeysOnNode(NodeConnection nodeConnection) throws IOException, CodedException {
        // Same client pattern as getProjectFolderHierarchyOnNode. Failures propagate to the
        // caller.
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, getInfra(), nodeConnection, connectTimeout, socketTimeout)) {
            return client.getProjectKeys();
        }
    }


    @Nullable
    @SuppressWarnings("RedundantThrows")
    protected List<String> listUserLoginsOnNode(NodeConnection nodeConnection) throws IOException, CodedException {
        List<APIUser> apiUsers;
        // Users are listed with a plain client, not a proxy-user client. The client is closed
        // before the list is mapped.
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeClient(nodeConnection, null, connectTimeout, socketTimeout)) {
            apiUsers = client.listUsers();
        }
        // A null list from the node is passed through as null. Otherwise the logins keep the order
        // the node returned them in.
        if (apiUsers == null) {
            return null;
        }
        return apiUsers.stream().map(u -> u.login).collect(Collectors.toList());
    }

    @Nullable
    @SuppressWarnings("RedundantThrows")
    protected List<String> listConnectionsNamesOnNode(NodeConnection nodeConnection, @Nullable String deploymentId) throws IOException, URISyntaxException, CodedException {
        // getClient decides from deploymentId which kind of client is built.
        try (AutomationNodeClient client = getClient(authCtx, deploymentId, nodeConnection, getInfra())) {
            return client.listConnectionsNames();
        }
    }

    @Nonnull
    @SuppressWarnings("RedundantThrows")
    protected List<String> listContainerExecNamesOnNode(NodeConnection nodeConnection, @Nullable String deploymentId) throws IOException, URISyntaxException, CodedException {
        // Same client choice as listConnectionsNamesOnNode, based on whether deploymentId is
        // blank.
        try (AutomationNodeClient client = getClient(authCtx, deploymentId, nodeConnection, getInfra())) {
            return client.listContainerExecNames();
        }
    }

    @Nonnull
    @SuppressWarnings("RedundantThrows")
    private AutomationNodeClient getClient(AuthCtx authCtx, @Nullable String deploymentId, NodeConnection nodeConnection, AbstractProjectDeploymentInfra infra) throws IOException, CodedException {
        // With a non-blank deploymentId, the deployment is loaded to get its target project key,
        // and an overridable proxy-user client is built for that project. A null or blank id gives
        // the plain proxy-user client.
        if (StringUtils.isNotBlank(deploymentId)) {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            ProjectDeploymentsDAO deploymentsDAO = SpringUtils.getBean(ProjectDeploymentsDAO.class);
            AbstractProjectDeployment deployment;
            String targetProjectKey;
            // retrieveOrBeginRead provides a read transaction. The target project key is read
            // inside it, and the transaction closes before the client is built.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                deployment = deploymentsDAO.getMandatory(deploymentId);
                targetProjectKey = deployment.getTargetProjectKey();
            }
            return AutomationNodeClient.automationNodeOverridableProxyUserClient(authCtx, infra, nodeConnection, targetProjectKey, connectTimeout, socketTimeout);
        } else {
            return AutomationNodeClient.automationNodeProxyUserClient(authCtx, infra, nodeConnection, connectTimeout, socketTimeout);
        }
    }


    protected List<SingleNodeProjectDeploymentHeavyStatus> listHeavyStatusOnNode(NodeConnection nodeConnection, List<AbstractProjectDeployment> allDeployments) {
        List<SingleNodeProjectDeploymentHeavyStatus> ret = new ArrayList<>();
        // Group deployments using the same deployment user so we can connect to the infra only once
        Multimap<String, AbstractProjectDeployment> deployAsUserToProjects = HashMultimap.create();

        // When the node cannot be reached, every deployment gets the same NOT_REACHABLE error and
        // no proxy user is resolved.
        if (!nodeConnection.canOpenClient()) {
            String errorMessage = String.format("Automation node (infra id: %s, %s) cannot be reached (%s).", getInfra().id, nodeConnectionUrlAndId(nodeConnection),
                nodeConnection.nodeDirectoryStatus);
            ret.addAll(heavyStatusListWithError(allDeployments, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE, errorMessage));
            return ret;
        }

        for (AbstractProjectDeployment deployment : allDeployments) {
            try {
                // The proxy user is resolved per deployment. A failure affects only that
                // deployment, which gets an INFRA_CONFIG_REQUIRED error status, and the loop goes
                // on with the rest.
                deployAsUserToProjects.put(getInfra().getProxyUserForTargetProject(this.authCtx, deployment.getTargetProjectKey()), deployment);
            } catch (Exception e) {
                final SingleNodeProjectDeploymentHeavyStatus heavyStatus = new SingleNodeProjectDeploymentHeavyStatus(deployment.id, deployment.infraId);
                heavyStatus.setMessageAndHealthWithSeverity(errorV(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_INFRA_CONFIG_REQUIRED, e.getLocalizedMessage()), DeploymentHealth.ERROR);
                ret.add(heavyStatus);
            }
        }

        for (String curUser : deployAsUserToProjects.keySet()) {
            // Call the infra
            final List<AbstractProjectDeployment> deployment = new ArrayList<>(deployAsUserToProjects.get(curUser));
            final List<String> projectKeys = deployment.stream().map(d -> d.getTargetProjectKey()).collect(Collectors.toList());

            try (AutomationNodeClient userClient = AutomationNodeClient.automationNodeProxyUserClient(curUser, nodeConnection, connectTimeout, socketTimeout)) {
                // One remote call covers all of this user's projects. For example, three
                // deployments under two users make two calls. The reply map is keyed by target
                // project key.
                final Map<String, Info> infoMap = userClient.listHeavyStatus(projectKeys).map;
                ret.addAll(createStatusList(infoMap, deployment, nodeConnection));
            } catch (APIError.APIErrorException e) {
                logger.warn(String.format("Automation infra (id: %s, %s) returned an error when trying to list the project status", getInfra().id, nodeConnectionUrlAndId(nodeConnection)), e);
                String errorMessage = String.format("Automation node (infra id: %s, %s) returned an error when trying to retrieve the project status: %s",
                    getInfra().id, nodeConnectionExternalUrlAndId(nodeConnection), getMessageWithCauses(e).replace("%", "%%"));
                ret.addAll(heavyStatusListWithError(deployment, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, errorMessage));
            } catch (Exception e) {
                logger.warn(String.format("Failed to list project status on automation infra (id: %s, %s)", getInfra().id, nodeConnectionUrlAndId(nodeConnection)), e);
                String errorMessage = String.format("Failed to get project status on automation infra (id: %s, %s): %s",
                    getInfra().id, nodeConnectionUrlAndId(nodeConnection), getMessageWithCauses(e).replace("%", "%%"));
                ret.addAll(heavyStatusListWithError(deployment, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR, errorMessage));
            }
        }
        return ret;
    }

    /**
     * Builds exactly one status per deployment and adds it to the list before any check runs. A
     * missing info entry, a node error message or a missing project each end the checks with
     * continue. The later checks can each call setOutOfSync, so several mismatches can add up on
     * the same status.
     */
    private List<SingleNodeProjectDeploymentHeavyStatus> createStatusList(Map<String, Info> infoMap, List<AbstractProjectDeployment> deployments, NodeConnection nodeConnection) {
        final List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusList = new ArrayList<>();
        for (AbstractProjectDeployment deployment : deployments) {
            final SingleNodeProjectDeploymentHeavyStatus heavyStatus = new SingleNodeProjectDeploymentHeavyStatus(deployment.id, deployment.infraId);
            heavyStatusList.add(heavyStatus);
            String projectKey = deployment.getTargetProjectKey();
            Info info = infoMap.get(projectKey);
            // No entry for the project key gives a WARNING rather than an error, since the node
            // may not report in the expected format.
            if (info == null) {
                String message = String.format("Automation infra (id: %s, %s) did not return information on project %s in the expected format. " +
                    "You may need to upgrade your automation node.", getInfra().id, nodeConnectionUrlAndId(nodeConnection), projectKey);
                heavyStatus.setMessageAndHealthWithSeverity(warningV(WARN_DEPLOYER_UNEXPECTED_NON_FATAL_ERROR, message), DeploymentHealth.WARNING);
                continue;
            }
            // An error message reported by the node for this project gives ERROR health. Its
            // percent signs are escaped the same way as in the caller.
            if (isNotBlank(info.errorMessage)) {
                String message = String.format("Automation infra (id: %s, %s) returned an error when trying to list the project status: %s",
                    getInfra().id, nodeConnectionUrlAndId(nodeConnection), info.errorMessage.replace("%", "%%"));
                heavyStatus.setMessageAndHealthWithSeverity(errorV(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, message), DeploymentHealth.ERROR);
                continue;
            }
            // A project the node does not report as existing is marked out of sync with the
            // PROJECT_DOES_NOT_EXIST code. The message notes that it may only be hidden from the
            // proxy user.
            if (!info.projectExists) {
                String message;
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Project %s does not exist on infra %s, or you may not be able to view it",
                        projectKey, deployment.infraId);
                } else {
                    message = String.format("Project %s does not exist on infra %s for node %s, or you may not be able to view it",
                    projectKey, deployment.infraId, nodeConnection.automationNodeId);
                }
                logger.warn(message);
                heavyStatus.setOutOfSync(message, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_DOES_NOT_EXIST);
                continue;
            }
            final String activeBundleId = info.activeBundleId;
            // If no configured bundle, don't create an error, maybe a type of deployment which doesn't need
            // bundles to be configured.
            if (isBlank(deployment.bundleId)) {
                heavyStatus.setMessageAndHealthWithSeverity(InfoMessage.warning(ERR_PROJECT_DEPLOYER_DEPLOYMENT_INCOMPLETE, "Project deployment has no bundle configured"), DeploymentHealth.WARNING);
            } else if (deployment.bundleId.equals(activeBundleId)) { // Bundle is the one expected:
                heavyStatus.setHealthWithSeverity(DeploymentHealth.HEALTHY);
            } else { // Bundle is not the one expected, it's considered out of sync
                final String message;
                String active = activeBundleId == null ? "none currently" : activeBundleId;
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Active bundle (%s) on automation project %s does not match configured bundle (%s)",
                    active, projectKey, deployment.bundleId);
                } else {
                    message = String.format("Active bundle (%s) on automation project %s for node %s does not match configured bundle (%s)",
                    active, projectKey, nodeConnection.automationNodeId, deployment.bundleId);
                }
                logger.warn(message);
                heavyStatus.setOutOfSync(message);
            }
            // Code-env behavior and the remappings are compared only when the node reports
            // isProjectAdmin. isEqualCollection ignores order but counts repeats, so [a,b] matches
            // [b,a] but [a,a] does not match [a].
            if (info.isProjectAdmin) {
                final BundleContainerSettings bundleContainerSettings = deployment.getBundleContainerSettings(getInfra());
                if (!info.codeEnvsBehavior.equals(bundleContainerSettings.codeEnvsBehavior)) {
                    heavyStatus.setOutOfSync("Code environment import behavior on deployed automation project node does not match configured behavior");
                }
                if (!CollectionUtils.isEqualCollection(info.connectionRemappings, bundleContainerSettings.remapping.connections)) {
                    heavyStatus.setOutOfSync("Connection remapping on deployed automation node project does not match configured remapping");
                }
                if (!CollectionUtils.isEqualCollection(info.containerExecRemappings, bundleContainerSettings.remapping.containerExecs)) {
                    heavyStatus.setOutOfSync("Containerized execution remapping on deployed automation node project does not match configured remapping");
                }
            }
            final List<String> mismatchedVariables = new ArrayList<>();
            // Only variables configured on the deployment are checked, and extra variables on the
            // node are ignored. A configured variable that is absent on the node reads as null
            // there and counts as a mismatch.
            for (String variableName : deployment.localVariables.keySet()) {
                if (!deployment.localVariables.get(variableName).equals(info.localVariables.get(variableName))) {
                    mismatchedVariables.add(variableName);
                }
            }

            // Create one health message
            if (!mismatchedVariables.isEmpty()) {
                String message;
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Project local variable%s '%s' on deployed automation node project do%s not match configured variables",
                        mismatchedVariables.size() == 1 ? "" : "s", String.join("', '", mismatchedVariables), mismatchedVariables.size() == 1 ? "es" : "");
                } else {
                    message = String.format("Project local variable%s '%s' on deployed automation node project for node %s do%s not match configured variables",
                        mismatchedVariables.size() == 1 ? "" : "s", String.join("', '", mismatchedVariables), nodeConnection.automationNodeId, mismatchedVariables.size() == 1 ? "es" : "");
                }
                heavyStatus.setOutOfSync(message);
            }

            // An out-of-sync entry is added when the node's trigger-disabling flag differs from
            // the configured one. The message shows both values.
            if (info.disabledAutomaticTriggers != deployment.disableAutomaticTriggers) {
                String message;
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Disabling automatic triggers is set to %s on deployed automation node project while it is configured to be %s",
                        info.disabledAutomaticTriggers, deployment.disableAutomaticTriggers);
                } else {
                    message = String.format("Disabling automatic triggers is set to %s on deployed automation node project for node %s while it is configured to be %s",
                        info.disabledAutomaticTriggers, nodeConnection.automationNodeId, deployment.disableAutomaticTriggers);
                }
                heavyStatus.setOutOfSync(message);
            }

            // Monitoring and name are always copied from the node. The webapp backend list is
            // replaced only when the node returns a non-empty one, so the status's default list
            // stays otherwise.
            heavyStatus.monitoring = info.monitoring;
            heavyStatus.name = info.name;
            if (!info.webappBackendInfoList.isEmpty()) {
                heavyStatus.webappBackendInfoList = info.webappBackendInfoList;
            }
            // Check individually each scenario to indicate more precisely which scenario should be enabled and wasn't
            for (Map.Entry<String, Boolean> e : deployment.scenariosToActivate.entrySet()) {
                String scenarioId = e.getKey();
                Boolean shouldBeActivated = e.getValue();
                // A scenario with a null desired state is not checked.
                if (shouldBeActivated == null) {
                    continue;
                }
                Boolean activeOnAutomation = info.scenarioActiveState.get(scenarioId);
                // A scenario missing on the node only adds an INFO message and does not change
                // health. Every missing scenario gets its own message.
                if (activeOnAutomation == null) {
                    String enabledVerb = shouldBeActivated ? "enabled" : "disabled";
                    String message;
                    if (nodeConnection.automationNodeId == null) {
                        message = String.format("Scenario %s does not exist on automation project %s, whereas configured as %s on deployment %s", scenarioId, projectKey, enabledVerb, deployment.id);
                    } else {
                        message = String.format("Scenario %s does not exist on automation project %s for node %s, whereas configured as %s on deployment %s", scenarioId, projectKey, nodeConnection.automationNodeId, enabledVerb, deployment.id);
                    }
                    heavyStatus.healthMessages.withInfo(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_INCOMPLETE, message);
                    continue;
                }
                // Scenario found and it is not in the expected state
                if (!Objects.equals(activeOnAutomation, shouldBeActivated)) {
                    String message;
                    if (nodeConnection.automationNodeId == null) {
                        message = String.format("Scenario %s is %s on deployed automation project %s  whereas %s as such on deployment %s",
                            scenarioId, (activeOnAutomation ? "" : "not ") + "active", projectKey, (shouldBeActivated ? "" : "not ") + "configured", deployment.id);
                    } else {
                        message = String.format("Scenario %s is %s on deployed automation project %s for node %s  whereas %s as such on deployment %s",
                            scenarioId, (activeOnAutomation ? "" : "not ") + "active", projectKey, nodeConnection.automationNodeId, (shouldBeActivated ? "" : "not ") + "configured", deployment.id);
                    }
                    heavyStatus.setOutOfSync(message);
                    break;
                }
            }
        }
        return heavyStatusList;
    }

    /**
     * Gives every listed deployment its own ERROR status with the same code and message. An empty
     * list gives an empty result.
     */
    private static List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusListWithError(List<AbstractProjectDeployment> deployments, DeployerCodes code, String message) {
        final List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusList = new ArrayList<>();
        for (AbstractProjectDeployment deployment : deployments) {
            final SingleNodeProjectDeploymentHeavyStatus heavyStatus = new SingleNodeProjectDeploymentHeavyStatus(deployment.id, deployment.infraId);
            heavyStatus.setMessageAndHealthWithSeverity(InfoMessage.errorV(code, message), DeploymentHealth.ERROR);
            heavyStatusList.add(heavyStatus);
        }
        return heavyStatusList;
    }

    /**
     * Uses the internal node URL, plus the node id when there is one. For example, it gives "node
     * URL: u" or "node URL: u, node ID: n".
     */
    private String nodeConnectionUrlAndId(NodeConnection nodeConnection) {
        return nodeConnection.automationNodeId == null ?
            format("node URL: %s", nodeConnection.url) :
            format("node URL: %s, node ID: %s", nodeConnection.url, nodeConnection.automationNodeId);
    }

    /**
     * Uses the external URL, which appears in the user-facing message when the node returns an API
     * error. The matching log line uses the internal URL.
     */
    private String nodeConnectionExternalUrlAndId(NodeConnection nodeConnection) {
        return nodeConnection.automationNodeId == null ?
            format("URL: %s", nodeConnection.externalUrl) :
            format("URL: %s, node ID: %s", nodeConnection.externalUrl, nodeConnection.automationNodeId);
    }

}
