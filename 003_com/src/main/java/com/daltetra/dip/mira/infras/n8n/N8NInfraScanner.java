/*
 * Discovers candidate agents for an n8n infrastructure. It loads the infra's N8NConnection inside
 * a read transaction, opens a client with the unified monitoring timeouts, lists all workflows
 * through the paginated API, keeps only those with an activeVersion, and hands the scan result one
 * N8NKnownAgent per kept workflow. Progress messages are reported before and after the listing.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.N8NConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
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
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;
    private final N8NMiraInfra infra;

    public N8NInfraScanner(AuthCtx authCtx, N8NMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        N8NConnection connection = null;
        // The transaction only covers the connection lookup and is closed before any HTTP call is
        // made.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, N8NConnection.class);
        }
        // Always read-only: GET /api/v1/workflows is the only call we issue during scanning.
        try (N8NHTTPClient client = connection.getClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
            sr.reportProgress("Listing n8n workflows");
            List<N8NWorkflow> workflows = client.listWorkflows();
            sr.reportProgress("n8n workflow listing returned " + workflows.size() + " workflow(s)");
            // The candidate list is built from the whole workflow listing in one call, after all
            // pages have been read.
            sr.replaceCandidates(workflows.stream()
                    // Only workflows with an active version are candidates.
                    .filter(workflow -> workflow.activeVersion != null)
                    .map(workflow -> {
                        // The workflow id becomes the agent id, which the log fetcher later uses
                        // as the workflowId filter; collectExecutions keeps its Java default of
                        // false.
                        KnownAgent ka = new N8NKnownAgent();
                        ka.infrastructureName = infra.name;
                        ka.displayName = workflow.name;
                        ka.id = workflow.id;
                        return ka;
                    })
                    .toList());
        }
    }
}
