/*
 * Turns a known Mira agent into a Daltetra saved model with a first external-agent version, in
 * three phases. A read transaction loads the infra and agent, checks agent write rights and
 * project WRITE_CONF, then derives the external agent type and config. For an Azure Foundry config
 * with no agent version, the version is fetched from the Foundry project data plane after that
 * transaction closes and written into the config. The saved-models service then does the creation
 * from the type and config. Callers must not hold a transaction, since the method opens its own.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.AzureFoundryExternalAgentConfig;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectRef;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates external agents from their backing Mira agent definitions.
 */
@Service
public class MiraExternalAgentService {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;

    /**
     * Creates a Daltetra saved model and its first external-agent version from a known Mira agent.
     *
     * @param authCtx current Daltetra authentication context
     * @param infraName Mira infra id
     * @param agentId Mira agent id
     * @param projectKey target Daltetra project key
     * @param name saved-model name
     * @return created saved model
     * @throws Exception when validation, access, platform setup or creation fails
     */
    public SavedModel createExternalAgent_NT(AuthCtx authCtx, String infraName, String agentId,
                                             String projectKey, String name) throws Exception {
        // The method opens its own read transaction and later makes a remote call, so it must not
        // run inside a transaction the caller already holds.
        TransactionContext.assertNoAttachedTransaction();
        String externalAgentType;
        AbstractExternalAgentConfig config;
        // Stays null unless a version must be resolved, so a non-null value is what triggers the
        // remote lookup below.
        MicrosoftFoundryAgentsConnection azureConnection = null;

        // Only lookups and permission checks run in this transaction; it closes before the remote
        // call, so it is not held open during network I/O.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissionsService.checkAgentWrite(authCtx, infra, agent);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // This comes after both permission checks, so a caller without access gets the access
            // failure rather than this platform message.
            Preconditions.checkArgument(agent.supportsExternalAgent(), "External agent creation is not available for this platform");

            externalAgentType = agent.toExternalAgentType(infra);
            config = agent.toExternalAgentConfig(infra);
            if (config instanceof AzureFoundryExternalAgentConfig) {
                AzureFoundryExternalAgentConfig azureConfig = (AzureFoundryExternalAgentConfig) config;
                // A blank version means it must be resolved; a version already set is kept as
                // given and needs no connection.
                if (StringUtils.isBlank(azureConfig.agentVersion)) {
                    azureConnection = connectionsDAO.getMandatoryConnectionAs(authCtx, azureConfig.connectionName, MicrosoftFoundryAgentsConnection.class);
                }
            }
        }

        if (azureConnection != null && config instanceof AzureFoundryExternalAgentConfig) {
            AzureFoundryExternalAgentConfig azureConfig = (AzureFoundryExternalAgentConfig) config;
            AzureFoundryProjectRef projectRef = new AzureFoundryProjectRef(
                    null,
                    null,
                    azureConfig.foundryResourceName,
                    azureConfig.projectName
            );
            try (AzureFoundryProjectDataPlaneClient client = new AzureFoundryProjectDataPlaneClient(azureConnection, authCtx)) {
                // The version is written into the shared config object itself, so the resolved
                // value is what the creation call below receives.
                azureConfig.agentVersion = client.resolveAgentVersion(projectRef, azureConfig.agentName);
            }
        }

        return savedModelsAgentsService.createExternalAgentAndVersion(authCtx, projectKey, externalAgentType, config, name, "");
    }
}
