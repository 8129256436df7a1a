/*
 * Builds, while constructing, the set of nodes that unified monitoring can query, each paired with
 * a client. The set can hold the local design node when a local deployer exists. It holds design
 * nodes taken from the nodes directory when that is enabled, or otherwise from credentials stored
 * in general settings. When asked, it also holds automation nodes reached through the
 * infrastructures the user can read. A node whose client cannot be built or queried is logged and
 * left out. Callers look up a client by node id or URL, list the nodes, and must close the
 * manager, which closes every held client.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.nodeclients.DesignNodeClient;
import com.daltetra.dip.nodeclients.IUnifiedMonitoringClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.settings.SourceNodeWithLocalInfo;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class UnifiedMonitoringRemoteNodesManager implements AutoCloseable {

    private final NodesDirectoryService nodesDirectoryService;
    private final NodesService nodesService;
    private final PasswordEncryptionService passwordEncryptionService;
    private final TransactionService transactionService;
    private final AutomationNodeInfrasService automationNodeInfrasService;

    /**
     * The set keeps insertion order: the local node, then design nodes, then automation nodes.
     * SourceNodeWithLocalInfoAndClient does not override equals, so duplicates are removed only by
     * identity, and one node id could appear twice.
     */
    private final Set<SourceNodeWithLocalInfoAndClient> nodes = new LinkedHashSet<>();

    public static class SourceNodeWithLocalInfoAndClient {
        public SourceNodeWithLocalInfoAndClient(String nodeId, String nodeUrl, @NonNull IUnifiedMonitoringClient nodeClient) {
            this.nodeId = nodeId;
            this.nodeUrl = nodeUrl;
            this.nodeClient = nodeClient;
        }

        public final String nodeId;
        public final String nodeUrl;
        /**
         * This field is not public, so callers outside the package reach a client only through
         * getSourceNodeClientOrNull.
         */
        final @NonNull IUnifiedMonitoringClient nodeClient;

        @Override
        public String toString() {
            return "SourceNodeWithLocalInfoAndClient{" +
                    "nodeId='" + nodeId + '\'' +
                    ", nodeUrl='" + nodeUrl + '\'' +
                    '}';
        }

        /**
         * The client is dropped, leaving the id and URL pair used for settings lookups.
         */
        public SourceNodeWithLocalInfo toNodeInfo() {
            return new SourceNodeWithLocalInfo(nodeId, nodeUrl);
        }
    }

    /**
     * The constructor opens connections and, for settings-based design nodes and for automation
     * nodes, makes a node-info call, so each node can take up to the configured timeouts. Failures
     * outside the per-node try blocks, such as reading general settings or the nodes directory,
     * propagate out of the constructor.
     */
    UnifiedMonitoringRemoteNodesManager(AuthCtx user, boolean includeAutomationNodes) throws Exception {

        // These services are taken from the Spring context, because this class is not itself a
        // Spring component.
        this.nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
        this.nodesService = SpringUtils.getBean(NodesService.class);
        this.passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        this.transactionService = SpringUtils.getBean(TransactionService.class);
        this.automationNodeInfrasService = SpringUtils.getBean(AutomationNodeInfrasService.class);


        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // The local node uses its own node id and the configured external URL, and a
        // LocalDesignNode client that acts as the given user.
        if (this.nodesService.hasLocalDeployer()) {
            SourceNodeWithLocalInfoAndClient localDesignNode = new SourceNodeWithLocalInfoAndClient(
                    DKUApp.getNodeId(),
                    gs.studioExternalUrl,
                    new LocalDesignNode(user));
            nodes.add(localDesignNode);
        }

        NodesDirectory nd = this.nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        // When the directory is enabled, the design node credentials stored in general settings
        // are not read at all.
        if (nd.enabled) { // get design nodes from Nodes Directory
            for (NodesDirectory.NodeRef node : nd.nodes) {
                if (node.nodeType == NodesDirectory.NodeType.DSS_DESIGN) {
                    // The directory entry for this node is skipped, so the local node is never
                    // added a second time from here.
                    if (!Objects.equals(node.nodeId, DKUApp.getNodeId())) {
                        // RUNNING and NOT_RESPONDING nodes are both added, and the id comes from
                        // the directory entry; unlike the settings branch, no getDSSNodeInfo call
                        // checks the node here.
                        if (Objects.equals(node.status, NodesDirectory.NodeStatus.RUNNING) || Objects.equals(node.status, NodesDirectory.NodeStatus.NOT_RESPONDING)) {
                            GeneralSettingsDAO.RemoteDesignNodeCreds creds = new GeneralSettingsDAO.RemoteDesignNodeCreds(node.url, node.adminAPIKey);
                            // The API key is decrypted in place on the creds object before the
                            // client is built.
                            creds.decryptFields(this.passwordEncryptionService);
                            try {
                                DesignNodeClient client = new DesignNodeClient(creds, null,
                                        DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
                                nodes.add(new SourceNodeWithLocalInfoAndClient(node.nodeId, node.url, client));
                            } catch (Exception e) {
                                logger.warnV(e, "Could not reach external design node with id %s at url %s", node.nodeId, creds.url);
                            }
                        } else {
                            logger.infoV("The design node %s is not reachable (status: %s). It will not be in the unified monitoring remote node manager.", node.nodeId, node.status);
                        }
                    }
                }
            }
        } else {
            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            for (GeneralSettingsDAO.RemoteDesignNodeCreds creds : generalSettings.remoteDesignNodeCreds) {
                creds.decryptFields(this.passwordEncryptionService);
                // The id is not known in advance, so it is asked of the node itself; the warning
                // shows "unknown" if building the client or the info call fails.
                String nodeId = "unknown";
                DesignNodeClient client = null;
                try {
                    client = new DesignNodeClient(creds, null,
                            DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
                    nodeId = client.getDSSNodeInfo().nodeId;
                    nodes.add(new SourceNodeWithLocalInfoAndClient(nodeId, creds.url, client));
                } catch (Exception e) {
                    logger.warnV(e, "Could not reach external design node with id %s at url %s", nodeId, creds.url);
                    // A client whose node-info call failed is closed here; it is still null when
                    // the constructor itself threw.
                    closeQuietly(client);
                }
            }
        }

        if (includeAutomationNodes) { // collect the automation nodes from the automation node infrastructures

            List<NodeConnection> allAutomationNodeCreds = new ArrayList<>();
            // One read transaction covers both the listing and each infrastructure load. A failing
            // infrastructure skips only itself, while a failure of the listing keeps whatever
            // connections were already collected.
            try (Transaction t = this.transactionService.beginRead()) {
                List<InfraLightStatus> infras = this.automationNodeInfrasService.listLightStatusUnsafe_Check(user);
                for (InfraLightStatus infraStatus : infras) {
                    try {
                        AbstractProjectDeploymentInfra infra = this.automationNodeInfrasService.getAutomationNodeInfra_CheckRead(user, infraStatus.getInfraBasicInfo().getId());
                        AbstractAutomationNodeInfraManager infraManager = infra.getInfraManager(user, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
                        allAutomationNodeCreds.addAll(infraManager.getNodeConnections());
                    } catch (Exception e) {
                        logger.warnV(e, "Failed to retrieve the automation node infrastructure of %s", infraStatus.getInfraBasicInfo().getId());
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to retrieve the automation node connection credentials ", e);
            }
            // Clients are created after the transaction closes; each node's id comes from its own
            // info call and its URL from the connection.
            for (NodeConnection nodeConnection:allAutomationNodeCreds) {
                AutomationNodeClient client = null;
                try {
                    client = AutomationNodeClient.automationNodeClient(nodeConnection, null, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
                    String nodeId = client.getDSSNodeInfo().nodeId;
                    SourceNodeWithLocalInfoAndClient nodeIdOrUrlAndNodeClient = new SourceNodeWithLocalInfoAndClient(nodeId, nodeConnection.url, client);
                    nodes.add(nodeIdOrUrlAndNodeClient);
                } catch (Exception e) {
                    logger.warnV(e, "Could not reach automation node at url %s", nodeConnection.url);
                    closeQuietly(client);
                }
            }
        }
    }


    /**
     * When the requested node has an id, matching is by id only; otherwise it is by URL, and the
     * first match in insertion order wins. For example, {nodeId=null, url="u1"} matches the entry
     * whose nodeUrl is "u1", whatever that entry's id. On no match, the warning prints the id,
     * which is null in the URL case.
     */
    public @Nullable IUnifiedMonitoringClient getSourceNodeClientOrNull(SourceNodeWithLocalInfo sourceNode) {
        for (SourceNodeWithLocalInfoAndClient sourceNodeWithClient: nodes){
            if (sourceNode.nodeId != null){
                if (StringUtils.equals(sourceNode.nodeId, sourceNodeWithClient.nodeId)){
                    return sourceNodeWithClient.nodeClient;
                }
            }
            else{
                if (StringUtils.equals(sourceNode.url, sourceNodeWithClient.nodeUrl)){
                    return sourceNodeWithClient.nodeClient;
                }
            }
        }
        logger.warnV("Cannot find a suitable client for the node id %s", sourceNode.nodeId);
        return null;
    }


    /**
     * This returns the live set rather than a copy, so a caller's changes alter what later lookups
     * and close() see.
     */
    public Set<SourceNodeWithLocalInfoAndClient> listNodes() {
        return nodes;
    }

    /**
     * This is false when there is no local deployer and no remote node made it into the set.
     */
    public boolean hasNodes() {
        return !nodes.isEmpty();
    }


    @Override
    public void close() throws Exception {
        // Each client close is tried in turn; a failure is logged and the loop continues, so one
        // bad client does not leave the rest open, and nothing is rethrown.
        for (SourceNodeWithLocalInfoAndClient sourceNode : nodes) {
            IUnifiedMonitoringClient sourceNodeClient = sourceNode.nodeClient;
            try {
                if (sourceNodeClient != null) {
                    sourceNodeClient.close();
                }
            } catch (Exception e) {
                logger.warnV(e, "Failed to close the source node client: %s", sourceNode.toString());
            }
        }
    }

    /**
     * The constructor uses this for clients that were built but never added to the set, which
     * close() therefore would not reach.
     */
    private static void closeQuietly(@Nullable IUnifiedMonitoringClient client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (Exception e) {
            logger.warn("Failed to close a source node client", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.remotenodesmanager");
}
