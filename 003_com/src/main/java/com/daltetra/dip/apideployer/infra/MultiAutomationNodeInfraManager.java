/*
 * Drives a group of automation nodes as one infra by running each operation on every node
 * connection and combining the per-node results. Queries go through the per-node helpers inherited
 * from the base class: project keys are unioned, user logins and connection names are intersected,
 * and heavy statuses are merged per deployment. Personal API key creation instead uses
 * AutomationNodeClient objects, which openAutomationNodeClientConnections builds one per node and
 * closeAutomationNodeClientConnections closes; createPersonalAPIKey opens and closes them itself.
 * The key gets one shared secret: the user is first checked on every node, then the key is created
 * node by node.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.MultiNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.coremodel.InfoMessage;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Manager responsible for controlling the infra and communicating with the automation nodes of multiple automation nodes infras
 */
public class MultiAutomationNodeInfraManager extends AbstractAutomationNodeInfraManager {

    /**
     * Infra configuration this manager was built for; its id is used in log messages and in the
     * statuses built when the infra has no nodes.
     */
    @Nonnull
    final MultiAutomationNodeInfra infra;

    /**
     * Connections to the infra's nodes, read from the infra once in the constructor; every
     * aggregating method loops over this list in order, and each one has its own result when the
     * list is empty.
     */
    @Nonnull
    final List<NodeConnection> nodeConnections;

    /**
     * Clients built by openAutomationNodeClientConnections, one per entry of nodeConnections and
     * in the same order; empty until that method runs, and still holding the closed clients after
     * closeAutomationNodeClientConnections.
     */
    List<AutomationNodeClient> automationNodeClients = new ArrayList<>();

    public MultiAutomationNodeInfraManager(AuthCtx authCtx, @Nonnull MultiAutomationNodeInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.infra = infra;
        this.nodeConnections = infra.getConnectionInfos();
    }

    /**
     * Creates a personal API key for forUser (or for requestingUser if forUser is blank) on all automation nodes
     */
    public PersonalPublicAPIKeyOnAllNodes createPersonalAPIKey(AuthCtx requestingUser, String label, String description,
                                                               @Nullable String forUser) throws CodedException {
        // Works in two passes over the same clients: first every node is asked whether the user
        // exists and is enabled, and keys are created only if the user exists on all nodes. A
        // missing user returns the result with nodesWhereUserDoesNotExist filled and no key
        // created, while a disabled user is only recorded and does not stop creation.
        logger.infoV("Creating a personal API key for user %s with the same secret on all automation nodes of infra %s",
                requestingUser.getIdentifier(), infra.id);
        PersonalPublicAPIKeyOnAllNodes personalPublicAPIKeyOnAllNodes = new PersonalPublicAPIKeyOnAllNodes(requestingUser, forUser);
        // One key object holding the shared secret is sent to every node, so all nodes end up with
        // the same secret for this user.
        PersonalPublicAPIKey key = new PersonalPublicAPIKey();
        key.label = label;
        key.description = description;
        key.user = personalPublicAPIKeyOnAllNodes.user;
        key.key = personalPublicAPIKeyOnAllNodes.secret;

        // Clients are opened here and closed in the finally block, which also runs on the early
        // return and on every thrown CodedException.
        openAutomationNodeClientConnections();

        try {
            for (AutomationNodeClient automationNodeClient : automationNodeClients) {
                try {
                    UserAuthenticationService.UserAuthInfo user = automationNodeClient.userExists(key.user);
                    if (!user.exists) {
                        PersonalPublicAPIKeyOnAllNodes.NonExistingUserOnNodeInfo info = new PersonalPublicAPIKeyOnAllNodes.NonExistingUserOnNodeInfo();
                        info.id = automationNodeClient.automationNodeId;
                        info.url = automationNodeClient.externalUrl;
                        info.provisioningAtLogin = user.provisioningAtLogin;
                        personalPublicAPIKeyOnAllNodes.nodesWhereUserDoesNotExist.add(info);
                    } else {
                        if (!user.enabled) {
                            PersonalPublicAPIKeyOnAllNodes.DisabledUserOnNodeInfo info = new PersonalPublicAPIKeyOnAllNodes.DisabledUserOnNodeInfo();
                            info.id = automationNodeClient.automationNodeId;
                            info.url = automationNodeClient.externalUrl;
                            personalPublicAPIKeyOnAllNodes.nodesWhereUserIsDisabled.add(info);
                        }
                    }
                } catch (HttpHostConnectException e) {
                    logger.errorV(e, "Unable to connect to automation node id %s", automationNodeClient.automationNodeId);
                    throw new CodedException(DeployerCodes.ERR_DEPLOYER_PERSONAL_API_KEY_CREATION,
                            String.format("Unable to connect to automation node id %s: %s",
                                    automationNodeClient.automationNodeId, e.getMessage()));
                } catch (IOException e) {
                    logger.errorV(e, "An unexpected error occurred while checking user details on automation node id %s",
                            automationNodeClient.automationNodeId);
                    throw new CodedException(DeployerCodes.ERR_DEPLOYER_PERSONAL_API_KEY_CREATION,
                            String.format("An unexpected error occurred while checking user details on automation node id %s: %s",
                                    automationNodeClient.automationNodeId, e.getMessage()));
                }
            }
            // Example: a user present on nodes A and C but not on B gives missingNodes "B", no key
            // on any node, and a returned result whose nodesAndKeys is empty.
            if (!personalPublicAPIKeyOnAllNodes.nodesWhereUserDoesNotExist.isEmpty()) {
                String missingNodes = personalPublicAPIKeyOnAllNodes.nodesWhereUserDoesNotExist.stream()
                        .map(n -> n.id).collect(Collectors.joining(", "));
                logger.errorV("The user %s requested the creation of a personal API key%s on the multi automation node infra %s, but does not exist on automation node ids %s",
                        requestingUser.getIdentifier(),
                        StringUtils.isNotBlank(forUser) ? " for user " + forUser : "",
                        infra.id,
                        missingNodes);
                return personalPublicAPIKeyOnAllNodes;
            }
            // Keys are created in the order of automationNodeClients with no rollback, so a
            // failure part way leaves keys on the earlier nodes, which the error message lists
            // with their key ids.
            for (AutomationNodeClient automationNodeClient : automationNodeClients) {
                PersonalPublicAPIKey createdKey = null;
                IOException creationError = null;
                try {
                    createdKey = automationNodeClient.createPersonalKey(key);
                    if (createdKey == null) {
                        logger.errorV("The creation of the personal API key on automation node %s returned a null response. Considering this as a failure.",
                                automationNodeClient.automationNodeId);
                    }
                } catch (IOException e) {
                    creationError = e;
                    logger.errorV(e, "An unexpected error occurred during the creation of the personal API key on automation node id %s",
                            automationNodeClient.automationNodeId);
                }
                // A null response and an IOException are both treated as a failure; the error text
                // depends on whether any earlier node already received the key.
                if (createdKey == null) {
                    String errorMessage = creationError != null ? ". The error was: " + creationError.getMessage() : "";
                    if (personalPublicAPIKeyOnAllNodes.nodesAndKeys.isEmpty()) {
                        throw new CodedException(DeployerCodes.ERR_DEPLOYER_PERSONAL_API_KEY_CREATION,
                                String.format("An unexpected error occurred while creating a personal API key on automation node id: %s. The key has not been created on any automation node%s",
                                        automationNodeClient.automationNodeId,
                                        errorMessage));
                    } else {
                        throw new CodedException(DeployerCodes.ERR_DEPLOYER_PERSONAL_API_KEY_CREATION,
                                String.format("An unexpected error occurred while creating a personal API key on automation node id: %s. The key has been created on automation nodes: %s%s",
                                        automationNodeClient.automationNodeId,
                                        personalPublicAPIKeyOnAllNodes.nodesAndKeys.stream().map((n) -> String.format("%s (with key id %s)", n.automationNodeId, n.keyId)).collect(Collectors.joining(", ")),
                                        errorMessage));
                    }
                }
                // createdKey is non-null here, because every null case threw just above.
                personalPublicAPIKeyOnAllNodes.addNodeAndKeyId(automationNodeClient.automationNodeId, automationNodeClient.externalUrl, createdKey.id);
                logger.infoV("Successfully created a new personal API key with id %s for user %s in multi automation nodes infra %s, on automation node id %s",
                        createdKey.id, requestingUser.getIdentifier(), infra.id, automationNodeClient.automationNodeId);
            }
        } finally {
            closeAutomationNodeClientConnections();
        }
        // Reaching this point means every node returned a created key.
        logger.infoV("Successfully created a personal API key for user %s with the same secret on all automation nodes of infra %s",
                requestingUser.getIdentifier(), infra.id);
        return personalPublicAPIKeyOnAllNodes;
    }

    @Nonnull
    @Override
    public AbstractProjectDeploymentInfra getInfra() {
        return this.infra;
    }

    @Nullable
    @Override
    public ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy() {
        // Returns a freshly constructed summary without contacting any node.
        return new ProjectFoldersService.ProjectFolderSummary();
    }

    @Nonnull
    @Override
    public InfoMessage.InfoMessages checkInfraStatus() {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Each node's messages are merged into one collection in node order; with no nodes the
        // collection stays empty.
        for (NodeConnection nodeConnection : this.nodeConnections) {
            messages.mergeFrom(checkInfraStatusOnNode(nodeConnection));
        }
        return messages;
    }

    @Nonnull
    @Override
    public List<MultiNodeProjectDeploymentHeavyStatus> listHeavyStatus(List<AbstractProjectDeployment> allDeployments) {
        Map<String, MultiNodeProjectDeploymentHeavyStatus> heavyStatuses = new HashMap<>();

        // With no nodes there is nothing to query, so every deployment is reported HEALTHY for
        // this infra; this list cannot be modified, unlike the one returned at the end.
        if (this.nodeConnections.isEmpty()) {
            return allDeployments.stream().map(d -> {
                MultiNodeProjectDeploymentHeavyStatus status = new MultiNodeProjectDeploymentHeavyStatus(d.id, this.infra.id);
                status.setHealthWithSeverity(DeploymentHealth.HEALTHY);
                return status;
            }).collect(Collectors.toUnmodifiableList());
        }

        // Per-node statuses are grouped by deployment id: the first node reporting a deployment
        // creates its combined status, and each node's messages, health, per-node entry and
        // monitoring are merged in. Example: nodes A and B both reporting d1 give one status for
        // d1 with two entries in heavyStatusPerNode. A deployment that no node reports is left out
        // of the result.
        for (NodeConnection n : this.nodeConnections) {
            List<SingleNodeProjectDeploymentHeavyStatus> heavyStatusesOnNode = this.listHeavyStatusOnNode(n, allDeployments);

            for (SingleNodeProjectDeploymentHeavyStatus heavyStatusOnNode : heavyStatusesOnNode) {
                MultiNodeProjectDeploymentHeavyStatus heavyStatus = heavyStatuses.get(heavyStatusOnNode.deploymentId);
                if (heavyStatus == null) {
                    heavyStatus = new MultiNodeProjectDeploymentHeavyStatus(heavyStatusOnNode.deploymentId, heavyStatusOnNode.infraId);
                    heavyStatuses.put(heavyStatusOnNode.deploymentId, heavyStatus);
                }
                heavyStatus.mergeMessagesAndHealthWithSeverity(heavyStatusOnNode.healthMessages, heavyStatusOnNode.getHealth());
                heavyStatus.heavyStatusPerNode.put(n.automationNodeId, heavyStatusOnNode);
                // The first monitoring seen is copied, so later merges change the copy and not the
                // per-node status stored in heavyStatusPerNode.
                if (heavyStatus.monitoring == null && heavyStatusOnNode.monitoring != null) {
                    heavyStatus.monitoring = heavyStatusOnNode.monitoring.copy();
                } else if (heavyStatusOnNode.monitoring != null) {
                    heavyStatus.monitoring.mergeFrom(heavyStatusOnNode.monitoring);
                }
            }

        }
        // The order of this list comes from the HashMap, not from allDeployments or from node
        // order.
        return new ArrayList<>(heavyStatuses.values());
    }

    @Nonnull
    @Override
    public List<String> getProjectKeys() throws IOException {
        // Union across nodes: a key found on any node is listed once, in HashSet order; with no
        // nodes the list is empty.
        Set<String> allProjectKeys = new HashSet<>();
        for (NodeConnection nodeConnection : this.nodeConnections) {
            allProjectKeys.addAll(this.getProjectKeysOnNode(nodeConnection));
        }
        return new ArrayList<>(allProjectKeys);
    }

    @Nullable
    @Override
    public List<String> listUserLogins() throws IOException {
        // Intersection across nodes: a login is kept only if every node that returned a list
        // contains it. A node returning null is skipped, so null means no node gave a list, which
        // includes the case of no nodes. Example: A [a, b, c], B null, C [b, c, d] gives [b, c],
        // in A's order.
        List<String> allUserLogins = null;
        for (NodeConnection nodeConnection : this.nodeConnections) {
            List<String> userLoginsOnNode = this.listUserLoginsOnNode(nodeConnection);
            if (allUserLogins == null) {
                allUserLogins = userLoginsOnNode;
            } else if (userLoginsOnNode != null) {
                allUserLogins = allUserLogins.stream().filter(userLoginsOnNode::contains).collect(Collectors.toList());
            }
        }
        return allUserLogins;
    }

    @Nullable
    @Override
    public List<String> listConnectionsNames(@Nullable String deploymentId) throws IOException, URISyntaxException {
        // Same intersection rule as listUserLogins, applied to the connection names each node
        // reports for deploymentId.
        List<String> allConnectionNames = null;
        for (NodeConnection nodeConnection : this.nodeConnections) {
            List<String> connectionsNamesOnNode = this.listConnectionsNamesOnNode(nodeConnection, deploymentId);
            if (allConnectionNames == null) {
                allConnectionNames = connectionsNamesOnNode;
            } else if (connectionsNamesOnNode != null) {
                allConnectionNames = allConnectionNames.stream().filter(connectionsNamesOnNode::contains).collect(Collectors.toList());
            }
        }
        return allConnectionNames;
    }

    @Nonnull
    @Override
    public List<NodeConnection> getNodeConnections() {
        // Returns the field's list itself, not a copy.
        return nodeConnections;
    }

    @Nonnull
    public List<AutomationNodeClient> retrieveAutomationNodeClients() {
        // Returns the live field, so it is empty before openAutomationNodeClientConnections and
        // holds closed clients after closeAutomationNodeClientConnections.
        return automationNodeClients;
    }

    @Override
    public void openAutomationNodeClientConnections() {
        // Replaces any previous clients with one client per node connection, in the same order as nodeConnections.
        automationNodeClients.clear();
        this.nodeConnections.forEach(nodeConnection -> automationNodeClients.add(new AutomationNodeClient(
                nodeConnection, /* no url to force, we use what is in the node connection */
                null, connectTimeout, socketTimeout)));
    }

    @Override
    public void closeAutomationNodeClientConnections() {
        // Closes each client but leaves it in the list; the next open clears the list.
        automationNodeClients.forEach(InternalAPIClient::close);
    }

    /**
     * Result of createPersonalAPIKey: the target user and shared secret, the nodes where a key was
     * created with its key id, and the nodes where the user is missing or disabled.
     */
    public static class PersonalPublicAPIKeyOnAllNodes {
        public final String user;
        public final String secret;
        public List<NodeInfoAndKey> nodesAndKeys = new ArrayList<>();
        public List<NonExistingUserOnNodeInfo> nodesWhereUserDoesNotExist = new ArrayList<>();
        public List<DisabledUserOnNodeInfo> nodesWhereUserIsDisabled = new ArrayList<>();

        public PersonalPublicAPIKeyOnAllNodes(AuthCtx requestingUser, @Nullable String forUser) {
            // A new secret is generated per instance, so each call to createPersonalAPIKey uses a
            // fresh secret that is shared by all its nodes.
            this.secret = ApiKeyUtils.generateApiKeySecret();
            // A blank forUser (null, empty or only whitespace) falls back to the requesting user's
            // identifier.
            if (StringUtils.isNotBlank(forUser)) {
                this.user = forUser;
            } else {
                this.user = requestingUser.getIdentifier();
            }
        }

        /**
         * Called once per node after its key is created, so the list follows creation order and is
         * what the partial-failure message reports.
         */
        public void addNodeAndKeyId(String automationNodeId, String url, String keyId) {
            NodeInfoAndKey nodeInfoAndKey = new NodeInfoAndKey();
            nodeInfoAndKey.automationNodeId = automationNodeId;
            nodeInfoAndKey.url = url;
            nodeInfoAndKey.keyId = keyId;
            this.nodesAndKeys.add(nodeInfoAndKey);
        }

        public static class NodeInfoAndKey {
            String automationNodeId;
            String url;
            String keyId;
        }

        public static class NonExistingUserOnNodeInfo {
            String id;
            String url;
            /**
             * Taken from the node's user check; recorded only for nodes where the user does not
             * exist.
             */
            boolean provisioningAtLogin;
        }

        public static class DisabledUserOnNodeInfo {
            String id;
            String url;
        }
    }
}
