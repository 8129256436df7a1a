/*
 * Describes an infrastructure with one automation node and builds its NodeConnection, either from
 * the nodes directory entry for nodeId or from the URL and admin key stored here, as
 * autoconfigureFromNodesDirectory selects. encryptFields encrypts the stored key in place, and
 * getConnectionInfo decrypts it with the config key on every call.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.infra.SingleAutomationNodeInfraManager;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SingleAutomationNodeInfra extends AbstractProjectDeploymentInfra {

    public String nodeId;

    private String automationNodeUrl;

    private @Nullable String automationNodeExternalUrl;

    /**
     * Holds the encrypted form after encryptFields; the unit-test getter returns it as stored.
     */
    private @Nullable String adminApiKey;

    @NonNull
    public NodeConnection getConnectionInfo() {
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        if (autoconfigureFromNodesDirectory) {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            // An unknown nodeId throws IllegalArgumentException.
            NodesDirectory.NodeRef nr = nd.getById(nodeId).orElseThrow(() -> new IllegalArgumentException("Invalid automation node " + nodeId));
            return NodeConnection.forSingleNodeInfra(nr.url, nr.externalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(nr.adminAPIKey ), trustAllSSLCertificates, nr.status);
        } else {
            // The stored fields carry no status, so null is passed.
            return NodeConnection.forSingleNodeInfra(automationNodeUrl, automationNodeExternalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(adminApiKey), trustAllSSLCertificates, null);
        }
    }

    private SingleAutomationNodeInfra() {
        super();
    }

    /**
     * The external URL is not set here and stays null.
     */
    public SingleAutomationNodeInfra(String id, String stage, String userIdentifier, String automationNodeUrl, String adminApiKey, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        this.automationNodeUrl = automationNodeUrl;
        this.adminApiKey = adminApiKey;
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.AUTOMATION_NODE;
    }

    public String getAdminApiKeyForUnitTests() {
        return adminApiKey;
    }

    @Override
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        // Replaces the stored key with its config-key encrypted form.
        adminApiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(adminApiKey);
    }

    @Override
    public AbstractAutomationNodeInfraManager getInfraManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
        // A new manager wrapping this infra is built on every call.
        return new SingleAutomationNodeInfraManager(authCtx, this, connectTimeout, socketTimeout);
    }
}
