/*
 * Provides the per-node calls to automation nodes that infra managers build on, and leaves the
 * infra-wide operations abstract. Each helper opens its own AutomationNodeClient in
 * try-with-resources with the shared connect and socket timeouts, and closes it after its request.
 * The client is either a proxy-user client built from the auth context and the infra, or a plain
 * client with no user. The heaviest path is listHeavyStatusOnNode: it groups deployments by proxy
 * user, makes one status request per user, and passes the returned per-project info to
 * createStatusList, which compares it with each deployment's configuration. The status and check
 * helpers turn caught failures into error statuses or messages, while the plain fetch helpers let
 * IOException propagate.
 */
package com.daltetra.dip.apideployer.infra;

import static com.daltetra.dip.apideployer.DeployerCodes.*;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus.Info;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for managing an infra made of automation nodes.
 * It holds the per-node calls that infra managers share, whether the infra has a single node or several.
 */
public abstract class AbstractAutomationNodeInfraManager {

    /**
     * Stores the auth context and the two timeouts, which are passed unchanged to every client
     * that the per-node helpers create.
     */
    protected AbstractAutomationNodeInfraManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
        this.authCtx = authCtx;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    /**
     * Supplies the infra used by the helpers below: its id appears in log and status messages, and
     * it is passed to the proxy-user client factories and to getProxyUserForTargetProject.
     */
    @Nonnull
    public abstract AbstractProjectDeploymentInfra getInfra();

    @Nullable
    public abstract ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy() throws IOException;

    @Nonnull
    public abstract InfoMessage.InfoMessages checkInfraStatus();

    @Nonnull
    public abstract List<? extends AbstractProjectDeploymentHeavyStatus> listHeavyStatus(List<AbstractProjectDeployment> allDeployments);

    @Nonnull
    public abstract List<String> getProjectKeys() throws IOException;

    /**
     * Could return null.
     */
    @Nullable
    public abstract List<String> listUserLogins() throws IOException;

    @Nullable
    public abstract List<String> listConnectionsNames(@Nullable String deploymentId) throws IOException, URISyntaxException;

    /**
     * Returns the connections to the nodes of the infra.
     */
    @Nonnull
    public abstract List<NodeConnection> getNodeConnections();

    /**
     * Opens connections to the nodes so that multiple calls can be made on them.
     */
    public abstract void openAutomationNodeClientConnections();

    /**
     * Closes the connections to the nodes.
     * See {@link #openAutomationNodeClientConnections()} for more info.
     */
    public abstract void closeAutomationNodeClientConnections();

    /**
     * Calls the node defined by the connection info to get the project hierarchy.
     */
    @Nullable
    protected ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchyOnNode(NodeConnection nodeConnection) throws IOException {
        // The proxy-user client acts for the user resolved from authCtx and the infra, so the
        // hierarchy returned is the one that user can see on the node.
        try(AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, getInfra(), nodeConnection, connectTimeout, socketTimeout)) {
            return client.getProjectFolderHierarchy();
        }
    }

    /**
     * Calls the node defined by the connection info to check the Automation node type.
     */
    @Nonnull
    protected InfoMessage.InfoMessages checkInfraStatusOnNode(NodeConnection nodeConnection) {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Uses a plain client with no user, because only the node type is requested.
        try(AutomationNodeClient client = new AutomationNodeClient(nodeConnection, null, connectTimeout, socketTimeout)) {
            String nodeType = client.getNodeType();
            // The comparison ignores case, so "automation" and "Automation" pass as well. Any
            // other value adds a warning but no error, so the caller still receives messages that
            // it can inspect.
            if (!StringUtils.equalsIgnoreCase("AUTOMATION", nodeType)) {
                String details;
                // A connection without an automationNodeId is described as "this node"; otherwise
                // the message names the node id.
                if (nodeConnection.automationNodeId == null) {
                     details = "This node is of type " + nodeType + ". Only Automation nodes are supported.";
                } else {
                    details = "The node " +  nodeConnection.automationNodeId + " is of type " + nodeType + ". Only Automation nodes are supported.";
                }
                messages.withWarning(ERR_PROJECT_DEPLOYER_INFRA_WRONG_TYPE, details);
            }
        } catch (APIError.APIErrorException e) {
            logger.warnV(e, "Failed to get node type on infra %s, node %s", getInfra().id, nodeConnection.url);
            messages.withError(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            logger.warnV(e, "Failed to get a response from infra %s, node %s", getInfra().id, nodeConnection.url);
            messages.withError(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR, ExceptionUtils.getMessageWithCauses(e));
        }
        return messages;
    }

    /**
     * Calls the node defined by the connection info to get the project keys.
     */
    @Nonnull
    protected List<String> getProjectKeysOnNode(NodeConnection nodeConnection) throws IOException {
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, getInfra(), nodeConnection, connectTimeout, socketTimeout)) {
            return client.getProjectKeys();
        }
    }

    /**
     * Returns the logins of the users listed by the node, in the client's order, or null when the
     * client returned no list.
     */
    @Nullable
    protected List<String> listUserLoginsOnNode(NodeConnection nodeConnection) throws IOException {
        try(AutomationNodeClient client = new AutomationNodeClient(nodeConnection, null, connectTimeout, socketTimeout)) {
            List<UsersService.APIUser> apiUsers = client.listUsers();
            if (apiUsers != null) {
                return apiUsers.stream().map(apiUser -> apiUser.login).collect(Collectors.toList());
            }
            return null;
        }
    }

    @Nullable
    protected List<String> listConnectionsNamesOnNode(NodeConnection nodeConnection, @Nullable String deploymentId) throws IOException, URISyntaxException {
        // The client factory chosen in getClient depends on whether a deployment id is given.
        try(AutomationNodeClient client = getClient(authCtx, deploymentId, nodeConnection, getInfra())) {
            return client.listConnectionsNames();
        }
    }

    /**
     * Builds a proxy-user client whose proxy user can depend on the deployment's target project
     * when a deployment id is given, and the default proxy-user client otherwise.
     */
    @Nonnull
    private AutomationNodeClient getClient(AuthCtx authCtx, @Nullable String deploymentId, NodeConnection nodeConnection,
                                           AbstractProjectDeploymentInfra infra) throws IOException {
        // A null, empty or whitespace-only deployment id falls through to the default proxy-user
        // client.
        if(StringUtils.isNotBlank(deploymentId)) {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            ProjectDeploymentsDAO deploymentsDAO = SpringUtils.getBean(ProjectDeploymentsDAO.class);
            String targetProjectKey;
            // Reads the deployment inside a read transaction that is reused if one is already open
            // or begun otherwise. The transaction is closed before the client is created, so no
            // network call happens while it is held.
            try(Transaction ignored = transactionService.retrieveOrBeginRead()) {
                AbstractProjectDeployment deployment = deploymentsDAO.getMandatory(deploymentId);
                targetProjectKey = deployment.getTargetProjectKey();
            }
            return AutomationNodeClient.automationNodeOverridableProxyUserClient(authCtx, infra, nodeConnection, targetProjectKey,
                    connectTimeout, socketTimeout);
        } else {
            return AutomationNodeClient.automationNodeProxyUserClient(authCtx, infra, nodeConnection, connectTimeout, socketTimeout);
        }
    }

    /**
     * Builds one status per deployment and never drops one. A deployment whose proxy user cannot
     * be resolved gets an ERROR status. The rest are grouped by proxy user, so the node is called
     * once per distinct user rather than once per deployment. The result lists the resolution
     * errors first, followed by the groups in the multimap's key order.
     */
    protected List<SingleNodeProjectDeploymentHeavyStatus> listHeavyStatusOnNode(NodeConnection nodeConnection, List<AbstractProjectDeployment> allDeployments) {
        List<SingleNodeProjectDeploymentHeavyStatus> ret = new ArrayList<>();
        // HashMultimap keeps each user-to-deployment pair once and gives no ordering. For example,
        // three deployments whose targets resolve to users a, a and b lead to two requests: one
        // for two project keys and one for a single key.
        Multimap<String, AbstractProjectDeployment> deployAsUserToProjects = HashMultimap.create();
        for(AbstractProjectDeployment deployment : allDeployments) {
            try {
                deployAsUserToProjects.put(getInfra().getProxyUserForTargetProject(authCtx, deployment.getTargetProjectKey()), deployment);
            } catch (Exception e) {
                SingleNodeProjectDeploymentHeavyStatus heavyStatus = new SingleNodeProjectDeploymentHeavyStatus(deployment.id, deployment.infraId);
                heavyStatus.setMessageAndHealthWithSeverity(InfoMessage.errorV(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_INFRA_CONFIG_REQUIRED, e.getLocalizedMessage()),
                        DeploymentHealth.ERROR);
                ret.add(heavyStatus);
            }
        }

        for(String curUser : deployAsUserToProjects.keySet()) {
            // Copies the group into a list so that the same deployments are used both to build the
            // key list and to build the statuses from the response.
            List<AbstractProjectDeployment> deployment = new ArrayList<>(deployAsUserToProjects.get(curUser));
            List<String> projectKeys = deployment.stream().map(d -> d.getTargetProjectKey()).collect(Collectors.toList());
            // The client acts as curUser directly, so the node reports only what that proxy user
            // can see for these projects.
            try (AutomationNodeClient userClient = AutomationNodeClient.automationNodeProxyUserClient(curUser, nodeConnection, connectTimeout, socketTimeout)) {
                Map<String, AbstractProjectDeploymentHeavyStatus.Info> infoMap = userClient.listHeavyStatus(projectKeys).map;
                ret.addAll(createStatusList(infoMap, deployment, nodeConnection));
            } catch (APIError.APIErrorException e) {
                logger.warn(String.format("Automation infra (id: %s, %s) returned an error when trying to list the project status",
                        getInfra().id, nodeConnectionUrlAndId(nodeConnection)), e);
                // This user-facing message shows the node's external URL, while the log line above
                // uses the internal one. Percent signs in the cause text are doubled so that the
                // message can serve as a format pattern without them being read as specifiers.
                String errorMessage = String.format("Automation node (infra id: %s, %s) returned an error when trying to retrieve the project status: %s",
                        getInfra().id, nodeConnectionExternalUrlAndId(nodeConnection), ExceptionUtils.getMessageWithCauses(e).replace("%", "%%"));
                ret.addAll(heavyStatusListWithError(deployment, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, errorMessage));
            } catch (IOException e) {
                logger.warn(String.format("Failed to list project status on automation infra (id: %s, %s)",
                        getInfra().id, nodeConnectionUrlAndId(nodeConnection)), e);
                String errorMessage = String.format("Failed to get project status on automation infra (id: %s, %s): %s",
                        getInfra().id, nodeConnectionUrlAndId(nodeConnection), ExceptionUtils.getMessageWithCauses(e).replace("%", "%%"));
                ret.addAll(heavyStatusListWithError(deployment, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR, errorMessage));
            }
        }

        return ret;
    }

    // helper for listHeavyStatusOnNode
    private List<SingleNodeProjectDeploymentHeavyStatus> createStatusList(Map<String, Info> infoMap, List<AbstractProjectDeployment> deployments, NodeConnection nodeConnection) {
        List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusList = new ArrayList<>();

        for (AbstractProjectDeployment deployment : deployments) {
            SingleNodeProjectDeploymentHeavyStatus heavyStatus = new SingleNodeProjectDeploymentHeavyStatus(deployment.id, deployment.infraId);
            // The status is added to the list before it is filled in, so the early continue
            // statements still leave it in the result.
            heavyStatusList.add(heavyStatus);
            String projectKey = deployment.getTargetProjectKey();
            // The info is looked up by the deployment's target project key, which is the key the
            // request was made with.
            Info info = infoMap.get(projectKey);

            // An error reported by the node for this project marks the deployment as ERROR and
            // skips every comparison.
            if (StringUtils.isNotBlank(info.errorMessage)) {
                String message = String.format("Automation infra (id: %s, %s) returned an error when trying to list the project status: %s",
                        getInfra().id, nodeConnectionUrlAndId(nodeConnection), info.errorMessage.replace("%", "%%"));
                heavyStatus.setMessageAndHealthWithSeverity(InfoMessage.errorV(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, message), DeploymentHealth.ERROR);
                continue;
            }

            // A missing project and a project the proxy user cannot view look the same here, which
            // is why the message names both possibilities.
            if (!info.projectExists) {
                String message;
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Project %s does not exist on infra %s, or you may not be able to view it", projectKey, deployment.infraId);
                } else {
                    message = String.format("Project %s does not exist on infra %s for node %s, or you may not be able to view it", projectKey, deployment.infraId, nodeConnection.automationNodeId);
                }
                logger.warn(message);
                heavyStatus.setOutOfSync(message, ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_DOES_NOT_EXIST);
                continue;
            }

            String activeBundleId = info.activeBundleId;
            // A blank configured bundle gives a WARNING, an exact match gives HEALTHY, and any
            // other case is out of sync. For example, a configured bundle "v2" with nothing active
            // gives "Active bundle (none currently) ... does not match configured bundle (v2)".
            if (StringUtils.isBlank(deployment.bundleId)) {
                heavyStatus.setMessageAndHealthWithSeverity(
                    InfoMessage.warning(DeployerCodes.ERR_PROJECT_DEPLOYER_DEPLOYMENT_INCOMPLETE, "Project deployment has no bundle configured"),
                    DeploymentHealth.WARNING);
            } else if (deployment.bundleId.equals(activeBundleId)) {
                heavyStatus.setHealthWithSeverity(DeploymentHealth.HEALTHY);
            } else {
                activeBundleId = activeBundleId == null ? "none currently" : activeBundleId;
                String message;
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Active bundle (%s) on automation project %s does not match configured bundle (%s)", activeBundleId, projectKey, deployment.bundleId);
                } else {
                    message = String.format("Active bundle (%s) on automation project %s for node %s does not match configured bundle (%s)",
                            activeBundleId, projectKey, nodeConnection.automationNodeId, deployment.bundleId);
                }
                logger.warn(message);
                heavyStatus.setOutOfSync(message);
            }

            // mark as out of sync if the code envs behavior doesn't match
            if (info.isProjectAdmin) {
                if (!info.codeEnvsBehavior.equals(deployment.bundleContainerSettings.codeEnvsBehavior)) {
                    heavyStatus.setOutOfSync("Code environment import behavior on deployed automation project node does not match configured behavior");
                }

                // mark as out of sync if the automation project's connection remapping doesn't match what's configured in the deployment
                if (!info.connectionRemappings.equals(deployment.bundleContainerSettings.remapping.connections)) {
                    heavyStatus.setOutOfSync("Connection remapping on deployed automation node project does not match configured remapping");
                }
            } else {
                heavyStatus.healthMessages.withInfo(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR,
                        "The connection remapping and code env import behavior settings on the automation node project could not be checked, " +
                                "so they might not match the ones configured on the Deployer (you must have admin permissions on the automation node project to perform this check)");
            }

            // Compare local variables between node project and configured project
            List<String> mismatchedVariables = new ArrayList<>();
            // Only variables configured on the deployment are compared: extra variables on the
            // node are ignored. A configured variable that is missing on the node compares against
            // null and counts as a mismatch.
            for (String variableName : deployment.localVariables.keySet()) {
                if (!deployment.localVariables.get(variableName).equals(info.localVariables.get(variableName))) {
                    mismatchedVariables.add(variableName);
                }
            }

            if (!mismatchedVariables.isEmpty()) {
                String message;
                // The suffixes make the message agree with the count. For example, ["a"] gives
                // "variable 'a' ... does not match", and ["a", "b"] gives "variables 'a', 'b' ...
                // do not match".
                if (nodeConnection.automationNodeId == null) {
                    message = String.format("Project local variable%s '%s' on deployed automation node project do%s not match configured variables",
                        mismatchedVariables.size() == 1 ? "" : "s",
                        String.join("', '", mismatchedVariables),
                        mismatchedVariables.size() == 1 ? "es" : "");
                } else {
                    message = String.format("Project local variable%s '%s' on deployed automation node project for node %s do%s not match configured variables",
                            mismatchedVariables.size() == 1 ? "" : "s",
                            String.join("', '", mismatchedVariables),
                            nodeConnection.automationNodeId,
                            mismatchedVariables.size() == 1 ? "es" : "");
                }
                heavyStatus.setOutOfSync(message);
            }

            // A configured trigger setting that differs from the node's value marks the deployment
            // out of sync. The message shows the node's value first and the configured value
            // second.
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

            // Monitoring data and the project name are copied from the node as reported, whatever
            // the result of the checks above.
            heavyStatus.monitoring = info.monitoring;

            heavyStatus.name = info.name;

            // An empty backend list is not copied, so the status keeps whatever value it was
            // constructed with.
            if (!info.webappBackendInfoList.isEmpty()) {
                heavyStatus.webappBackendInfoList = info.webappBackendInfoList;
            }

            for (Map.Entry<String, Boolean> e : deployment.scenariosToActivate.entrySet()) {
                String scenarioId = e.getKey();
                Boolean shouldBeActivated = e.getValue();

                // A null entry means that no activation state is configured for this scenario, so
                // it is not checked.
                if (shouldBeActivated == null)
                    continue;

                Boolean activeOnAutomation = info.scenarioActiveState.get(scenarioId);
                // A scenario that is configured but absent on the node only adds an info message
                // and does not mark the deployment out of sync. The loop then goes on to the next
                // scenario.
                if (activeOnAutomation == null) {
                    String enabledVerb = shouldBeActivated ? "enabled" : "disabled";
                    String message;
                    if (nodeConnection.automationNodeId == null) {
                        message = String.format("Scenario %s does not exist on automation project %s, whereas configured as %s on deployment %s",
                                scenarioId, projectKey, enabledVerb, deployment.id);
                    } else {
                        message = String.format("Scenario %s does not exist on automation project %s for node %s, whereas configured as %s on deployment %s",
                                scenarioId, projectKey, nodeConnection.automationNodeId, enabledVerb, deployment.id);
                    }
                    heavyStatus.healthMessages.withInfo(ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_INCOMPLETE, message);

                } else if (!Objects.equals(activeOnAutomation, shouldBeActivated)) {
                    String message;
                    if (nodeConnection.automationNodeId == null) {
                        message = String.format("Scenario %s is %s on deployed automation project %s  whereas %s as such on deployment %s",
                                scenarioId, (activeOnAutomation?"":"not ") + "active", projectKey, (shouldBeActivated?"":"not ")+"configured", deployment.id);
                    } else {
                        message = String.format("Scenario %s is %s on deployed automation project %s for node %s  whereas %s as such on deployment %s",
                                scenarioId, (activeOnAutomation?"":"not ") + "active", projectKey, nodeConnection.automationNodeId, (shouldBeActivated?"":"not ")+"configured", deployment.id);
                    }
                    heavyStatus.setOutOfSync(message);
                    // After the first scenario whose state differs, the loop stops, so only that
                    // scenario is reported and the remaining ones are not checked.
                    break;
                }
            }
        }

        return heavyStatusList;
    }

    // helper for listHeavyStatusOnNode
    private static List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusListWithError(List<AbstractProjectDeployment> deployments, DeployerCodes code, String message) {
        List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusList = new ArrayList<>();
        for (AbstractProjectDeployment deployment : deployments) {
            SingleNodeProjectDeploymentHeavyStatus heavyStatus = new SingleNodeProjectDeploymentHeavyStatus(deployment.id, deployment.infraId);
            heavyStatus.setMessageAndHealthWithSeverity(InfoMessage.errorV(code, message), DeploymentHealth.ERROR);
            heavyStatusList.add(heavyStatus);
        }
        return heavyStatusList;
    }

    /**
     * Describes the node by its internal URL, and adds the node id when the connection has one. It
     * is used in log lines and in most status messages.
     */
    private String nodeConnectionUrlAndId(NodeConnection nodeConnection) {
        if (nodeConnection.automationNodeId == null) {
            return String.format("node URL: %s", nodeConnection.url);
        } else {
            return String.format("node URL: %s, node ID: %s", nodeConnection.url, nodeConnection.automationNodeId);
        }
    }

    /**
     * Same shape as nodeConnectionUrlAndId, but built from the external URL. It is used for the
     * remote-error status message shown to users.
     */
    private String nodeConnectionExternalUrlAndId(NodeConnection nodeConnection) {
        if (nodeConnection.automationNodeId == null) {
            return String.format("URL: %s", nodeConnection.externalUrl);
        } else {
            return String.format("URL: %s, node ID: %s", nodeConnection.externalUrl, nodeConnection.automationNodeId);
        }
    }

    /**
     * Used for every proxy-user client and for resolving proxy users for target projects.
     */
    final AuthCtx authCtx;
    /**
     * Both timeouts are passed unchanged to every AutomationNodeClient created here.
     */
    final int connectTimeout;
    final int socketTimeout;
    /**
     * Shared by all instances, so all infra managers log under the same category name.
     */
    static final DKULogger logger = DKULogger.getLogger("dku.projectdeployer.infras.manager");
}
