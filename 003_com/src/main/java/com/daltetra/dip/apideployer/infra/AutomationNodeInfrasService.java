/*
 * Binds the base infra service to the automation node infrastructures used for project
 * deployments, and adds calls that reach a remote node: its folder hierarchy, project keys, users
 * and a status check. Each remote call first loads the infra in a short read transaction and
 * checks the caller's rights. It then opens an AutomationNodeClient in try-with-resources, so the
 * client is closed after its one request. Folder and project listings use a client built from the
 * caller's AuthCtx, while the status check and user listing use the infra's own connection info.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.projects.importexport.AutomationNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraDeletedEvent;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomationNodeInfrasService extends AbstractInfrasService {

    @Autowired
    private AutomationNodeInfrasDAO deploymentInfrasDAO;
    @Autowired
    private ProjectDeploymentsService projectDeploymentsService;
    @Autowired
    private TransactionService transactionService;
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

    public ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy_Check_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AutomationNodeInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        // Only read rights are needed; the client is built from the caller's AuthCtx as well as
        // the infra.
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, infra)) {
            return client.getProjectFolderHierarchy();
        }
    }

    public InfoMessage.InfoMessages checkInfraStatus_Check_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        // Rights failures still throw, because this lookup sits outside the try; only failures
        // talking to the node are turned into messages.
        AutomationNodeInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        try (AutomationNodeClient client = new AutomationNodeClient(infra.getConnectionInfo())) {
            String nodeType = client.getNodeType();
            // The comparison ignores case, so "automation" passes; a null node type fails the test
            // and appears as "null" in the warning text.
            if (!StringUtils.equalsIgnoreCase("AUTOMATION", nodeType)) {
                messages.withWarning(DeployerCodes.ERR_PROJECT_DEPLOYER_INFRA_WRONG_TYPE,
                    "This node is of type " + nodeType + ". Only Automation nodes are supported.");
            }
        } catch (APIError.APIErrorException e) {
            // Remote API errors are caught first so they get their own code. Any other failure,
            // including one while opening or closing the client, falls to the generic branch
            // below.
            getLogger().warnV(e, "Failed to get user info on infra %s", infra.id);
            messages.withError(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            getLogger().warnV(e, "Failed to get a response from infra %s", infra.id);
            messages.withError(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR, ExceptionUtils.getMessageWithCauses(e));
        }
        // An empty result means the node answered and reported the AUTOMATION type.
        return messages;
    }

    public List<String> getProjectKeys_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AutomationNodeInfra infra = getAutomationNodeInfra_CheckRead(authCtx, infraId);
        try (AutomationNodeClient client = AutomationNodeClient.automationNodeProxyUserClient(authCtx, infra)) {
            return client.getProjectKeys();
        }
    }

    public List<UsersService.APIUser> listUsers_NT(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        // Listing users needs admin rights on the infra, unlike the read-level calls above, and
        // uses the infra's own connection rather than the caller's identity.
        AutomationNodeInfra infra = getAutomationNodeInfra_CheckAdmin(authCtx, infraId);
        try (AutomationNodeClient client = new AutomationNodeClient(infra.getConnectionInfo())) {
            return client.listUsers();
        }
    }

    private AutomationNodeInfra getAutomationNodeInfra_CheckRead(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AutomationNodeInfra infra;
        // Reuses the current read transaction or begins one, and the try ends right after the
        // load, so the permission check and any remote call run outside it.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // The cast throws ClassCastException if the infra stored under this id is of another
            // type.
            infra = (AutomationNodeInfra) deploymentInfrasDAO.getMandatoryUnsafe(infraId);
        }
        if (!hasReadPermission(infra, authCtx)) {
            throw new UnauthorizedException(
                    "You may not read this infrastructure",
                    getExceptionTypePrefix() + "infrastructure-action-denied");
        }
        return infra;
    }

    private AutomationNodeInfra getAutomationNodeInfra_CheckAdmin(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AutomationNodeInfra infra;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            infra = (AutomationNodeInfra) deploymentInfrasDAO.getMandatoryUnsafe(infraId);
        }
        // The load is the same as in the read variant; only the required right differs.
        if (!hasAdminPermission(infra, authCtx)) {
            throw new UnauthorizedException(
                    "You may not manage this infrastructure",
                    getExceptionTypePrefix() + "infrastructure-action-denied");
        }
        return infra;
    }

    @Override
    protected void publishInfraCreationEventAfterTransaction(String id) {
        pubSub.publishAfterTransaction(new ProjectDeployerInfraCreatedEvent(id));
    }

    @Override
    protected void publishInfraChangedEventAfterTransaction(String id) {
        pubSub.publishAfterTransaction(new ProjectDeployerInfraChangedEvent(id));
    }

    @Override
    protected void publishInfraDeletedEventAfterTransaction(String id) {
        pubSub.publishAfterTransaction(new ProjectDeployerInfraDeletedEvent(id));
    }

    @Override
    protected String getExceptionTypePrefix() {
        // Gives error types such as projectdeployer-infrastructure-action-denied.
        return "projectdeployer-";
    }

    @Override
    protected DKULogger getLogger() {
        // Receives the status-check warnings above and the group-cleanup messages from the base
        // class.
        return DKULogger.getLogger("dku.projectdeployer.infras.service");
    }

}
