/*
 * Manages a project-deployment infrastructure made of several automation nodes and presents them
 * as one, by running each per-node query from the base manager on every node connection and
 * combining the answers. Status and messages are merged across nodes, project keys are united, and
 * user logins, connection names and container exec names are cut down to the values every node
 * reports. Creating a personal API key opens one client per node, checks the user on every node,
 * then creates the same secret on each node and closes the clients at the end. The map of open
 * clients is shared state, filled by the open call and emptied by the close call.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.MultiNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dss.shadelib.org.apache.http.conn.HttpHostConnectException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Each aggregate method walks nodeConnections in list order; an empty list gives an empty or
 * neutral answer rather than an error.
 */
public class MultiAutomationNodeInfraManager extends AbstractAutomationNodeInfraManager {

    final @NonNull MultiAutomationNodeInfra infra;

    /**
     * Taken once from the infra at construction, so later changes to the infra's connection list
     * are seen only if the infra hands back the same list object.
     */
    public final @NonNull List<NodeConnection> nodeConnections;

    /**
     * Filled by openAutomationNodeClientConnections. A node whose client failed to open has no
     * entry. Closing the clients removes their entries.
     */
    Map<NodeConnection, AutomationNodeClient> automationNodeClients = new HashMap<>();

    public MultiAutomationNodeInfraManager(AuthCtx authCtx, @NonNull MultiAutomationNodeInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.infra = infra;
        this.nodeConnections = infra.getConnectionInfos();
    }

    @Override
    public @NonNull AbstractProjectDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    public ProjectFoldersService.@Nullable ProjectFolderSummary getProjectFolderHierarchy() {
        return new ProjectFoldersService.ProjectFolderSummary();
    }

    @Override
    public InfoMessage.@NonNull InfoMessages checkInfraStatus() {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Messages from every node are merged into one collection, so one failing node adds its
        // messages without hiding those of the others.
        for (NodeConnection nodeConnection : nodeConnections) {
            messages.mergeFrom(checkInfraStatusOnNode(nodeConnection));
        }
        return messages;
    }

    @Override
    public @NonNull List<MultiNodeProjectDeploymentHeavyStatus> listHeavyStatus(List<AbstractProjectDeployment> allDeployments) {
        // Keyed by deployment id, so the per-node statuses of one deployment all fold into a
        // single multi-node status.
        Map<String,MultiNodeProjectDeploymentHeavyStatus> heavyStatuses = new HashMap<>();

        // With no nodes, nothing can be queried, so each known deployment is reported HEALTHY with
        // an empty per-node map instead of being left out.
        if (nodeConnections.isEmpty()) {
            return allDeployments.stream()
                    .map(d -> {
                        MultiNodeProjectDeploymentHeavyStatus status = new MultiNodeProjectDeploymentHeavyStatus(d.id, infra.id);
                        status.setHealthWithSeverity(DeploymentHealth.HEALTHY);
                        return status;
                    }).collect(Collectors.toUnmodifiableList());
        }

        for (NodeConnection nodeConnection: nodeConnections) {
            List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusesOnNode = listHeavyStatusOnNode(nodeConnection, allDeployments);
            for (SingleNodeProjectDeploymentHeavyStatus heavyStatusOnNode: heavyStatusesOnNode) {
                // The first node that reports a deployment creates its combined entry; later nodes
                // merge into it.
                MultiNodeProjectDeploymentHeavyStatus heavyStatus = heavyStatuses.get(heavyStatusOnNode.deploymentId);
                if (heavyStatus == null) {
                    heavyStatus = new MultiNodeProjectDeploymentHeavyStatus(heavyStatusOnNode.deploymentId, heavyStatusOnNode.infraId);
                    heavyStatuses.put(heavyStatusOnNode.deploymentId, heavyStatus);
                }

                // Health is merged by severity, so the combined health reflects the most severe
                // health any node reported for that deployment.
                heavyStatus.mergeMessagesAndHealthWithSeverity(heavyStatusOnNode.healthMessages, heavyStatusOnNode.getHealth());
                // Keyed by automation node id; a second connection with the same id would replace
                // the first entry.
                heavyStatus.heavyStatusPerNode.put(nodeConnection.automationNodeId, heavyStatusOnNode);

                // The first non-blank name seen across nodes wins; later names are ignored.
                if (StringUtils.isBlank(heavyStatus.name) && StringUtils.isNotBlank(heavyStatusOnNode.name)) {
                    heavyStatus.name = heavyStatusOnNode.name;
                }

                // The first node with monitoring data seeds the combined value from copy(), and
                // every later node's monitoring is merged into that seed.
                if(heavyStatus.monitoring == null && heavyStatusOnNode.monitoring != null) {
                    heavyStatus.monitoring = heavyStatusOnNode.monitoring.copy();
                } else {
                    if(heavyStatusOnNode.monitoring != null) {
                        heavyStatus.monitoring.mergeFrom(heavyStatusOnNode.monitoring);
                    }
                }
            }

        }

        // Order comes from the HashMap and is unspecified; deployments that no node reported do
        // not appear.
        return new ArrayList<>(heavyStatuses.values());
    }

    @Override
    public @NonNull List<String> getProjectKeys() throws IOException, CodedException {
        // A set drops keys that more than one node reports; the returned list has no fixed order.
        Set<String> allProjectKeys = new HashSet<>();
        for (NodeConnection nodeConnection : nodeConnections) {
            allProjectKeys.addAll(this.getProjectKeysOnNode(nodeConnection));
        }

        return new ArrayList<>(allProjectKeys);
    }

    @Override
    public @Nullable List<String> listUserLogins() throws IOException, CodedException{
        // Stays null until some node returns a list; a node returning null adds no restriction,
        // and if every node returns null, or there are no nodes, the result is null.
        List<String> allUserLogins = null;
        for (NodeConnection nodeConnection : nodeConnections) {
            List<String> userLoginsOnNode = this.listUserLoginsOnNode(nodeConnection);
            // The first non-null list becomes the baseline and later lists narrow it, e.g. [a, b,
            // c] then [b, c, d] gives [b, c].
            if(allUserLogins == null)
                allUserLogins = userLoginsOnNode;
            else if (userLoginsOnNode != null){
                //If infra has multiple nodes, we only list the common users accross all infra nodes
                allUserLogins = allUserLogins.stream().filter(userLoginsOnNode::contains).collect(Collectors.toList());
            }
        }
        return allUserLogins;
    }

    @Override
    public @Nullable List<String> listConnectionsNames(@Nullable String deploymentId) throws IOException, URISyntaxException, CodedException {
        // Same rule as for user logins: null answers are skipped, the first list is the baseline,
        // each later list keeps only shared names.
        List<String> allConnectionNames = null;
        for (NodeConnection nodeConnection : nodeConnections) {
            List<String> connectionsNamesOnNode = this.listConnectionsNamesOnNode(nodeConnection, deploymentId);
            if(allConnectionNames == null)
                allConnectionNames = connectionsNamesOnNode;
            else if (connectionsNamesOnNode != null){
                //If infra has multiple nodes, we only list the common connections accross all infra nodes
                allConnectionNames = allConnectionNames.stream().filter(connectionsNamesOnNode::contains).collect(Collectors.toList());
            }
        }
        return allConnectionNames;
    }

    @Override
    public @NonNull List<String> listContainerExecNames(@Nullable String deploymentId) throws RuntimeException {
        //If infra has multiple nodes, we only list the common container exec accross all infra nodes
        return nodeConnections.stream().map(nc -> {
                                // The lambda cannot throw checked exceptions, so the first node
                                // error is rethrown wrapped in a RuntimeException and stops the
                                // whole call.
                                try {
                                    return this.listContainerExecNamesOnNode(nc, deploymentId);
                                } catch (IOException | URISyntaxException | CodedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        )
                        .reduce((list1, list2) -> {
                            List<String> intersection = new ArrayList<>(list1);
                            intersection.retainAll(list2);
                            return intersection;
                        })
                .orElse(List.of());
    }

    /**
     * Result of a multi-node key creation: the user the key is for, the shared secret, per-node
     * key ids, and the nodes where the user is missing or disabled.
     */
    public static class PersonalPublicAPIKeyOnAllNodes {
        public final String user;
        public String secret;
        public String error;
        /**
         * Were the key successfully created on all target nodes with the same value
         */
        public boolean createdOnAllNodes = false;
        public List<NodeInfoAndKey> nodesAndKeys = new ArrayList<>();
        public List<NonExistingUserOnNodeInfo> nodesWhereUserDoesNotExist = new ArrayList<>();
        public List<DisabledUserOnNodeInfo> nodesWhereUserIsDisabled = new ArrayList<>();

        public static class NodeInfoAndKey {
            String automationNodeId;
            String url;
            String keyId;
        }

        /**
         * A non-blank forUser means the key is made for that user; otherwise it is made for the
         * requesting user.
         */
        public PersonalPublicAPIKeyOnAllNodes(AuthCtx requestingUser, @Nullable String forUser) {
            if (StringUtils.isNotBlank(forUser)) {
                user = forUser;
            } else {
                user = requestingUser.getIdentifier();
            }
        }

        public void addNodeAndKeyId(String automationNodeId, String url, String keyId) {
            NodeInfoAndKey nodeInfoAndKey = new NodeInfoAndKey();
            nodeInfoAndKey.automationNodeId = automationNodeId;
            nodeInfoAndKey.url = url;
            nodeInfoAndKey.keyId = keyId;
            nodesAndKeys.add(nodeInfoAndKey);
        }

        public static class NonExistingUserOnNodeInfo {
            String id;
            String url;
            boolean provisioningAtLogin;
        }

        public static class DisabledUserOnNodeInfo {
            String id;
            String url;
        }
    }

    /**
     * Runs in three phases: open clients, check the user on every node and fail before any
     * creation if one node cannot be reached, then create the key node by node, stopping at the
     * first failure. Missing users, an empty infra and creation failures come back in the result's
     * error and lists; unreachable nodes and connection errors during the user check are thrown as
     * CodedException.
     */
    public PersonalPublicAPIKeyOnAllNodes createPersonalAPIKey(AuthCtx requestingUser, String label, String description, @Nullable String forUser) throws CodedException {
        logger.infoV("Creating a personal API key for user %s with the same secret on all automation nodes of infra %s", requestingUser.getIdentifier(), infra.id);

        PersonalPublicAPIKeyOnAllNodes personalPublicAPIKeyOnAllNodes = new PersonalPublicAPIKeyOnAllNodes(requestingUser, forUser);

        //The new API key that will be created on all nodes of this infra
        PersonalPublicAPIKey key = new PersonalPublicAPIKey();
        key.label = label;
        key.description = description;
        key.user = personalPublicAPIKeyOnAllNodes.user;
        // The secret is generated once and sent to every node, so one secret works against every
        // node of the infra.
        key.key = ApiKeyUtils.generateApiKeySecret();

        // Called before the try, so the finally block always has clients to close, even on an
        // early return.
        this.openAutomationNodeClientConnections();

        try {
            if (nodeConnections.isEmpty()) {
                personalPublicAPIKeyOnAllNodes.error = String.format("The infra %s has no automation node. The key has not been created on any automation node", infra.id);
                return personalPublicAPIKeyOnAllNodes;
            }

            for (NodeConnection nodeConnection : nodeConnections) {
                // An unreachable node aborts the whole call before any key exists, keeping
                // creation all-or-nothing at this stage.
                if (!nodeConnection.canOpenClient()) {
                    logger.errorV("The automation node %s cannot be reached%s", nodeConnection.automationNodeId, nodeDirectoryStatusIfAny(nodeConnection));
                    throw new CodedException(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE, String.format("The automation node %s cannot be reached%s", nodeConnection.automationNodeId, nodeDirectoryStatusIfAny(nodeConnection)));
                }

                AutomationNodeClient automationNodeClient = this.getAutomationNodeClientOrNull(nodeConnection);
                // A node that passed canOpenClient but whose client failed to open reaches this
                // check and throws IllegalStateException.
                if (automationNodeClient == null){
                    throw new IllegalStateException("The automation node client should not be null");
                }

                // Before creating the api key check if the user exists on all nodes of this infra.
                // If not creating the api key with the auth service is useless and the api key would be created only on some nodes.
                try {
                    // Each node is only asked about the user here; findings are collected so every
                    // node is checked before deciding.
                    UserAuthenticationService.UserAuthInfo user = automationNodeClient.userExists(key.user);
                    if (!user.exists) {
                        PersonalPublicAPIKeyOnAllNodes.NonExistingUserOnNodeInfo info = new PersonalPublicAPIKeyOnAllNodes.NonExistingUserOnNodeInfo();
                        info.id = automationNodeClient.automationNodeId;
                        info.url = automationNodeClient.externalUrl;
                        info.provisioningAtLogin = user.provisioningAtLogin;
                        personalPublicAPIKeyOnAllNodes.nodesWhereUserDoesNotExist.add(info);
                    } else if (!user.enabled) {
                        PersonalPublicAPIKeyOnAllNodes.DisabledUserOnNodeInfo info = new PersonalPublicAPIKeyOnAllNodes.DisabledUserOnNodeInfo();
                        info.id = automationNodeClient.automationNodeId;
                        info.url = automationNodeClient.externalUrl;
                        personalPublicAPIKeyOnAllNodes.nodesWhereUserIsDisabled.add(info);
                    }
                } catch (HttpHostConnectException e) {
                    logger.errorV(e, "Unable to connect to automation node id %s", automationNodeClient.automationNodeId);
                    throw new CodedException(DeployerCodes.ERR_DEPLOYER_PERSONAL_API_KEY_CREATION, String.format("Unable to connect to automation node id %s: %s", automationNodeClient.automationNodeId, e.getMessage()));
                } catch (IOException e) {
                    logger.errorV(e, "An unexpected error occurred while checking user details on automation node id %s", automationNodeClient.automationNodeId);
                    throw new CodedException(DeployerCodes.ERR_DEPLOYER_PERSONAL_API_KEY_CREATION, String.format("An unexpected error occurred while checking user details on automation node id %s: %s", automationNodeClient.automationNodeId, e.getMessage()));
                }
            }

            // The api key will be created only if the user exists on all nodes
            if (!personalPublicAPIKeyOnAllNodes.nodesWhereUserDoesNotExist.isEmpty()) {
                String missingNodes = personalPublicAPIKeyOnAllNodes.nodesWhereUserDoesNotExist.stream().map(n -> n.id).collect(Collectors.joining(", "));
                logger.errorV("The user %s requested the creation of a personal API key%s on the multi automation node infra %s, but does not exist on automation node ids %s", requestingUser.getIdentifier(), StringUtils.isNotBlank(forUser) ? " for user " + forUser : "", infra.id, missingNodes);
                return personalPublicAPIKeyOnAllNodes;
            }

            // Once we know the user exists on all nodes we can try to create the api key
            for (AutomationNodeClient automationNodeClient : automationNodeClients.values()) {
                PersonalPublicAPIKey createdKey = null;
                IOException creationError = null;
                try {
                    createdKey = automationNodeClient.createPersonalKey(key);
                    if (createdKey == null) {
                        logger.errorV("The creation of the personal API key on automation node %s returned a null response. Considering this as a failure.", automationNodeClient.automationNodeId);
                    }
                } catch (IOException e) {
                    creationError = e;
                    logger.errorV(e, "An unexpected error occurred during the creation of the personal API key on automation node id %s", automationNodeClient.automationNodeId);
                }

                // A null response and an IOException are both treated as failure; the exception
                // message is appended only when there was one.
                if (createdKey == null) {
                    // TODO: It may be interesting to retry the creation in case of network issues like
                    // java.net.SocketTimeoutException, java.net.UnknownHostException etc. For now, we just return an error message to the user.
                    String errorMessage = creationError != null ? ". The error was: " + creationError.getMessage() : "";
                    // If a key has been created on some node, we return an error because we want to create the key on all nodes or none (or maybe, later, we could decide to automatically retry the creation)
                    if (personalPublicAPIKeyOnAllNodes.nodesAndKeys.isEmpty()) {
                        personalPublicAPIKeyOnAllNodes.error = String.format("An unexpected error occurred while creating a personal API key on automation node id: %s. The key has not been created on any automation node%s", automationNodeClient.automationNodeId, errorMessage);
                        return personalPublicAPIKeyOnAllNodes;
                    } else {
                        personalPublicAPIKeyOnAllNodes.error = String.format("An unexpected error occurred while creating a personal API key on automation node id: %s. The key has been created on automation nodes: %s%s", automationNodeClient.automationNodeId, personalPublicAPIKeyOnAllNodes.nodesAndKeys.stream().map(n -> String.format("%s (with key id %s)", n.automationNodeId, n.keyId)).collect(Collectors.joining(", ")), errorMessage);
                        return personalPublicAPIKeyOnAllNodes;
                    }
                } else {
                    personalPublicAPIKeyOnAllNodes.addNodeAndKeyId(automationNodeClient.automationNodeId, automationNodeClient.externalUrl, createdKey.id);
                    // Set on each success to the same value, so the secret is present as soon as
                    // one node holds the key.
                    personalPublicAPIKeyOnAllNodes.secret = key.key;
                    logger.infoV("Successfully created a new personal API key with id %s for user %s in multi automation nodes infra %s, on automation node id %s", createdKey.id, requestingUser.getIdentifier(), infra.id, automationNodeClient.automationNodeId);
                }
            }

        } finally {
            // Runs on every exit, including early returns and thrown exceptions, so the clients
            // are closed and the map emptied each time.
            this.closeAutomationNodeClientConnections();
        }

        logger.infoV("Successfully created a personal API key for user %s with the same secret on all automation nodes of infra %s",
                requestingUser.getIdentifier(),
                this.infra.id);

        // Reached only when every node returned a created key, since each failure path returns or
        // throws earlier.
        personalPublicAPIKeyOnAllNodes.createdOnAllNodes = true;
        return personalPublicAPIKeyOnAllNodes;
    }

    @Override
    public @NonNull List<NodeConnection> getNodeConnections() {
        return nodeConnections;
    }


    /**
     * Returns null when no client was opened for that connection or the clients have been closed.
     */
    public @Nullable AutomationNodeClient getAutomationNodeClientOrNull(NodeConnection nodeConnection){
        return automationNodeClients.getOrDefault(nodeConnection, null);
    }

    @Override
    public void openAutomationNodeClientConnections() {
        for (NodeConnection nodeConnection : nodeConnections) {
            try {
                // A later call replaces the client already stored for a connection; the old client
                // is not closed here.
                this.automationNodeClients.put(nodeConnection,  AutomationNodeClient.automationNodeClient(nodeConnection, null, connectTimeout, socketTimeout));
            } catch (Exception e){
                logger.warnV(e, "Could not open automation node connection for node connection: url [%s], id [%s]", nodeConnection.url, nodeConnection.automationNodeId);
            }
        }
    }

    @Override
    public void closeAutomationNodeClientConnections() {
        // Closes every client and removes the entries from the map.
        this.automationNodeClients.values().forEach(InternalAPIClient::close);
        this.automationNodeClients.clear();
    }
}
