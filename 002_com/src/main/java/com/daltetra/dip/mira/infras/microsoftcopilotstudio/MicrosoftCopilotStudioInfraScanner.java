/*
 * Discovers Copilot Studio bots through the Dataverse client and reports each one as a candidate
 * agent for the infra. The connection is resolved inside a read transaction that is closed before
 * the listing call, and the client uses the scan timeout rather than the log-fetch timeout. Each
 * bot's id serves as both the agent id and the bot id the fetcher later lists transcripts for. Its
 * Dataverse fields are copied into a platform configuration, preferring display-formatted values
 * where Dataverse supplies them.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftCopilotStudioConnection;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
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

public class MicrosoftCopilotStudioInfraScanner extends InfraScanner {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    private final MicrosoftCopilotStudioMiraInfra infra;

    public MicrosoftCopilotStudioInfraScanner(AuthCtx authCtx, MicrosoftCopilotStudioMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        MicrosoftCopilotStudioConnection connection;
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx,
                    infra.connectionName,
                    MicrosoftCopilotStudioConnection.class
            );
        }
        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        try (DataverseClient client = connection.getClient(authCtx,
                timeouts.connectTimeoutSeconds * 1000,
                timeouts.scanTimeoutSeconds * 1000,
                timeouts.connectionRequestTimeoutSeconds * 1000)) {
            sr.reportProgress("Listing Microsoft Copilot Studio bots");
            List<JsonObject> bots = client.listBots();
            sr.reportProgress("Microsoft Copilot Studio listing returned " + bots.size() + " bot(s)");
            for (JsonObject bot : bots) {
                String botId = getString(bot, "botid");
                // Bots with no id cannot be fetched later, so they are not reported.
                if (StringUtils.isBlank(botId)) {
                    continue;
                }

                MicrosoftCopilotStudioKnownAgent agent = new MicrosoftCopilotStudioKnownAgent();
                agent.infrastructureName = infra.name;
                agent.id = botId;
                agent.botId = botId;
                agent.displayName = getString(bot, "name");
                agent.platformDeclaredConfiguration = readConfiguration(bot);
                sr.addCandidate(agent);
            }
        }
    }

    /**
     * Owner, creator and modifier use the formatted value when present and otherwise the raw
     * lookup value. Status tries the formatted statuscode, then the formatted statecode, with no
     * raw fallback, so it can end up null.
     */
    static PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration readConfiguration(JsonObject bot) {
        PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration configuration = new PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration();
        configuration.platformConfigurationRef = getString(bot, "botid");
        configuration.platformName = getString(bot, "name");
        configuration.platformOwner = StringUtils.defaultIfBlank(getFormattedValue(bot, "_ownerid_value"), getString(bot, "_ownerid_value"));
        configuration.platformCreatedBy = StringUtils.defaultIfBlank(getFormattedValue(bot, "_createdby_value"), getString(bot, "_createdby_value"));
        configuration.status = StringUtils.defaultIfBlank(getFormattedValue(bot, "statuscode"), getFormattedValue(bot, "statecode"));
        configuration.platformCreatedOn = getString(bot, "createdon");
        configuration.platformModifiedOn = getString(bot, "modifiedon");
        configuration.platformModifiedBy = StringUtils.defaultIfBlank(getFormattedValue(bot, "_modifiedby_value"), getString(bot, "_modifiedby_value"));
        return configuration;
    }

    /**
     * Returns null for a null object, a missing key or a JSON null value.
     */
    private static String getString(JsonObject obj, String key) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /**
     * Reads the OData annotation that carries a field's display form, stored under the field name
     * plus the annotation suffix.
     */
    private static String getFormattedValue(JsonObject obj, String key) {
        return getString(obj, key + "@OData.Community.Display.V1.FormattedValue");
    }
}
