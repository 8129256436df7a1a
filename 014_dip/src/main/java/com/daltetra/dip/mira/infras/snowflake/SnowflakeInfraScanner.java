/*
 * Finds the Snowflake Cortex agents visible through a configured connection and turns each one
 * into a SnowflakeKnownAgent candidate. Each candidate carries platform-declared model and tool
 * metadata and, when it can be built, a Snowsight provider URL. Each public operation first
 * resolves the connection inside a short read transaction, then opens a Snowpark SQL wrapper that
 * uses the resolved network timeout for both timeout arguments, and closes it at the end of its
 * try-with-resources block. During a scan, a failure on one agent becomes a warning and the agent
 * is skipped. Disabling agents drops them in Snowflake. Static helpers read agent_spec JSON with
 * case-insensitive keys and fingerprint tool input schemas.
 */
package com.daltetra.dip.mira.infras.snowflake;

import static com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.buildAgentRef;
import static com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.describeAgent_NT;
import static com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.listAgents_NT;
import static com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.resolveSnowsightProviderUrlPrefix_NT;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.AgentProviderUrlBuilder;
import com.daltetra.dip.mira.infras.DiscoveryScopePreview;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.SnowflakeAgentWithDesc;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.SnowparkAgent;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scanner bound to one SnowflakeMiraInfra. That infra supplies the connection name, the
 * infrastructure name written on candidates, and the database/schema discovery scope.
 */
public class SnowflakeInfraScanner extends InfraScanner {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras.snowflake.scanner");

    /**
     * Injected by the autowire call in the constructor, so this field is null until that call has
     * run.
     */
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * Read for connectionName, name and includesSchema. It is never replaced after construction.
     */
    private final SnowflakeMiraInfra infra;

    /**
     * The super call must run before autowire, and both must finish before scan, previewScope or
     * setPlatformActivationState can use the DAO and transaction service.
     */
    public SnowflakeInfraScanner(AuthCtx authCtx, SnowflakeMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Works in two passes: first list and describe every in-scope agent, then build candidates
     * from the descriptions. All describe calls, with their progress and abort checks, finish
     * before any candidate is added to result.
     */
    @Override
    public void scan(@NonNull ScanResult result, @NonNull DamInfraScanResult scanResult) throws Exception {
        SnowflakeInfraConnectionResolver.ResolvedConnection resolvedConnection;
        // Only resolving the connection needs the read transaction, and it is closed before any
        // remote Snowflake call starts.
        try (Transaction t = transactionService.beginRead()) {
            resolvedConnection = SnowflakeInfraConnectionResolver.resolve(connectionsDAO, authCtx, infra.connectionName);
        }
        // The resolved network timeout is passed for both timeout parameters. The wrapper closes
        // when the method returns or throws, including on abort.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(
                resolvedConnection.snowflakeConnection(),
                authCtx,
                null,
                null,
                null,
                null,
                resolvedConnection.networkTimeoutMs(),
                resolvedConnection.networkTimeoutMs()
        )) {
            result.reportProgress("Listing Snowflake Cortex agents");
            final List<SnowparkAgent> allSnowparkAgents = listAgents_NT(sqlConnectionWrapper);
            // The listing returns every visible agent, and the scope filter is applied locally. An
            // agent whose database/schema pair is excluded by includesSchema is neither described
            // nor reported.
            final List<SnowparkAgent> snowparkAgents = allSnowparkAgents.stream()
                    .filter(agent -> infra.includesSchema(agent.databaseName(), agent.schemaName()))
                    .toList();
            result.reportProgress("Snowflake Cortex listing returned " + allSnowparkAgents.size()
                    + " agent(s); " + snowparkAgents.size() + " match the configured discovery scope");

            String urlPrefix;
            // If the prefix cannot be resolved, the scan continues. An exception or a blank value
            // both leave urlPrefix null, which only affects provider URLs.
            try {
                urlPrefix = resolveSnowsightProviderUrlPrefix_NT(sqlConnectionWrapper);
                if (StringUtils.isBlank(urlPrefix)) {
                    urlPrefix = null;
                    logger.warnV("Could not resolve the Snowsight provider URL prefix because Snowflake returned no account or region");
                }
            } catch (Exception e) {
                urlPrefix = null;
                logger.warnV(e, "Could not resolve the Snowsight provider URL prefix during the Snowflake infrastructure scan");
            }

            // Without a prefix, no new URL can be built. The result is therefore asked to clear
            // every stored provider URL, and a warning is both recorded on scanResult and streamed
            // as progress.
            if (urlPrefix == null) {
                String warning = "Snowsight provider URLs could not be resolved; previously stored Snowflake provider URLs will be cleared.";
                scanResult.warnings.add(warning);
                result.reportProgress("Warning: " + warning);
                result.requestClearAllProviderUrls();
            }

            result.reportProgress("Loading detailed metadata for " + snowparkAgents.size()
                    + " Snowflake Cortex agent(s)");
            final List<SnowflakeAgentWithDesc> snowflakeAgentWithDescs = new ArrayList<>();
            // processedAgentsCount counts attempts, including failures. describedAgentsCount
            // counts only successful describes. Both appear in the progress message.
            int processedAgentsCount = 0;
            int describedAgentsCount = 0;
            for (SnowparkAgent snowparkAgent : snowparkAgents) {
                final String agentRef = buildAgentRef(snowparkAgent);
                processedAgentsCount++;
                try {
                    // A failed describe drops only this agent. No entry is added, so the second
                    // loop never sees it, and the failure becomes a scan warning.
                    snowflakeAgentWithDescs.add(describeAgent_NT(
                            sqlConnectionWrapper,
                            snowparkAgent
                    ));
                    describedAgentsCount++;
                } catch (Exception e) {
                    logger.warnV(e,
                            "Could not load detailed metadata for Snowflake Cortex agent %s; skipping it",
                            agentRef);
                    String warning = String.format("Detailed metadata could not be loaded for Snowflake Cortex agent %s.", agentRef);
                    scanResult.warnings.add(warning);
                    result.reportProgress("Warning: " + warning);
                } finally {
                    // Progress is throttled: it is reported for the first agent, every 25th agent
                    // and the last agent. For 60 agents it is reported at 1, 25, 50 and 60. For a
                    // single agent, the first and last conditions both hold, so the message is
                    // reported once.
                    if (processedAgentsCount == 1
                            || processedAgentsCount == snowparkAgents.size()
                            || processedAgentsCount % 25 == 0) {
                        result.reportProgress("Processed Snowflake metadata for " + processedAgentsCount
                                + "/" + snowparkAgents.size() + " agent(s); successfully loaded "
                                + describedAgentsCount + " agent(s)");
                    }
                    // The abort check sits in finally, so an abort is honoured even right after a
                    // failed describe. The exception it throws escapes the method and ends the
                    // scan, including the second loop.
                    result.throwIfAborted();
                }
            }

            // Builds one candidate per described agent. Any exception here, including the
            // IllegalStateException from buildPlatformDeclaredConfiguration for a malformed
            // agent_spec, skips only this agent and turns into a warning.
            for (SnowflakeAgentWithDesc agent : snowflakeAgentWithDescs) {
                final SnowparkAgent snowparkAgent = agent.agent();
                final String agentRef = buildAgentRef(snowparkAgent);
                try {
                    SnowflakeKnownAgent knownAgent = new SnowflakeKnownAgent();
                    knownAgent.infrastructureName = infra.name;
                    // The id joins database, schema and name with a double underscore. Database
                    // SALES, schema PUBLIC and name BOT give SALES__PUBLIC__BOT. This id also keys
                    // the provider URL below.
                    knownAgent.id = snowparkAgent.databaseName() + "__" + snowparkAgent.schemaName() + "__" + snowparkAgent.name();
                    // The display name is prefixed with the database only, not the schema. For
                    // example, SALES with display name Helper gives SALES__Helper.
                    knownAgent.displayName = snowparkAgent.databaseName() + "__" + snowparkAgent.displayName();
                    knownAgent.snowflakeDatabase = snowparkAgent.databaseName();
                    knownAgent.snowflakeSchema = snowparkAgent.schemaName();
                    knownAgent.snowflakeName = snowparkAgent.name();
                    knownAgent.defaultVersionName = agent.defaultVersionName();
                    knownAgent.platformActivationState = PlatformActivationState.ENABLED;
                    final List<String> platformMetadataWarnings = new ArrayList<>();
                    // Warnings about unknown tool types or tools without targets are collected
                    // into this list rather than thrown. The loop below copies them into
                    // scanResult and into progress.
                    knownAgent.platformDeclaredConfiguration = buildPlatformDeclaredConfiguration(knownAgent, agent.agentSpec(), snowparkAgent.owner(),
                            snowparkAgent.comment(), snowparkAgent.createdOn(), platformMetadataWarnings);
                    // Overrides the platformName that the builder set to the raw Snowflake name,
                    // so the stored configuration shows the display name instead.
                    knownAgent.platformDeclaredConfiguration.platformName = snowparkAgent.displayName();
                    for (String warning : platformMetadataWarnings) {
                        scanResult.warnings.add(warning);
                        result.reportProgress("Warning: " + warning);
                    }
                    // Provider URLs are only set when a prefix was resolved. Otherwise the clear
                    // requested earlier stands.
                    if (urlPrefix != null) {
                        String providerUrl = AgentProviderUrlBuilder.snowflake(
                                urlPrefix,
                                knownAgent.snowflakeDatabase,
                                knownAgent.snowflakeSchema,
                                knownAgent.snowflakeName
                        );
                        result.setProviderUrl(knownAgent.id, providerUrl);
                    }
                    result.addCandidate(knownAgent);
                } catch (Exception e) {
                    logger.warnV(e,
                            "Could not add Snowflake Cortex agent %s to the scan; skipping it",
                            agentRef);
                    String warning = String.format("Snowflake Cortex agent %s could not be added to the scan results.", agentRef);
                    scanResult.warnings.add(warning);
                    result.reportProgress("Warning: " + warning);
                }
            }
        }
    }

    /**
     * Builds a DATABASE > SCHEMA > AGENT tree of listed agents. When browseAll is true the
     * configured scope is ignored and every visible agent is shown. When it is false, agents
     * outside includesSchema are skipped.
     */
    @Override
    public DiscoveryScopePreview previewScope(boolean browseAll) throws Exception {
        SnowflakeInfraConnectionResolver.ResolvedConnection connection;
        try (Transaction ignored = transactionService.beginRead()) {
            connection = SnowflakeInfraConnectionResolver.resolve(connectionsDAO, authCtx, infra.connectionName);
        }
        // Resources close in reverse order: progress state, then abort hook, then connection. The
        // abort hook closes the SQL connection from outside, which is how a blocking listing call
        // can be cut short when the future is aborted.
        try (SQLConnectionProvider.SQLConnectionWrapper sql = SnowparkUtils.createSQLWrapper_NT(
                connection.snowflakeConnection(), authCtx, null, null, null, null,
                connection.networkTimeoutMs(), connection.networkTimeoutMs());
             FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                 // A close failure inside the abort hook is only logged, so it cannot mask the
                 // abort itself.
                 try {
                     sql.close();
                 } catch (Exception e) {
                     logger.warn("Could not close Snowflake scope preview connection", e);
                 }
             });
             FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState(
                     "Listing visible Snowflake agents")) {
            DiscoveryScopePreview result = new DiscoveryScopePreview();
            Map<String, DiscoveryScopePreview.Node> databases = new LinkedHashMap<>();
            for (SnowparkAgent agent : listAgents_NT(sql)) {
                // Cancellation is checked once per listed agent, after listing has returned. An
                // interrupted thread stops the tree building with an InterruptedException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Scope preview cancelled");
                }
                if (!browseAll && !infra.includesSchema(agent.databaseName(), agent.schemaName())) {
                    continue;
                }
                // LinkedHashMap keeps databases in the order they first appear in the listing. The
                // node id and label are both the database name.
                DiscoveryScopePreview.Node database = databases.computeIfAbsent(agent.databaseName(),
                        name -> new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.DATABASE, name, name));
                // Schemas are found by a linear scan of the database's children, matching on name.
                // The first agent seen in a schema creates that schema's node.
                DiscoveryScopePreview.Node schema = database.children.stream()
                        .filter(node -> node.name.equals(agent.schemaName()))
                        .findFirst()
                        .orElse(null);
                if (schema == null) {
                    schema = new DiscoveryScopePreview.Node(
                            DiscoveryScopePreview.Kind.SCHEMA,
                            agent.schemaName(),
                            agent.schemaName());
                    database.children.add(schema);
                }
                // Each listed agent adds one AGENT node with no deduplication. Its id is the
                // Snowflake name and its label is the display name.
                schema.children.add(new DiscoveryScopePreview.Node(
                        DiscoveryScopePreview.Kind.AGENT,
                        agent.name(),
                        agent.displayName()));
            }
            result.nodes.addAll(databases.values());
            return result;
        }
    }

    /**
     * Only disabling is supported, and disabling means issuing DROP AGENT in Snowflake. Agents are
     * processed one at a time, and each success is confirmed to the callback right away.
     */
    public void setPlatformActivationState(List<KnownAgent> agents, PlatformActivationState platformActivationState,
                                           AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        if (platformActivationState != PlatformActivationState.DISABLED) {
            // Disabling a Snowflake Cortex agent deletes the remote Snowflake object.
            throw new IllegalArgumentException("Enable is not supported for Snowflake Cortex agents");
        }

        // Any state other than DISABLED has already thrown above, before a connection is resolved
        // or opened.
        SnowflakeInfraConnectionResolver.ResolvedConnection connection;
        try (Transaction ignored = transactionService.beginRead()) {
            connection = SnowflakeInfraConnectionResolver.resolve(connectionsDAO, authCtx, infra.connectionName);
        }
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(
                connection.snowflakeConnection(),
                authCtx,
                null,
                null,
                null,
                null,
                connection.networkTimeoutMs(),
                connection.networkTimeoutMs()
        ); var ignored = FutureProgress.pushAutoCloseableState(
                "Deleting Snowflake Cortex agents",
                agents.size(),
                FutureProgressState.StateUnit.NONE
        )) {
            // The dialect quotes each identifier part, so names with mixed case or special
            // characters are addressed exactly as stored.
            SQLDialect dialect = sqlConnectionWrapper.getDialect();
            for (KnownAgent agent : agents) {
                // Interruption is checked before each drop. Agents already dropped and confirmed
                // stay dropped.
                FutureProgressState.checkInterrupt();
                // A non-Snowflake agent throws and stops the loop. Earlier agents have already
                // been dropped and confirmed, and later ones are left untouched.
                if (agent instanceof SnowflakeKnownAgent snowflakeAgent) {
                    String qualifiedAgent = String.format(
                            "%s.%s.%s",
                            dialect.quoteIdentifier(snowflakeAgent.snowflakeDatabase),
                            dialect.quoteIdentifier(snowflakeAgent.snowflakeSchema),
                            dialect.quoteIdentifier(snowflakeAgent.snowflakeName)
                    );
                    // IF EXISTS makes an agent that is already missing in Snowflake count as a
                    // success, and it is still marked DISABLED and confirmed.
                    try (PreparedStatement statement = SnowparkUtils.prepareStatementAndLogQuery(
                            sqlConnectionWrapper,
                            "DROP AGENT IF EXISTS " + qualifiedAgent
                    )) {
                        statement.execute();
                    }
                    // The state is set and the callback runs only after the DROP executes without
                    // throwing. A failed drop leaves the agent's state unchanged and stops the
                    // loop.
                    snowflakeAgent.platformActivationState = PlatformActivationState.DISABLED;
                    callback.onConfirmed(List.of(snowflakeAgent));
                    FutureProgress.incrementState(1.0);
                } else {
                    throw new IllegalArgumentException("Expected SnowflakeKnownAgent for Snowflake infra: " + KnownAgent.describeAgent(agent));
                }
            }
        }
    }

    /**
     * Maps DESCRIBE AGENT output onto a platform-declared configuration. Whole-spec structural
     * errors throw IllegalStateException. Unknown tool types and tools without targets only
     * downgrade resolution to PARTIAL and append messages to warnings.
     */
    static PlatformDeclaredSnowflakeAgentConfiguration buildPlatformDeclaredConfiguration(
            SnowflakeKnownAgent agent,
            JsonObject agentSpec,
            String owner,
            String description,
            Long createdOn,
            List<String> warnings
    ) {
        PlatformDeclaredSnowflakeAgentConfiguration configuration = new PlatformDeclaredSnowflakeAgentConfiguration();
        // The reference is the dot-joined identifier without quoting. For example, SALES, PUBLIC
        // and BOT give SALES.PUBLIC.BOT.
        configuration.platformConfigurationRef = String.join(".",
                agent.snowflakeDatabase,
                agent.snowflakeSchema,
                agent.snowflakeName
        );
        configuration.platformVersionId = agent.defaultVersionName;
        configuration.platformName = agent.snowflakeName;
        configuration.platformDescription = description;
        configuration.platformOwner = owner;
        // createdOn is epoch milliseconds, rendered as an ISO-8601 instant. For example, 0 becomes
        // 1970-01-01T00:00:00Z, and null stays null.
        configuration.platformCreatedOn = createdOn == null ? null : Instant.ofEpochMilli(createdOn).toString();
        configuration.platformDatabaseName = agent.snowflakeDatabase;
        configuration.platformSchemaName = agent.snowflakeSchema;
        // Without a spec or a default version, the configuration is returned with only identity
        // fields, with no models or tools, and marked UNRESOLVED/UNAVAILABLE instead of failing
        // the agent.
        if (agentSpec == null || StringUtils.isBlank(agent.defaultVersionName)) {
            configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
            configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
            logger.warnV("Could not collect platform-declared metadata for Snowflake agent %s because DESCRIBE AGENT returned no %s; preserving the agent with unresolved platform metadata",
                    agent.id,
                    agentSpec == null ? "agent_spec" : "default_version_name");
            return configuration;
        }

        try {
            JsonElement orchestration = null;
            // A present models value must be an object. JSON null or a missing key is treated as
            // having no models, and the orchestration model is then left at auto.
            JsonElement modelsElement = agentSpec.get("models");
            if (modelsElement != null && !modelsElement.isJsonNull() && !modelsElement.isJsonObject()) {
                throw new IllegalArgumentException("models is not an object");
            }
            JsonObject models = modelsElement != null && !modelsElement.isJsonNull() ? modelsElement.getAsJsonObject() : null;
            if (models != null) {
                orchestration = models.get("orchestration");
            }
            // Defaults apply when orchestration is absent or null: the reference stays auto and
            // the name, provider and version stay null.
            String modelRef = "auto";
            String modelName = null;
            String modelProvider = null;
            String modelVersion = null;
            if (orchestration != null && !orchestration.isJsonNull()) {
                if (orchestration.isJsonPrimitive() && orchestration.getAsJsonPrimitive().isString()) {
                    modelRef = orchestration.getAsString();
                } else if (orchestration.isJsonObject()) {
                    JsonObject modelObject = orchestration.getAsJsonObject();
                    // For an object, the reference prefers model, then name, id and ref, while the
                    // name prefers name, then model. For example, {"name":"m1","provider":"p"}
                    // gives reference m1, name m1 and provider p.
                    modelRef = getFirstString(modelObject, "model", "name", "id", "ref");
                    modelName = getFirstString(modelObject, "name", "model");
                    modelProvider = getFirstString(modelObject, "provider");
                    modelVersion = getFirstString(modelObject, "version");
                } else {
                    throw new IllegalArgumentException("models.orchestration is neither a string nor an object");
                }
                // Reached only when orchestration was present. A string or object that yields no
                // usable reference is rejected rather than silently treated as auto.
                if (StringUtils.isBlank(modelRef)) {
                    throw new IllegalArgumentException("models.orchestration has no model reference");
                }
            }
            PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
            model.platformModelRef = modelRef;
            model.platformModelName = modelName;
            model.platformModelProvider = modelProvider;
            model.platformModelVersion = modelVersion;
            model.role = PlatformDeclaredAgentModel.Role.ORCHESTRATION;
            // The comparison ignores case, so AUTO or Auto also gives AUTO mode. Any other
            // reference is EXPLICIT.
            model.selectionMode = StringUtils.equalsIgnoreCase(modelRef, "auto")
                    ? PlatformDeclaredAgentModel.SelectionMode.AUTO
                    : PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
            configuration.models.add(model);
        } catch (Exception e) {
            throw new IllegalStateException("Could not collect platform-declared models from Snowflake agent_spec for agent "
                    + KnownAgent.describeAgent(agent), e);
        }

        try {
            JsonElement toolsElement = agentSpec.get("tools");
            if (toolsElement != null && !toolsElement.isJsonNull() && !toolsElement.isJsonArray()) {
                throw new IllegalArgumentException("tools is not an array");
            }
            // Missing or null tools give an empty array, so the agent gets zero tools. A non-array
            // tools value throws instead.
            JsonArray tools = toolsElement != null && !toolsElement.isJsonNull() ? toolsElement.getAsJsonArray() : new JsonArray();
            JsonElement toolResourcesElement = agentSpec.get("tool_resources");
            if (toolResourcesElement != null && !toolResourcesElement.isJsonNull() && !toolResourcesElement.isJsonObject()) {
                throw new IllegalArgumentException("tool_resources is not an object");
            }
            JsonObject toolResources = toolResourcesElement != null && !toolResourcesElement.isJsonNull() ? toolResourcesElement.getAsJsonObject() : null;
            for (JsonElement toolElement : tools) {
                if (!toolElement.isJsonObject()) {
                    throw new IllegalArgumentException("tool entry is not an object");
                }
                JsonObject toolEntry = toolElement.getAsJsonObject();
                // Supports both nested entries, {"tool_spec":{...}}, and flat entries where the
                // tool fields sit directly on the entry.
                JsonObject toolSpec = toolEntry.has("tool_spec") && toolEntry.get("tool_spec").isJsonObject()
                        ? toolEntry.getAsJsonObject("tool_spec")
                        : toolEntry;
                // The tool name also serves as the key into tool_resources, so a tool without a
                // name or id rejects the whole spec.
                String toolName = getFirstString(toolSpec, "name", "id");
                if (StringUtils.isBlank(toolName)) {
                    throw new IllegalArgumentException("tool entry has no name or id");
                }
                PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                tool.platformToolRef = toolName;
                tool.platformToolName = toolName;
                tool.platformToolType = getFirstString(toolSpec, "type");
                tool.platformToolDescription = getFirstString(toolSpec, "description");
                // The type is lowercased before lookup, so CORTEX_SEARCH counts as known. A
                // missing type becomes an empty string and is treated as unknown.
                boolean isKnownToolType = KNOWN_TOOL_TYPES.contains(StringUtils.defaultString(tool.platformToolType).toLowerCase(Locale.ROOT));
                if (!isKnownToolType) {
                    tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                    tool.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                    // One unresolved tool downgrades the whole configuration to PARTIAL. The tool
                    // is still added, and its fingerprint and target are still collected.
                    configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                    configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                    String warning = String.format(
                            "Unknown Snowflake Cortex tool type '%s' for tool %s of agent %s; preserving the tool as unresolved platform metadata.",
                            StringUtils.defaultIfBlank(tool.platformToolType, "<missing>"),
                            toolName,
                            configuration.platformConfigurationRef
                    );
                    logger.warnV(warning);
                    warnings.add(warning);
                }

                // The schema is canonicalized before hashing, so the same schema with keys in a
                // different order gives the same fingerprint. The 32-byte SHA-256 digest becomes
                // 43 URL-safe Base64 characters after the sha256_ prefix.
                JsonElement inputSchema = getIgnoreCase(toolSpec, "input_schema");
                if (inputSchema != null && !inputSchema.isJsonNull()) {
                    if (!inputSchema.isJsonObject()) {
                        throw new IllegalArgumentException("input_schema for " + toolName + " is not an object");
                    }
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                            canonicalizeJson(inputSchema).toString().getBytes(StandardCharsets.UTF_8));
                    tool.platformInputSchemaFingerprint = "sha256_" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
                }

                // tool_resources is looked up by the exact tool name, unlike field lookups inside
                // specs, which ignore case.
                JsonElement resourceElement = toolResources == null ? null : toolResources.get(toolName);
                if (resourceElement != null && !resourceElement.isJsonNull()) {
                    PlatformDeclaredSnowflakeToolTarget target = new PlatformDeclaredSnowflakeToolTarget();
                    // A primitive resource is taken as the target reference itself, and the target
                    // type is inherited from the tool type.
                    if (resourceElement.isJsonPrimitive()) {
                        target.platformTargetType = tool.platformToolType;
                        target.platformTargetRef = resourceElement.getAsString();
                    } else if (resourceElement.isJsonObject()) {
                        JsonObject resource = resourceElement.getAsJsonObject();
                        // An explicit type in the resource wins. If it is blank, the tool's type
                        // is used.
                        target.platformTargetType = StringUtils.defaultIfBlank(getFirstString(resource, "type"), tool.platformToolType);
                        // Candidate keys are tried in this order, and the first non-blank string
                        // wins. If both identifier and name are present, identifier is used.
                        target.platformTargetRef = getFirstString(resource,
                                "identifier",
                                "semantic_view",
                                "semantic_model_file",
                                "search_service",
                                "name",
                                "function",
                                "warehouse",
                                "service",
                                "procedure",
                                "id",
                                "ref",
                                "server",
                                "server_url",
                                "server_name",
                                "skill",
                                "skill_id",
                                "skill_name",
                                "agent",
                                "agent_name");
                        // Fallback when no listed key matched: use execution_environment.warehouse
                        // when that is an object holding a warehouse string.
                        if (StringUtils.isBlank(target.platformTargetRef)) {
                            JsonElement executionEnvironmentElement = getIgnoreCase(resource, "execution_environment");
                            JsonObject executionEnvironment = executionEnvironmentElement != null && executionEnvironmentElement.isJsonObject()
                                    ? executionEnvironmentElement.getAsJsonObject()
                                    : null;
                            target.platformTargetRef = getFirstString(executionEnvironment, "warehouse");
                        }
                        // No target was found. Web search and code tools whose resource holds only
                        // allowed settings are accepted without a target. Every other case marks
                        // the tool unresolved and the configuration PARTIAL.
                        if (StringUtils.isBlank(target.platformTargetRef)) {
                            if (!isTargetlessToolResource(tool.platformToolType, resource)) {
                                tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                                tool.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                // Unknown tool types were already reported above; only warn here for known ones.
                                if (isKnownToolType) {
                                    String warning = String.format(
                                            "Tool %s of type '%s' for Snowflake Cortex agent %s has no supported target in agent_spec; preserving the agent with partial platform metadata.",
                                            toolName,
                                            tool.platformToolType,
                                            configuration.platformConfigurationRef
                                    );
                                    logger.warnV(warning);
                                    warnings.add(warning);
                                }
                            }
                            // A resource without a target never attaches a target object, even
                            // when it is accepted as targetless.
                            target = null;
                        }
                    } else {
                        // Arrays, and any other non-primitive, non-object resource, reject the
                        // whole spec.
                        throw new IllegalArgumentException("tool resource for " + toolName + " is neither a string nor an object");
                    }
                    if (target != null) {
                        tool.target = target;
                    }
                }
                configuration.tools.add(tool);
            }
        } catch (Exception e) {
            // Any tool-parsing failure is rethrown with the agent description. The caller in scan
            // then skips this agent entirely.
            throw new IllegalStateException("Could not collect platform-declared tools from Snowflake agent_spec for agent "
                    + KnownAgent.describeAgent(agent), e);
        }
        return configuration;
    }

    /**
     * Returns the trimmed value of the first listed key that holds a non-blank JSON string, or null.
     * A blank string is skipped and later keys are tried. For example {"model":"
     * ","name":"x"} with ("model","name") gives "x".
     */
    private static String getFirstString(JsonObject object, String... names) {
        if (object == null) {
            return null;
        }
        for (String name : names) {
            // Lookup goes through getIgnoreCase, so a key such as "Model" also matches "model".
            // Numbers, booleans, objects and JSON nulls are skipped, just like blank strings.
            JsonElement value = getIgnoreCase(object, name);
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && StringUtils.isNotBlank(value.getAsString())) {
                return StringUtils.trimToNull(value.getAsString());
            }
        }
        return null;
    }

    /**
     * Returns the value stored under the exact key first. Otherwise it returns the first key that
     * matches ignoring case, in the object's iteration order. A JSON null is returned as JsonNull
     * rather than Java null, so callers check isJsonNull separately.
     */
    private static JsonElement getIgnoreCase(JsonObject object, String name) {
        if (object == null) {
            return null;
        }
        JsonElement exactValue = object.get(name);
        if (exactValue != null) {
            return exactValue;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (StringUtils.equalsIgnoreCase(entry.getKey(), name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Targetless only for web_search, code_execution and code_toolset_all, and only when every
     * resource key, ignoring case, is type, max_results or permission_policy.
     * {"type":"web_search","max_results":5} passes, and adding any other key makes it fail. An
     * empty resource passes for these types.
     */
    private static boolean isTargetlessToolResource(String toolType, JsonObject resource) {
        String normalizedToolType = StringUtils.defaultString(toolType).toLowerCase(Locale.ROOT);
        if (!(normalizedToolType.equals("web_search")
                || normalizedToolType.equals("code_execution")
                || normalizedToolType.equals("code_toolset_all"))) {
            return false;
        }
        // These Snowflake platform tools do not need a data target.
        return resource.entrySet().stream()
                .allMatch(entry -> StringUtils.equalsAnyIgnoreCase(entry.getKey(), "type", "max_results", "permission_policy"));
    }

    /**
     * Returns a new tree whose object keys are sorted by natural String order at every depth.
     * Array order is kept. For example, {"b":1,"a":{"d":2,"c":3}} becomes
     * {"a":{"c":3,"d":2},"b":1}. Primitives and nulls are deep-copied, so the input is never
     * changed.
     */
    private static JsonElement canonicalizeJson(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject canonicalObject = new JsonObject();
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .forEach(entry -> canonicalObject.add(entry.getKey(), canonicalizeJson(entry.getValue())));
            return canonicalObject;
        }
        if (element.isJsonArray()) {
            JsonArray canonicalArray = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                canonicalArray.add(canonicalizeJson(item));
            }
            return canonicalArray;
        }
        return element.deepCopy();
    }

    /**
     * Entries are lowercase because tool types are lowercased before lookup. Any type outside this
     * set makes the tool unresolved and triggers a warning.
     */
    private static final Set<String> KNOWN_TOOL_TYPES = Set.of(
            "agent_toolset",
            "code_execution",
            "code_toolset_all",
            "cortex_analyst_text_to_sql",
            "cortex_search",
            "data_to_chart",
            "generic",
            "web_search"
    );

}
