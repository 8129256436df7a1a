/*
 * Manages a project-deployment infrastructure that has exactly one automation node. Every query is
 * passed straight to the matching per-node method of the base manager using the infra's single
 * connection, so results come back unmerged. One client field holds the connection opened by the
 * open call, which the close call releases.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectFoldersService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SingleAutomationNodeInfraManager extends AbstractAutomationNodeInfraManager {

    final @NonNull SingleAutomationNodeInfra infra;

    final @NonNull NodeConnection nodeConnection;

    /**
     * Set by openAutomationNodeClientConnections; stays unchanged when opening fails, so it may be
     * null.
     */
    public @Nullable AutomationNodeClient automationNodeClient;

    public SingleAutomationNodeInfraManager(AuthCtx authCtx, @NonNull SingleAutomationNodeInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.infra = infra;
        // The connection is read once at construction and used by every call.
        this.nodeConnection = infra.getConnectionInfo();
    }

    @Override
    public @NonNull AbstractProjectDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    public ProjectFoldersService.@Nullable ProjectFolderSummary getProjectFolderHierarchy() throws IOException, CodedException {
        return getProjectFolderHierarchyOnNode(nodeConnection);
    }

    @Override
    public InfoMessage.@NonNull InfoMessages checkInfraStatus() {
        return checkInfraStatusOnNode(nodeConnection);
    }

    @Override
    public @NonNull List<SingleNodeProjectDeploymentHeavyStatus> listHeavyStatus(List<AbstractProjectDeployment> allDeployments) {
        return listHeavyStatusOnNode(nodeConnection, allDeployments);
    }

    @Override
    public @NonNull List<String> getProjectKeys() throws IOException, CodedException {
        return this.getProjectKeysOnNode(nodeConnection);
    }

    @Override
    public @Nullable List<String> listUserLogins() throws IOException, CodedException{
        return this.listUserLoginsOnNode(nodeConnection);
    }

    @Override
    public @Nullable List<String> listConnectionsNames(@Nullable String deploymentId)  throws IOException, URISyntaxException, CodedException{
        return this.listConnectionsNamesOnNode(nodeConnection, deploymentId);
    }

    @Override
    public @NonNull List<String> listContainerExecNames(@Nullable String deploymentId) throws IOException, URISyntaxException, CodedException {
        return this.listContainerExecNamesOnNode(nodeConnection, deploymentId);
    }

    @Override
    public @NonNull List<NodeConnection> getNodeConnections() {
        // Wraps the single connection in an immutable one-element list so callers can treat both
        // infra kinds alike.
        return Collections.singletonList(nodeConnection);
    }

    @Override
    public void openAutomationNodeClientConnections() {
        // A failure to open is logged as a warning and not thrown, leaving the field as it was.
        try {
            automationNodeClient = AutomationNodeClient.automationNodeClient(nodeConnection, null, connectTimeout, socketTimeout);
        } catch (Exception e) {
            logger.warnV(e, "Could not open automation node connection for node connection: url [%s], id [%s]", nodeConnection.url, nodeConnection.automationNodeId);
        }
    }

    @Override
    public void closeAutomationNodeClientConnections() {
        // Does nothing when no client was ever opened; the field is not reset after closing.
        if (automationNodeClient == null)
            return;
        automationNodeClient.close();
    }

}
