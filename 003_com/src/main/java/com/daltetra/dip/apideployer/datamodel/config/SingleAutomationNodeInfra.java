/*
 * Deployment infra for one automation node. The node is reached either through the nodes directory
 * by nodeId or through a manually stored url, optional external url and admin API key.
 * getConnectionInfo picks the source from the inherited autoconfigureFromNodesDirectory flag and
 * decrypts the key when it is called. encryptFields replaces the stored key in place, so the field
 * can hold either form. getInfraManager hands this object and the given timeouts to a new
 * SingleAutomationNodeInfraManager.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.apideployer.infra.SingleAutomationNodeInfraManager;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dss.shadelib.javax.annotation.Nonnull;
import com.daltetra.dss.shadelib.javax.annotation.Nullable;

public class SingleAutomationNodeInfra extends AbstractProjectDeploymentInfra {

    /**
     * Read only when autoconfigureFromNodesDirectory is set.
     */
    public String nodeId;

    /**
     * Manual-mode connection values; the public constructor sets the url and key but leaves the
     * external url null.
     */
    private String automationNodeUrl;
    @Nullable
    private String automationNodeExternalUrl;
    @Nullable
    private String adminApiKey;

    /**
     * In nodes-directory mode the stored url, external url and key are ignored, and an unknown
     * nodeId throws IllegalArgumentException. Both modes use this infra's trustAllSSLCertificates
     * flag; nodes-directory mode passes the directory status and manual mode a null status.
     */
    @Nonnull
    public NodeConnection getConnectionInfo() {
        // decryptIfEncrypted is applied on both branches, so the directory key and the stored key
        // may each be plain or encrypted.
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        if (autoconfigureFromNodesDirectory) {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            NodesDirectory.NodeRef nr = nd.getById(nodeId).orElseThrow(() -> new IllegalArgumentException("Invalid automation node " + nodeId));
            return NodeConnection.forSingleNodeInfra(nr.url, nr.externalUrl, passwordEncryptionService.decryptIfEncrypted(nr.adminAPIKey), trustAllSSLCertificates, nr.status);
        } else {
            return NodeConnection.forSingleNodeInfra(automationNodeUrl, automationNodeExternalUrl, passwordEncryptionService.decryptIfEncrypted(adminApiKey), trustAllSSLCertificates, null);
        }
    }

    private SingleAutomationNodeInfra() {}

    /**
     * nodeId is not set here, so nodes-directory mode needs it assigned separately.
     */
    public SingleAutomationNodeInfra(String id, String stage, String userIdentifier, String automationNodeUrl, String adminApiKey, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        this.automationNodeUrl = automationNodeUrl;
        this.adminApiKey = adminApiKey;
    }

    @Override
    public InfraType getInfraType() {
        return AbstractDeploymentInfra.InfraType.AUTOMATION_NODE;
    }

    // ONLY FOR INTERNAL USAGE
    public String getAdminApiKeyForUnitTests() {
        return this.adminApiKey;
    }

    @Override
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        // Overwrites the stored key with the service's result, which getConnectionInfo later
        // reverses through decryptIfEncrypted.
        this.adminApiKey = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(this.adminApiKey);
    }

    @Override
    public AbstractAutomationNodeInfraManager getInfraManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
        // Each call creates a new manager that refers to this same infra object.
        return new SingleAutomationNodeInfraManager(authCtx, this, connectTimeout, socketTimeout);
    }
}
