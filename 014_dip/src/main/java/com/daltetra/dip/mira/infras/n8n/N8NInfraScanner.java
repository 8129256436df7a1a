/*
 * Discovers n8n workflows over the infra's connection and turns those that have an active version
 * into candidate agents. scan reads the connection in a short read transaction and opens an HTTP
 * client with the unified monitoring timeouts. It lists the workflows, then replaces the scan
 * result's candidates with one N8NKnownAgent per kept workflow, copying its name, id, description,
 * active version id and named tags. Progress messages are reported before and after the listing.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.N8NConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class N8NInfraScanner extends InfraScanner {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    private final N8NMiraInfra infra;

    public N8NInfraScanner(AuthCtx authCtx, N8NMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // The scanner is built with new by N8NMiraInfra.startScan, so this call is what fills the
        // autowired fields.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        N8NConnection connection = null;
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, N8NConnection.class);
        }

        try (N8NHTTPClient client = connection.getClient(authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
            sr.reportProgress("Listing n8n workflows");
            List<N8NWorkflow> workflows = client.listWorkflows();
            // The reported count includes workflows that the active-version filter below drops.
            sr.reportProgress("n8n workflow listing returned " + workflows.size() + " workflow(s)");
            // Workflows with no active version are dropped. For example, if 5 are listed and 2
            // have a null activeVersion, 3 candidates replace the previous list.
            sr.replaceCandidates(workflows.stream()
                    .filter(workflow -> workflow.activeVersion != null)
                    .map(workflow -> {
                        KnownAgent ka = new N8NKnownAgent();
                        ka.infrastructureName = infra.name;
                        ka.displayName = workflow.name;
                        // The agent id is the workflow id, which N8NExecutionsLogFetcher later
                        // passes to listExecutionsPage to fetch that workflow's executions.
                        ka.id = workflow.id;
                        ka.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(workflow.id, workflow.name, workflow.description);
                        // activeVersion cannot be null here because the filter above removed those
                        // workflows.
                        ka.platformDeclaredConfiguration.platformVersionId = workflow.activeVersion.id;
                        // A null tag list, null tags and tags without a name are all skipped.
                        if (workflow.tags != null)
                            workflow.tags.stream().filter(tag -> tag != null && tag.name != null).map(tag -> tag.name).forEach(ka.platformDeclaredConfiguration.platformTags::add);
                        return ka;
                    })
                    .toList());
        }
    }
}
