/*
 * Describes an infrastructure made of several automation nodes and turns each node reference into
 * a NodeConnection. Depending on autoconfigureFromNodesDirectory, node details come either from
 * the nodes directory, looked up by nodeId, or from the URLs and key stored in each
 * AutomationNodeRef. Both lookup methods fetch PasswordEncryptionService and the directory from
 * the Spring context at call time and decrypt admin keys with the config key. getConnectionInfos
 * fails on an unknown directory node, while getOptionalNodeConnections records it as empty.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.infra.MultiAutomationNodeInfraManager;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MultiAutomationNodeInfra extends AbstractProjectDeploymentInfra {
    /**
     * One node of the infrastructure: nodeId is used for directory lookups, while automationNodeId
     * identifies the node in the built connections and map keys.
     */
    public static class AutomationNodeRef {
        public @Nullable String nodeId;
        public @NonNull String automationNodeId;
        public String automationNodeUrl;
        public @Nullable String automationNodeExternalUrl;
        public @Nullable String adminApiKey;

        private AutomationNodeRef(){}
        /**
         * Sets both nodeId and automationNodeId to the given id.
         */
        public AutomationNodeRef(String nodeId, String automationNodeUrl, String automationNodeExternalUrl, String adminApiKey) {
            this.nodeId = nodeId;
            this.automationNodeId = nodeId;
            this.automationNodeUrl = automationNodeUrl;
            this.automationNodeExternalUrl = automationNodeExternalUrl;
            this.adminApiKey = adminApiKey;
        }
    }

    /**
     * This order is the order of the returned connection list and map.
     */
    public List<AutomationNodeRef> automationNodes = new ArrayList<>();

    public String loadBalancerResourceUrl;

    public boolean setInstanceAsNotAliveDuringDeploymentUpdate;

    public int updateDelaySecs = 60;

    private MultiAutomationNodeInfra() {
        super();
    }

    public MultiAutomationNodeInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.MULTI_AUTOMATION_NODE;
    }

    @NonNull
    public List<NodeConnection> getConnectionInfos() {
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        if (autoconfigureFromNodesDirectory) {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            List<NodeConnection> nodeConnections = new ArrayList<>();
            for (AutomationNodeRef automationNodeRef : automationNodes) {
                // A directory miss throws IllegalArgumentException and aborts the whole list.
                NodesDirectory.NodeRef nodeRef = nd.getById(automationNodeRef.nodeId).orElseThrow(() -> new IllegalArgumentException("Invalid automation node " + automationNodeRef.nodeId));
                // URLs, key and status come from the directory entry; only the id comes from the
                // reference.
                nodeConnections.add(NodeConnection.forMultiNodeInfra(automationNodeRef.automationNodeId, nodeRef.url, nodeRef.externalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(nodeRef.adminAPIKey), trustAllSSLCertificates, nodeRef.status));
            }
            return nodeConnections;
        } else {
            // No directory entry is consulted, so status is null; the stored key is decrypted on
            // every call.
            return automationNodes.stream().map(node -> NodeConnection.forMultiNodeInfra(node.automationNodeId, node.automationNodeUrl, node.automationNodeExternalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(node.adminApiKey), trustAllSSLCertificates, null)).collect(Collectors.toList());
        }
    }

    @NonNull
    public Map<String, Optional<NodeConnection>> getOptionalNodeConnections() {
        // LinkedHashMap keeps automationNodes order; a repeated automationNodeId overwrites the
        // earlier value but keeps its first position.
        Map<String, Optional<NodeConnection>> nodeConnectionsMap = new LinkedHashMap<>();
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        if (autoconfigureFromNodesDirectory) {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            for (AutomationNodeRef automationNodeRef : automationNodes) {
                Optional<NodesDirectory.NodeRef> optionalNodeRef = nd.getById(automationNodeRef.nodeId);
                // A missing directory node maps to Optional.empty instead of throwing.
                nodeConnectionsMap.put(automationNodeRef.automationNodeId, optionalNodeRef.map(nr -> NodeConnection.forMultiNodeInfra(automationNodeRef.automationNodeId, nr.url, nr.externalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(nr.adminAPIKey), trustAllSSLCertificates, nr.status)));
            }
        } else {
            for (AutomationNodeRef automationNodeRef : automationNodes) {
                // Entries built from stored fields are always present.
                nodeConnectionsMap.put(automationNodeRef.automationNodeId, Optional.of(NodeConnection.forMultiNodeInfra(automationNodeRef.automationNodeId, automationNodeRef.automationNodeUrl, automationNodeRef.automationNodeExternalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(automationNodeRef.adminApiKey), trustAllSSLCertificates, null)));
            }
        }
        return nodeConnectionsMap;
    }

    @Override
    public AbstractAutomationNodeInfraManager getInfraManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
        // A new manager wrapping this infra is built on every call.
        return new MultiAutomationNodeInfraManager(authCtx, this, connectTimeout, socketTimeout);
    }

}
