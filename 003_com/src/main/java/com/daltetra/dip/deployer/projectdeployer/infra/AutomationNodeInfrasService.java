/*
 * Manages project-deployer infrastructures that target automation nodes, either a single node or
 * several nodes. Most public methods follow the same path: load the infrastructure from the DAO
 * inside a short read transaction, check read or admin permission, build an infrastructure manager
 * with the deployer's connect and socket timeouts, then delegate the remote query to that manager.
 * The consistency check pulls the admin connections of every node of a multi-node infrastructure,
 * compares each connection name across nodes, and returns the findings sorted by severity. Create,
 * change and delete notifications are handed to pubSub so they go out after the surrounding
 * transaction.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.ConsistencyChecksReport;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraDeletedEvent;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Binds the generic infrastructure base service to project deployments, published project
 * summaries and project deployment infrastructures, and overrides its hooks for the DAO, the
 * deployments service, event publishing, the exception prefix and the logger.
 */
@Service
public class AutomationNodeInfrasService extends AbstractInfrasService<AbstractProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo, AbstractProjectDeploymentInfra> {

    /**
     * Store of infrastructure definitions; every lookup here runs inside a read transaction
     * obtained from transactionService.
     */
    @Autowired
    private AutomationNodeInfrasDAO deploymentInfrasDAO;

    @Autowired
    private ProjectDeploymentsService projectDeploymentsService;

    /**
     * Opens the read transactions that wrap DAO lookups, and keeps them open only for the lookup
     * itself.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Receives the infrastructure created, changed and deleted events, which are published after
     * the transaction.
     */
    @Autowired
    private PubSubService pubSub;

    @Override
    protected ProjectDeploymentsService getDeploymentsService() {
        return projectDeploymentsService;
    }

    @Override
    protected AutomationNodeInfrasDAO getDeploymentInfrasDAO() {
        return deploymentInfrasDAO;
    }

    /**
     * Asserts that the caller holds no transaction, loads the infrastructure with a
     * read-permission check, then asks a freshly built manager for the folder hierarchy over the
     * network.
     */
    public ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy_Check_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        // The manager is built per call with the deployer-wide timeouts, so a slow or unreachable
        // node fails within those limits instead of hanging the request.
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.getProjectFolderHierarchy();
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_Check_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        TransactionContext.assertNoAttachedTransaction();
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.checkInfraStatus();
    }

    /**
     * Performs no permission check, so callers must filter first. It picks the summary class from
     * the concrete infrastructure type, and any other subclass raises the error built by
     * ErrorContext.iaef, naming the JSON type.
     */
    @Override
    public AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo basicInfoUnsafe(AbstractProjectDeploymentInfra infra) {
        if (infra instanceof SingleAutomationNodeInfra) {
            return new AbstractInfraBasicInfo.SingleAutomationNodeInfraBasicInfo((SingleAutomationNodeInfra) infra);
        } else if (infra instanceof MultiAutomationNodeInfra) {
            return new AbstractInfraBasicInfo.MultiAutomationNodeInfraBasicInfo((MultiAutomationNodeInfra) infra);
        } else {
            throw ErrorContext.iaef("Infrastructure type is invalid: %s", JSON.getType(infra));
        }
    }

    @Override
    public List<AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
        // Filters by read permission before mapping, so unreadable infrastructures are never
        // summarized. One infrastructure of an unknown type throws and aborts the whole listing.
        return getDeploymentInfrasDAO().listUnsafe().stream().filter(infra -> hasReadPermission(infra, authCtx)).map(this::basicInfoUnsafe).collect(Collectors.toList());
    }

    public List<String> getProjectKeys_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.getProjectKeys();
    }

    /**
     * Unlike the other remote queries, listing user logins requires admin permission on the
     * infrastructure, not just read.
     */
    public List<String> listUserLogins_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckAdmin(authCtx, infraId);
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.listUserLogins();
    }

    /**
     * A null deploymentId is passed through unchanged to the manager, which decides what it means.
     */
    public List<String> listConnectionsNames_Check_NT(AuthCtx authCtx, String infraId, @Nullable String deploymentId)
            throws IOException, UnauthorizedException, URISyntaxException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.listConnectionsNames(deploymentId);
    }

    public List<String> listContainerExecNames_Check_NT(AuthCtx authCtx, String infraId, @Nullable String deploymentId)
            throws IOException, UnauthorizedException, URISyntaxException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.listContainerExecNames(deploymentId);
    }

    /**
     * The DAO read runs in a try-with-resources transaction that is closed before the permission
     * check and before any remote call made by the caller. This keeps the transaction scope
     * limited to the local lookup.
     */
    public AbstractProjectDeploymentInfra getAutomationNodeInfra_CheckRead(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AbstractProjectDeploymentInfra infra;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            infra = getDeploymentInfrasDAO().getMandatoryUnsafe(infraId);
        }
        if (!hasReadPermission(infra, authCtx)) {
            // The error code is the service prefix plus a fixed suffix, giving
            // "projectdeployer-infrastructure-action-denied".
            throw new UnauthorizedException("You may not read this infrastructure", getExceptionTypePrefix() + "infrastructure-action-denied");
        }
        return infra;
    }

    /**
     * Same lookup as the read variant, but it checks admin permission and uses a "manage" message
     * with the same error code.
     */
    private AbstractProjectDeploymentInfra getAutomationNodeInfra_CheckAdmin(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AbstractProjectDeploymentInfra infra;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            infra = getDeploymentInfrasDAO().getMandatoryUnsafe(infraId);
        }
        if (!hasAdminPermission(infra, authCtx)) {
            throw new UnauthorizedException("You may not manage this infrastructure", getExceptionTypePrefix() + "infrastructure-action-denied");
        }
        return infra;
    }

    /**
     * @return automation nodes from the Nodes Directory if enabled, otherwise empty list
     */
    public List<MultiAutomationNodeInfra.AutomationNodeRef> getAutomationNodesFromNodesDirectory() {
        // The directory service is fetched from the Spring context at call time instead of being
        // injected as a field.
        NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        // When the directory is disabled the result is an empty list. When it is enabled, only
        // entries of type DSS_EXECUTION are kept, each copied into a node reference with its id,
        // URL, external URL and admin API key.
        if (nd.enabled) {
            return nd.nodes.stream()
                .filter(nr -> nr.nodeType == NodesDirectory.NodeType.DSS_EXECUTION)
                .map(nr -> new MultiAutomationNodeInfra.AutomationNodeRef(nr.nodeId, nr.url, nr.externalUrl, nr.adminAPIKey))
                .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Maps the automation node URLs used by the other readable infrastructures to their infrastructure ids.
     */
    public Map<String, List<String>> listOtherAutomationNodeUrls(AuthCtx authCtx, String infraId) throws IOException {
        // Example: the current infrastructure is C, single-node A uses URL u1, and multi-node B
        // has nodes at u1 and u2, with all of them readable. The result is {u1: [A, B], u2: [B]}.
        Map<String, List<String>> automationNodeUrlToInfraIds = new HashMap<>();
        for (var infra : getDeploymentInfrasDAO().listUnsafe()) {
            // Excludes the infrastructure being edited, so its own URLs never show up as conflicts
            // with itself.
            if (!Objects.equals(infra.id, infraId)) { // Not the current infra
                if (hasReadPermission(infra, authCtx)) { // User can read the infra
                    if (infra instanceof SingleAutomationNodeInfra) {
                        // A failure while reading one single-node infrastructure's connection info
                        // is logged and skipped, so one broken entry does not fail the whole map.
                        try {
                            String automationNodeUrl = ((SingleAutomationNodeInfra) infra).getConnectionInfo().url;
                            // Single-node infrastructures without a URL contribute nothing.
                            if (automationNodeUrl == null) continue;
                            automationNodeUrlToInfraIds.computeIfAbsent(automationNodeUrl, k -> new ArrayList<>()).add(infra.id);
                        } catch (Exception e) {
                            getLogger().warnV(e, "Error while retrieving automation node url of infrastructure %s, skipping.", infra.id);
                        }
                    } else if (infra instanceof MultiAutomationNodeInfra) {
                        ((MultiAutomationNodeInfra) infra).getOptionalNodeConnections()
                                .values()
                                .forEach(nodeConnection -> {
                                    // Nodes whose connection could not be resolved come back as
                                    // empty optionals and are skipped without a log entry.
                                    nodeConnection.ifPresent(connection -> {
                                        automationNodeUrlToInfraIds.computeIfAbsent(connection.url, k -> new ArrayList<>()).add(infra.id);
                                    });
                                });
                    }
                }
            }
        }
        return automationNodeUrlToInfraIds;
    }

    public MultiAutomationNodeInfraManager.PersonalPublicAPIKeyOnAllNodes generatePersonalAPIKey_Check(AuthCtx authCtx, String infraId, String label, String description, @Nullable String forUser)
        throws IOException, CodedException, UnauthorizedException {
        // A blank or null label is rejected before any lookup or permission check.
        if (StringUtils.isBlank(label)) {
            throw ErrorContext.iae("Personal API key for multi automation node deployment infrastructures must have a label");
        }

        MultiAutomationNodeInfra infra;

        // The read-checked lookup and the multi-node type check both run inside this read
        // transaction, which is closed before the remote key creation.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractProjectDeploymentInfra abstractProjectDeploymentInfra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
            // Personal keys are created across all nodes, so single-node infrastructures are
            // refused here.
            if (!(abstractProjectDeploymentInfra instanceof MultiAutomationNodeInfra)) {
                throw ErrorContext.iae("Invalid deployment type, personal API key generation is for multi automation node deployment infrastructures only");
            }
            infra = (MultiAutomationNodeInfra) abstractProjectDeploymentInfra;
        }

        // forUser is honored only for infrastructure admins. For anyone else a non-blank value is
        // logged and reset to null, so the key is created without it.
        if (StringUtils.isNotBlank(forUser)) {
            if (!AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
                forUser = null; // non admins can only create API keys for themselves
                getLogger().info("Non infra admin user setting a non blank forUser parameter, ignoring it.");
            }
        }

        // The cast holds because the infrastructure was checked to be multi-node above.
        MultiAutomationNodeInfraManager manager = (MultiAutomationNodeInfraManager) infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.createPersonalAPIKey(authCtx, label, description, forUser);
    }
    /**
     * Works in two phases. First it collects each reachable node's admin connections and the union
     * of their names. Then, for each name, it reports nodes missing it and setting differences
     * against a reference node.
     */
    public ConsistencyChecksReport runConsistencyChecks(AuthCtx authCtx, String infraId) throws UnauthorizedException, IOException {
        AbstractProjectDeploymentInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        // Only multi-node infrastructures have several nodes to compare, so every other type is
        // rejected.
        if (!(infra instanceof MultiAutomationNodeInfra)) {
            throw new IllegalArgumentException("Consistency checks are only available for multi-node project deployment infrastructures.");
        }
        var report = new ConsistencyChecksReport(infraId);

        Map<String, Optional<NodeConnection>> nodeConnections =
                ((MultiAutomationNodeInfra) infra).getOptionalNodeConnections();

        // connectionsPerNode holds only nodes whose connections were fetched successfully.
        // allConnections is the union of connection names across those nodes.
        Map<String, Map<String, DSSConnection>> connectionsPerNode = new HashMap<>();
        Set<String> allConnections = new HashSet<>();
        for (var entry : nodeConnections.entrySet()) {
            String nodeId = entry.getKey();
            Optional<NodeConnection> optNodeConnection = entry.getValue();
            // A node the directory could not resolve gets an error message and takes no part in
            // the comparison.
            if (optNodeConnection.isEmpty()) {
                report.connectionChecksErrorMessages.add(
                        String.format("We could not get the details for your automation node \"%s\". A problem might have occurred with your node directory.", nodeId)
                );
            } else {
                // The client is closed after each node. Any exception becomes a message carrying
                // its causes, and the loop moves on, so one unreachable node does not stop the
                // report.
                try (AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, infra, optNodeConnection.get(),
                        DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
                    Map<String, DSSConnection> connectionsForNode = client.listAdminConnections();
                    allConnections.addAll(connectionsForNode.keySet());
                    connectionsPerNode.put(nodeId, connectionsForNode);
                    report.checkedAutomationNodeIdsForConnection.add(nodeId);
                } catch (Exception e) {
                    report.connectionChecksErrorMessages.add(
                            String.format("The connections of the automation node \"%s\" could not be retrieved. \n %s", nodeId, ExceptionUtils.getMessageWithCauses(e))
                    );
                }
            }
        }

        // Nodes are visited in the iteration order of nodeConnections. Example with nodes n1, n2,
        // n3 and a connection "db" present only on n1 and n3: n2 gets an "does not exist" message,
        // n1 becomes the reference, n3 is compared with n1, and URLs are listed for n1 and n3.
        for (String connection : allConnections) {
            // Send a message if a connection does not exist on a node.
            // Else if the settings are different: send a message listing the settings that are different.
            String automationNodeToComputeDiffOn = null;
            ConsistencyChecksReport.ConnectionDiscrepancies connectionDiscrepancies
                    = new ConsistencyChecksReport.ConnectionDiscrepancies();
            for (String automationNodeId : nodeConnections.keySet()) {
                // Nodes that were unresolved or failed to answer are skipped here, so they are not
                // misreported as lacking the connection.
                if (!connectionsPerNode.containsKey(automationNodeId)) {
                    continue;
                }
                if (!connectionsPerNode.get(automationNodeId).containsKey(connection)) {
                    String connectionAbsentOnNode = String.format("The connection does not exist on automation node \"%s\"", automationNodeId);
                    connectionDiscrepancies.messages.add(connectionAbsentOnNode);
                } else {
                    // Calling get() on the optional cannot fail at this point, because a node
                    // reaches connectionsPerNode only when its connection was present. The link is
                    // built from the node's external URL and the connection name.
                    connectionDiscrepancies.connectionUrls.add(
                            new ConsistencyChecksReport.ConnectionUrlOnNode(
                                    automationNodeId,
                                    String.format("%s/admin/connections/%s/",nodeConnections.get(automationNodeId).get().externalUrl, connection)));

                    // Every later node is compared with the first node that has the connection,
                    // not with the previous node. With n nodes holding the connection, there are
                    // n-1 comparisons.
                    if (automationNodeToComputeDiffOn != null) {
                        connectionDiscrepancies.messages.addAll(
                                computeDiscrepancies(authCtx, connectionsPerNode.get(automationNodeToComputeDiffOn).get(connection), connectionsPerNode.get(automationNodeId).get(connection), automationNodeToComputeDiffOn, automationNodeId)
                        );
                    } else {
                        automationNodeToComputeDiffOn = automationNodeId;
                    }
                }
            }
            // Every connection name gets an entry, even when it has no messages, so fully
            // consistent connections still appear in the report.
            report.connectionsChecks.put(connection, connectionDiscrepancies);
        }

        // The field is replaced with an ordered map, so readers of the report see the most
        // problematic connections first.
        report.connectionsChecks = orderBySeverityThenByName(report.connectionsChecks);

        return report;
    }

    /**
     * Sorts connections with more messages first and breaks ties by name in ascending order.
     * Example: {a: 0, b: 2, c: 2} becomes b, c, a. The LinkedHashMap keeps that order, and the
     * merge function never fires because the source map's keys are already unique.
     */
    private LinkedHashMap<String, ConsistencyChecksReport.ConnectionDiscrepancies> orderBySeverityThenByName(Map<String, ConsistencyChecksReport.ConnectionDiscrepancies> connectionsChecks) {
        return connectionsChecks.entrySet()
                .stream()
                .sorted((entry1, entry2) -> {
                    // Sort by the number of messages in descending order
                    int count1 = entry1.getValue().messages.size();
                    int count2 = entry2.getValue().messages.size();
                    int countComparison = Integer.compare(count2, count1);

                    if (countComparison != 0) {
                        return countComparison;
                    }

                    // If the number of messages is the same, sort by key in ascending order
                    return entry1.getKey().compareTo(entry2.getKey());
                })
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new));
    }

    /**
     * Returns one message and stops when the types differ, because field comparisons make no sense
     * across types. Only two LLM connections are compared field by field, and any other pair of
     * the same type yields an empty list.
     */
    private List<String> computeDiscrepancies(AuthCtx authCtx, DSSConnection connectionOnNode1, DSSConnection connectionOnNode2, String automationNodeId1, String automationNodeId2) {
        if (!Objects.equals(connectionOnNode1.getType(), connectionOnNode2.getType())) {
            String differentTypesMsg = String.format(
                    "The connection type is different between node \"%s\" (%s) and node \"%s\" (%s)",
                    automationNodeId1, connectionOnNode1.getType(), automationNodeId2, connectionOnNode2.getType());
            return Collections.singletonList(differentTypesMsg);
        }

        // TODO ~ detect if the connection is usable on one node but not on the other (e.g. bigquery connectors)

        if (connectionOnNode1 instanceof AbstractLLMConnection && connectionOnNode2 instanceof AbstractLLMConnection) {
            List<String> ret = new ArrayList<>();
            AbstractLLMConnection<?, ?, ?> llmConnection1 = (AbstractLLMConnection<?, ?, ?>) connectionOnNode1;
            AbstractLLMConnection<?, ?, ?> llmConnection2 = (AbstractLLMConnection<?, ?, ?>) connectionOnNode2;

            // Both sides expose the fields to compare as a map. The assert enforces matching key
            // sets only when JVM assertions are enabled, and iteration follows the keys of the
            // first node.
            Map<String, Object> checkablesOn1 = llmConnection1.getConsistencyCheckables(authCtx);
            Map<String, Object> checkablesOn2 = llmConnection2.getConsistencyCheckables(authCtx);
            assert Objects.equals(checkablesOn1.keySet(), checkablesOn2.keySet()) : String.format("The checkable fields of %s and %s must be equal.", automationNodeId1, automationNodeId2);

            for (String field : checkablesOn1.keySet()) {
                Object checkable1 = checkablesOn1.get(field);
                Object checkable2 = checkablesOn2.get(field);
                // Values are compared by JSON equality, not by Java equals, so two structurally
                // identical values count as equal.
                if (!JSON.jsonEquals(checkable1, checkable2)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(String.format("The LLM connection has different \"%s\" configuration between node \"%s\" and \"%s\".", field, automationNodeId1, automationNodeId2));
                    // For the enabled-models field the message also lists the symmetric
                    // difference. Example: {a, b} versus {b, c} appends [a, c], in HashSet order.
                    if (AbstractLLMConnection.ENABLED_MODELS.equals(field)) {
                        Set<String> disjunctionModels = new HashSet<>(CollectionUtils.disjunction((Set<String>) checkable1, (Set<String>) checkable2));
                        builder.append(String.format(" Difference: %s", disjunctionModels));
                    }
                    ret.add(builder.toString());
                }
            }
            return ret;
        }

        return Collections.emptyList();
    }

    /**
     * The creation event is queued with pubSub and goes out only after the current transaction.
     */
    @Override
    protected void publishInfraCreationEventAfterTransaction(String infraId) {
        pubSub.publishAfterTransaction(new ProjectDeployerInfraCreatedEvent(infraId));
    }

    @Override
    protected void publishInfraChangedEventAfterTransaction(String infraId) {
        pubSub.publishAfterTransaction(new ProjectDeployerInfraChangedEvent(infraId));
    }

    @Override
    protected void publishInfraDeletedEventAfterTransaction(String infraId, AbstractDeploymentInfra.InfraType infraType) {
        // The deletion event carries only the infrastructure id, and the infraType argument is not
        // used.
        pubSub.publishAfterTransaction(new ProjectDeployerInfraDeletedEvent(infraId));
    }

    @Override
    protected String getExceptionTypePrefix() {
        // Prefix prepended to the error codes of this service, as in the access-denied codes
        // above.
        return "projectdeployer-";
    }

    @Override
    protected DKULogger getLogger() {
        // Every log line from this service goes to the "dku.projectdeployer.infras.service"
        // logger, including the warnings for infrastructures skipped during the URL listing.
        return DKULogger.getLogger("dku.projectdeployer.infras.service");
    }

}
