/*
 * Controls an infra made of one automation node by passing every operation to the inherited
 * per-node helpers with the single node connection read from the infra at construction. Results
 * come straight from that node with no merging, and getProjectFolderHierarchy queries the node.
 * The one AutomationNodeClient is kept in a public field that openAutomationNodeClientConnections
 * sets and closeAutomationNodeClientConnections closes.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectFoldersService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager responsible for controlling the automation node of single automation node infras
 */
public class SingleAutomationNodeInfraManager extends AbstractAutomationNodeInfraManager {

    @Nonnull
    final SingleAutomationNodeInfra infra;

    @Nonnull
    final NodeConnection nodeConnection;

    /**
     * Null until openAutomationNodeClientConnections runs; closing leaves the closed client in
     * this field.
     */
    @Nullable
    public AutomationNodeClient automationNodeClient;

    public SingleAutomationNodeInfraManager(AuthCtx authCtx, @Nonnull SingleAutomationNodeInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.infra = infra;
        this.nodeConnection = infra.getConnectionInfo();
    }

    @Nonnull
    @Override
    public AbstractProjectDeploymentInfra getInfra() {
        return this.infra;
    }

    @Nullable
    @Override
    public ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy() throws IOException {
        return this.getProjectFolderHierarchyOnNode(nodeConnection);
    }

    @Nonnull
    @Override
    public InfoMessage.InfoMessages checkInfraStatus() {
        return checkInfraStatusOnNode(nodeConnection);
    }

    @Nonnull
    @Override
    public List<SingleNodeProjectDeploymentHeavyStatus> listHeavyStatus(List<AbstractProjectDeployment> allDeployments) {
        return listHeavyStatusOnNode(nodeConnection, allDeployments);
    }

    @Nonnull
    @Override
    public List<String> getProjectKeys() throws IOException {
        return this.getProjectKeysOnNode(nodeConnection);
    }

    @Nullable
    @Override
    public List<String> listUserLogins() throws IOException {
        return this.listUserLoginsOnNode(nodeConnection);
    }

    @Nullable
    @Override
    public List<String> listConnectionsNames(@Nullable String deploymentId) throws IOException, URISyntaxException {
        return this.listConnectionsNamesOnNode(nodeConnection, deploymentId);
    }

    @Nonnull
    @Override
    public List<NodeConnection> getNodeConnections() {
        // Wraps the one connection in an immutable single-element list, so callers can handle both
        // infra kinds the same way.
        return Collections.singletonList(nodeConnection);
    }

    @Override
    public void openAutomationNodeClientConnections() {
        // Each call builds a new client and stores it in the field; the null argument leaves the
        // URL to come from the node connection.
        automationNodeClient = new AutomationNodeClient(nodeConnection, null, connectTimeout, socketTimeout);
    }

    @Override
    public void closeAutomationNodeClientConnections() {
        // Returns early when no client was ever opened, so closing before opening does nothing.
        if (automationNodeClient == null) {
            return;
        }
        automationNodeClient.close();
    }
}
