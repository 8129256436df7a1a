/*
 * Scans one infrastructure for agents. It loads the infra's named connection inside a read
 * transaction, opens a client with the unified monitoring connect and socket timeouts, lists the
 * bots, and adds each bot with a non-blank id to the scan result as a candidate known agent. The
 * transaction closes before the client is opened, so no transaction stays open during the remote
 * listing. The two helpers read either a plain string property or its OData formatted-value
 * annotation, and give null when that property is absent or JSON null.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftCopilotStudioConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class  MicrosoftCopilotStudioInfraScanner extends InfraScanner {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    private final MicrosoftCopilotStudioMiraInfra infra;

    public MicrosoftCopilotStudioInfraScanner(AuthCtx authCtx, MicrosoftCopilotStudioMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // The scanner is built with new rather than by Spring, so this call fills the autowired
        // DAO and transaction service; without it both fields stay null and scan fails.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        MicrosoftCopilotStudioConnection connection;
        try (Transaction t = this.transactionService.beginRead()) {
            connection = this.connectionsDAO.getMandatoryConnectionAs(this.authCtx, this.infra.connectionName, MicrosoftCopilotStudioConnection.class);
        }

        // Try-with-resources closes the client after the listing and mapping, including when an
        // exception is thrown.
        try (DataverseClient client = connection.getClient(this.authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
            sr.reportProgress("Listing Microsoft Copilot Studio bots");
            List<JsonObject> bots = client.listBots();
            sr.reportProgress("Microsoft Copilot Studio listing returned " + bots.size() + " bot(s)");

            for (JsonObject bot : bots) {
                String botId = getString(bot, "botid");
                // Bots whose botid is missing, JSON null or blank are skipped, because that id is
                // the agent's identity.
                if (StringUtils.isBlank(botId)) continue;

                MicrosoftCopilotStudioKnownAgent farAgent = new MicrosoftCopilotStudioKnownAgent();
                farAgent.infrastructureName = this.infra.name;
                farAgent.id = botId;
                farAgent.botId = botId;
                farAgent.displayName = getString(bot, "name");
                // Owner, creator and modifier come from the formatted annotation of the lookup
                // field, not from its raw value.
                farAgent.owner = getFormattedValue(bot, "_ownerid_value");
                // Status uses the formatted statuscode and falls back to the formatted statecode
                // when the first is absent or blank; for example, a blank statuscode with
                // statecode "Active" yields "Active".
                farAgent.status = StringUtils.defaultIfBlank(getFormattedValue(bot, "statuscode"), getFormattedValue(bot, "statecode"));
                farAgent.createdOn = getString(bot, "createdon");
                farAgent.createdBy = getFormattedValue(bot, "_createdby_value");
                farAgent.modifiedOn = getString(bot, "modifiedon");
                farAgent.modifiedBy = getFormattedValue(bot, "_modifiedby_value");
                sr.addCandidate(farAgent);
            }
        }
    }

    private static String getString(JsonObject obj, String key) {
        // Null-safe lookup: a null object, a missing key or a JSON null value all give null
        // instead of an exception.
        return obj == null || !obj.has(key) || obj.get(key).isJsonNull() ? null : obj.get(key).getAsString();
    }

    private static String getFormattedValue(JsonObject obj, String key) {
        return getString(obj, key + "@OData.Community.Display.V1.FormattedValue");
    }
}
