/*
 * Lists the Agentforce agents of the Salesforce org behind an infrastructure's named connection
 * and reports each one as a scan candidate. The connection is loaded inside a read transaction
 * that is closed before any remote call. A client is then built from it with the unified
 * monitoring timeouts and lists the agents. Each summary that has an id is copied into an
 * AgentforceKnownAgent and added to the scan result, along with a setup-portal link derived from
 * the connection's org URL.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

// Discovers Agentforce agents in a Salesforce org exposed through a Salesforce connection.
public class AgentforceInfraScanner extends InfraScanner {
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
  public void scan(ScanResult scanResult) throws Exception {
    final SalesforceConnection connection;
    // The read transaction covers only the connection lookup. The try-with-resources ends it
    // before the network listing starts.
    try (var ignored = transactionService.beginRead()) {
      connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, SalesforceConnection.class);
    }

    // The client is closed when the loop finishes or when any call throws; such exceptions
    // propagate out of scan.
    try (var client = connection.getClient(authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
      scanResult.reportProgress("Listing Salesforce Agentforce agents");

      var agentSummaries = client.listAgentforceAgents();
      scanResult.reportProgress("Salesforce Agentforce listing returned " + agentSummaries.size() + " agent(s)");

      for (var agentSummary : agentSummaries) {
        // Summaries without an id are skipped, because the id supplies id, agentforceId and the
        // provider URL.
        if (agentSummary == null || StringUtils.isBlank(agentSummary.id)) {
          continue;
        }

        var agent = new AgentforceKnownAgent();
        agent.infrastructureName = infra.name;
        agent.id = agentSummary.id;
        // Falls back to the id, so an agent with a blank name still gets a label.
        agent.displayName = StringUtils.defaultIfBlank(agentSummary.name, agentSummary.id);

        // Null when the org URL is blank, cannot be parsed, or is not on one of the two Salesforce
        // host suffixes handled below.
        agent.providerUrl = buildProviderUrl(connection.params.orgUrl, agent.id);
        agent.developerName = agentSummary.developerName;
        agent.agentType = agentSummary.agentType;
        agent.status = agentSummary.status;
        agent.createdDate = agentSummary.createdDate;
        agent.lastModifiedDate = agentSummary.lastModifiedDate;
        agent.activeVersionNumber = agentSummary.activeVersionNumber;
        agent.agentforceId = agentSummary.id;
        agent.activeVersionId = agentSummary.activeVersionId;
        scanResult.addCandidate(agent);
      }
    }
  }

  private static String buildProviderUrl(String orgUrl, String agentId) {
    if (StringUtils.isBlank(orgUrl) || StringUtils.isBlank(agentId)) {
      return null;
    }
    try {
      // One trailing slash is removed before parsing. URI.create throws IllegalArgumentException
      // on malformed input, which is caught below.
      var orgUri = URI.create(StringUtils.removeEnd(orgUrl, "/"));
      var host = orgUri.getHost();
      if (StringUtils.isBlank(host)) {
        return null;
      }

      // Gather the host for the setup portal, e.g. https://myorg.lightning.force.com -> myorg.my.salesforce-setup.com
      var setupHost = host.replace(".lightning.force.com", ".my.salesforce-setup.com");
      // An unchanged host means the lightning suffix was absent, so the my.salesforce.com suffix
      // is tried next. If neither suffix matches, no link is built.
      if (setupHost.equals(host)) {
        setupHost = host.replace(".my.salesforce.com", ".my.salesforce-setup.com");
      }
      if (setupHost.equals(host)) {
        return null;
      }

      return String.format("https://%s/lightning/setup/EinsteinCopilot/%s/edit", setupHost, agentId);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
