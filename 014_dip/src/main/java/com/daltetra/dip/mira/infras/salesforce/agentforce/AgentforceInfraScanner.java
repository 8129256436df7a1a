/*
 * Discovers the Agentforce agents reachable through one configured Salesforce connection and turns
 * each into a scan candidate. The connection is looked up by the infra's connection name inside a
 * read transaction. An HTTP client is then opened with the unified-monitoring timeouts and used to
 * list agents. Each summary is mapped onto an AgentforceKnownAgent with a descriptive platform
 * configuration and handed to the ScanResult. Progress is reported before and after the listing
 * call.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.infras.InfraScanner;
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
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    private final AgentforceMiraInfra infra;

    public AgentforceInfraScanner(AuthCtx authCtx, AgentforceMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // Instances are built with new by the infra rather than by the container, so injection is
        // requested here. Without it connectionsDAO and transactionService stay null, and scan
        // would fail at the first transaction call.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(@Nonnull ScanResult scanResult, @Nonnull DamInfraScanResult operationResult) throws Exception {
        SalesforceConnection conn;
        // The connection is read inside a short read transaction that closes before any network
        // call, so the slow HTTP listing does not run while the transaction is open.
        try (Transaction ignored = transactionService.beginRead()) {
            conn = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, SalesforceConnection.class);
        }
        // The client is closed when this block exits, including when the listing or the building
        // of a candidate throws.
        try (SalesforceHttpClient http = conn.getClient(authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
            scanResult.reportProgress("Listing Salesforce Agentforce agents");
            List<SalesforceHttpClient.AgentforceAgentSummary> agents = http.listAgentforceAgents();
            scanResult.reportProgress("Salesforce Agentforce listing returned " + agents.size() + " agent(s)");

            for (SalesforceHttpClient.AgentforceAgentSummary agent : agents) {
                // Summaries without a usable id are dropped, since the id serves both as the known
                // agent's id and as agentforceId, which is later exported as the external agent
                // id.
                if (agent == null || StringUtils.isBlank(agent.id)) continue;
                AgentforceKnownAgent known = new AgentforceKnownAgent();
                known.infrastructureName = infra.name;
                known.id = agent.id;
                // A blank name falls back to the id; for example, name "  " with id "A1" gives the
                // display name "A1".
                known.displayName = StringUtils.defaultIfBlank(agent.name, agent.id);
                known.developerName = agent.developerName;
                known.status = agent.status;
                known.activeVersionNumber = agent.activeVersionNumber;
                known.agentforceId = agent.id;
                known.activeVersionId = agent.activeVersionId;
                known.activationVersionNumber = agent.activationVersionNumber;
                known.activationVersionId = agent.activationVersionId;
                // Activation is inferred only from whether an active version id is present: null
                // gives DISABLED, and any non-null value gives ENABLED. The status string is
                // copied but not consulted here.
                known.platformActivationState = agent.activeVersionId == null
                        ? PlatformActivationState.DISABLED
                        : PlatformActivationState.ENABLED;
                known.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(
                        known.id,
                        known.displayName,
                        agent.description);
                // The declared configuration's version follows the active version, so an agent
                // without an active version gets a null platform version id.
                known.platformDeclaredConfiguration.platformVersionId = known.activeVersionId;
                known.platformDeclaredConfiguration.platformCreatedBy = agent.createdById;
                known.platformDeclaredConfiguration.platformAgentType = agent.agentType;
                known.platformDeclaredConfiguration.platformCreatedOn = agent.createdDate;
                known.platformDeclaredConfiguration.platformModifiedOn = agent.lastModifiedDate;
                // When the platform could not supply descriptive metadata, the agent is still
                // added, but its configuration is marked PARTIAL with an UNAVAILABLE error instead
                // of being skipped.
                if (!agent.descriptiveMetadataAvailable) {
                    known.platformDeclaredConfiguration.resolutionStatus =
                            PlatformDeclaredMetadataResolution.Status.PARTIAL;
                    known.platformDeclaredConfiguration.resolutionError =
                            PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                }
                scanResult.addCandidate(known);
            }
        }
    }
}
