/*
 * Finds the Agentforce agents reachable through one Salesforce connection and reports each as a
 * scan candidate. The connection named by the infra is looked up inside a short read transaction.
 * An HTTP client is then opened with the infra's timeouts converted from seconds to milliseconds,
 * and the agent summaries are listed. Each summary with a non-blank id is mapped to an
 * AgentforceKnownAgent with a descriptive platform configuration and added to the scan result.
 * Both injected fields are filled by the constructor's autowire call, so they are set before scan
 * can run.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.salesforce.SalesforceHttpClient;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

public class AgentforceInfraScanner extends InfraScanner {

    /**
     * Injected by the autowire call at the end of the constructor rather than by the container, so
     * it stays null until that call runs.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    private final AgentforceMiraInfra infra;

    public AgentforceInfraScanner(AuthCtx authCtx, AgentforceMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(@Nonnull ScanResult scanResult, @Nonnull DamInfraScanResult operationResult) throws Exception {
        SalesforceConnection connection;
        // The read transaction covers only the connection lookup and ends before any HTTP request
        // is made.
        try (Transaction ignored = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, SalesforceConnection.class);
        }
        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        // Each timeout is in seconds and is multiplied into milliseconds, so 30 becomes 30000.
        // Try-with-resources closes the client after the loop, also when listing or mapping
        // throws.
        try (SalesforceHttpClient client = connection.getClient(
                authCtx,
                timeouts.connectTimeoutSeconds.intValue() * 1000,
                timeouts.scanTimeoutSeconds.intValue() * 1000,
                timeouts.connectionRequestTimeoutSeconds.intValue() * 1000)) {
            scanResult.reportProgress("Listing Salesforce Agentforce agents");
            List<SalesforceHttpClient.AgentforceAgentSummary> agentSummaries = client.listAgentforceAgents();
            scanResult.reportProgress("Salesforce Agentforce listing returned " + agentSummaries.size() + " agent(s)");

            for (SalesforceHttpClient.AgentforceAgentSummary agentSummary : agentSummaries) {
                // Null entries and blank ids are skipped because the id becomes the agent's
                // identity and the display name fallback.
                if (agentSummary == null || StringUtils.isBlank(agentSummary.id)) {
                    continue;
                }
                AgentforceKnownAgent agent = new AgentforceKnownAgent();
                agent.infrastructureName = infra.name;
                agent.id = agentSummary.id;
                // A summary whose name is blank, with id X, gets display name X.
                agent.displayName = StringUtils.defaultIfBlank(
                        agentSummary.name,
                        agentSummary.id);
                agent.developerName = agentSummary.developerName;
                agent.status = agentSummary.status;
                agent.activeVersionNumber = agentSummary.activeVersionNumber;
                agent.agentforceId = agentSummary.id;
                agent.activeVersionId = agentSummary.activeVersionId;
                agent.activationVersionNumber = agentSummary.activationVersionNumber;
                agent.activationVersionId = agentSummary.activationVersionId;
                // Activation depends only on whether an active version id is present: null gives
                // DISABLED and any other value gives ENABLED, whatever the status field says.
                agent.platformActivationState = agentSummary.activeVersionId == null
                        ? PlatformActivationState.DISABLED
                        : PlatformActivationState.ENABLED;
                // Built from the already resolved display name, so the configuration gets the id
                // fallback too.
                agent.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(
                        agent.id,
                        agent.displayName,
                        agentSummary.description);
                // The configuration records the active version id, not the activation version id.
                agent.platformDeclaredConfiguration.platformVersionId = agent.activeVersionId;
                agent.platformDeclaredConfiguration.platformCreatedBy = agentSummary.createdById;
                agent.platformDeclaredConfiguration.platformAgentType = agentSummary.agentType;
                agent.platformDeclaredConfiguration.platformCreatedOn = agentSummary.createdDate;
                agent.platformDeclaredConfiguration.platformModifiedOn = agentSummary.lastModifiedDate;
                // With no descriptive metadata, the configuration is marked PARTIAL with error
                // UNAVAILABLE. Otherwise the resolution fields keep whatever create set.
                if (!agentSummary.descriptiveMetadataAvailable) {
                    agent.platformDeclaredConfiguration.resolutionStatus =
                            PlatformDeclaredMetadataResolution.Status.PARTIAL;
                    agent.platformDeclaredConfiguration.resolutionError =
                            PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                }
                // Nothing is added for any agent if the listing call throws.
                scanResult.addCandidate(agent);
            }
        }
    }
}
