/*
 * Discovers the workflows on the configured n8n connection and turns each one that has an active
 * version into a candidate agent. scan loads the connection under a read transaction and opens a
 * client that uses the scan timeout as its socket timeout. It then lists all workflows and hands
 * the mapped agents to the scan result as its candidates.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.N8NConnection;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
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
        // Fills the @Autowired fields on this manually constructed object before scan can use
        // them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        N8NConnection connection = null;
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, N8NConnection.class);
        }
        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        // The socket timeout comes from the scan setting rather than the log-fetch setting; all
        // values are converted from seconds to milliseconds.
        try (N8NHTTPClient client = connection.getClient(authCtx,
                timeouts.connectTimeoutSeconds * 1000,
                timeouts.scanTimeoutSeconds * 1000,
                timeouts.connectionRequestTimeoutSeconds * 1000)) {
            sr.reportProgress("Listing n8n workflows");
            List<N8NWorkflow> workflows = client.listWorkflows();
            sr.reportProgress("n8n workflow listing returned " + workflows.size() + " workflow(s)");

            // Workflows without an active version are left out of the candidates entirely.
            sr.replaceCandidates(workflows.stream()
                    .filter(workflow -> workflow.activeVersion != null)
                    .map((workflow) -> {
                        KnownAgent ka = new N8NKnownAgent();
                        ka.infrastructureName = infra.name;
                        ka.displayName = workflow.name;
                        // The workflow id becomes the agent id, which the log fetcher later sends
                        // to the executions API as the workflowId.
                        ka.id = workflow.id;
                        ka.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(workflow.id, workflow.name, workflow.description);
                        // activeVersion is non-null here because of the filter above.
                        ka.platformDeclaredConfiguration.platformVersionId = workflow.activeVersion.id;
                        if (workflow.tags != null) {
                            // Null tags and tags without a name are skipped; the remaining names
                            // are added to the platform tags in list order.
                            workflow.tags.stream()
                                    .filter(tag -> tag != null && tag.name != null)
                                    .map(tag -> tag.name)
                                    .forEach(ka.platformDeclaredConfiguration.platformTags::add);
                        }
                        return ka;
                    })
                    .toList());
        }
    }
}
