/*
 * Discovers Copilot Studio bots through the Dataverse client and turns each one into a candidate
 * agent for the scan result. The connection is looked up in a short read transaction, then the
 * client lists all bots and is closed when the loop ends. Each bot with a non-blank botid becomes
 * a MicrosoftCopilotStudioKnownAgent whose id and botId are both that botid, with its
 * configuration built by readConfiguration from the same record. Two private helpers read nullable
 * string fields and their formatted-value twins.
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

/**
 * Scans a Microsoft Copilot Studio infra and adds one
 * {@link MicrosoftCopilotStudioKnownAgent} candidate per bot returned by
 * {@link DataverseClient#listBots()}.
 *
 * <p>Dataverse payloads are read as untyped JSON. For lookups and option sets, the
 * {@code @OData.Community.Display.V1.FormattedValue} twin is preferred over the raw value
 * when present.</p>
 */
public class MicrosoftCopilotStudioInfraScanner extends InfraScanner {

    /**
     * Both DAO and service are injected by the autowire call in the constructor and are null
     * before it runs.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    private final MicrosoftCopilotStudioMiraInfra infra;

    public MicrosoftCopilotStudioInfraScanner(AuthCtx authCtx, MicrosoftCopilotStudioMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        final MicrosoftCopilotStudioConnection connection;
        // The transaction covers only the connection lookup; the remote listing runs after it has
        // closed.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx, infra.connectionName, MicrosoftCopilotStudioConnection.class);
        }
        // Uses the same unified-monitoring timeouts as the log fetcher.
        try (DataverseClient client = connection.getClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
            sr.reportProgress("Listing Microsoft Copilot Studio bots");
            final List<JsonObject> bots = client.listBots();
            sr.reportProgress("Microsoft Copilot Studio listing returned " + bots.size() + " bot(s)");
            for (JsonObject bot : bots) {
                // A bot without a botid is skipped because that value is used as the agent's id.
                final String botId = getString(bot, "botid");
                if (StringUtils.isBlank(botId)) {
                    continue;
                }
                final MicrosoftCopilotStudioKnownAgent agent = new MicrosoftCopilotStudioKnownAgent();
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
     * Builds the platform-declared configuration of a bot from its Dataverse record.
     */
    static PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration readConfiguration(JsonObject bot) {
        // Owner, creator and modifier prefer the formatted label and fall back to the raw lookup
        // value; status has no raw fallback and is null when neither formatted label is present.
        final PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration configuration = new PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration();
        configuration.platformConfigurationRef = getString(bot, "botid");
        configuration.platformName = getString(bot, "name");
        configuration.platformOwner = StringUtils.defaultIfBlank(
                getFormattedValue(bot, "_ownerid_value"),
                getString(bot, "_ownerid_value"));
        configuration.platformCreatedBy = StringUtils.defaultIfBlank(
                getFormattedValue(bot, "_createdby_value"),
                getString(bot, "_createdby_value"));
        // Surface the formatted statuscode when present, falling back to the formatted statecode
        configuration.status = StringUtils.defaultIfBlank(
                getFormattedValue(bot, "statuscode"),
                getFormattedValue(bot, "statecode"));
        configuration.platformCreatedOn = getString(bot, "createdon");
        configuration.platformModifiedOn = getString(bot, "modifiedon");
        configuration.platformModifiedBy = StringUtils.defaultIfBlank(
                getFormattedValue(bot, "_modifiedby_value"),
                getString(bot, "_modifiedby_value"));
        return configuration;
    }

    /**
     * Returns null for a null object, a missing key or a JSON null; numbers and booleans come back
     * in string form.
     */
    private static String getString(JsonObject obj, String key) {
        return obj == null || !obj.has(key) || obj.get(key).isJsonNull()
                ? null : obj.get(key).getAsString();
    }

    private static String getFormattedValue(JsonObject obj, String key) {
        return getString(obj, key + "@OData.Community.Display.V1.FormattedValue");
    }
}
